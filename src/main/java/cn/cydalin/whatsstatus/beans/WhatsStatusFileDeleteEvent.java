/*
 * Event object holding a single video flag, fixed at construction with no setter.
 */
package cn.cydalin.whatsstatus.beans;

public class WhatsStatusFileDeleteEvent {
    private boolean isVideo;

    public WhatsStatusFileDeleteEvent(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public boolean isVideo() {
        return isVideo;
    }
}
