/*
 * One answer in a feedback request, tied to a topic by tid; each constructor fills a different set
 * of fields and leaves the rest null, and toString renders the object as JSON through JSONUtils.
 */
package com.cydalin.wutsapper.android.activity.fb.entity;

import java.util.List;

import mt.cydalin.baselibrary.utils.JSONUtils;

public class FeedbackReqTopicItem {

    public int tid;
    public String gap_filling_answer;
    public List<Integer> oids;
    public List<String> file_url;

    public String email;

    /**
     * Text-answer form: oids, file_url and email stay null.
     */
    public FeedbackReqTopicItem(int tid, String gap_filling_answer) {
        this.tid = tid;
        this.gap_filling_answer = gap_filling_answer;
    }

    /**
     * Form with selected option ids and file URLs; gap_filling_answer and email stay null.
     */
    public FeedbackReqTopicItem(int tid, List<Integer> oids, List<String> file_url) {
        this.tid = tid;
        this.oids = oids;
        this.file_url = file_url;
    }

    /**
     * Same as the text form, with an email attached.
     */
    public FeedbackReqTopicItem(int tid, String email, String gap_filling_answer) {
        this.email = email;
        this.tid = tid;
        this.gap_filling_answer = gap_filling_answer;
    }

    @Override
    public String toString() {
        return JSONUtils.toJSONString(this);
    }
}
