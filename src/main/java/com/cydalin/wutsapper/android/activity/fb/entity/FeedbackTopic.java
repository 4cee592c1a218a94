/*
 * Mutable holder for one feedback topic: id, topic text, prompt, numeric type and a list of
 * FeedbackOption choices, read and written through plain getters and setters.
 */
package com.cydalin.wutsapper.android.activity.fb.entity;

import java.util.List;

public class FeedbackTopic {

    private int id;
    /**
     * Has no default, so it stays null until setOption is called; the setter stores the given list
     * reference with no checks.
     */
    private List<FeedbackOption> option;
    private String prompt;
    private String topic;
    private int type;

    public int getId() {
        return id;
    }

    public List<FeedbackOption> getOption() {
        return option;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getTopic() {
        return topic;
    }

    public int getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOption(List<FeedbackOption> option) {
        this.option = option;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setType(int type) {
        this.type = type;
    }

}
