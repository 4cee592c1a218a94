/*
 * Request body that sends topic answers as a list, along with fid, lang, pid, pver and user type,
 * plus a device id filled in when the object is constructed.
 */
package com.cydalin.wutsapper.android.activity.fb.entity;

import com.ws.wutsandroid.util.DeviceUuidFactory;

import java.util.List;

import mt.cydalin.baselibrary.utils.UIUtils;

public class FeedbackReqItem {

    public int wsid;
    public String did;
    public int fid;

    public String lang;
    public int pid;
    public String pver;
    public int user_type;
    public List<FeedbackReqTopicItem> result;

    public FeedbackReqItem(int fid, String lang, int pid, String pver, int userType, List<FeedbackReqTopicItem> result) {
        this.fid = fid;
        this.lang = lang;
        this.pid = pid;
        this.pver = pver;
        this.user_type = userType;
        this.result = result;
        // Builds did by wrapping the device UUID in braces; this reads the context from UIUtils,
        // so that context must exist before construction.
        this.did = "{"+ DeviceUuidFactory.getDeviceUuid(UIUtils.getContext()).toString()+"}";
    }

}
