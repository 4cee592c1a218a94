/*
 * Holds one stored message's media record and classifies it as video by the file path's suffix.
 */
package com.ws.socialtransfer.bean;

import android.text.TextUtils;

import java.util.Locale;

public class MsgStoreInfoBean {

    public long message_id;
    public int media_type;
    public String filePath;
    public String fileUri;
    public long fileLength;
    public long timestamp;
    public long media_duration;
    public int origin;

    private boolean isVideo = false;
    public boolean isVideo(){
        // With an empty path this returns the last computed value, false until a path has been
        // checked. Otherwise the match ignores case, so "/x/CLIP.MP4" gives true, and the result
        // is cached.
        if (TextUtils.isEmpty(filePath)){
            return isVideo;
        }
        String path = filePath.toLowerCase(Locale.US);
        isVideo = path.endsWith("mp4")
                || path.endsWith("rm")
                || path.endsWith("rmvb")
                || path.endsWith("mkv")
                || path.endsWith("avi")
                || path.endsWith("flv");

        return isVideo;
    }
}
