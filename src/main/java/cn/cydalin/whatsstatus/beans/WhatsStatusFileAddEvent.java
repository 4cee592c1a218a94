/*
 * Event object holding one file path, fixed at construction and only readable afterwards.
 */
package cn.cydalin.whatsstatus.beans;

public class WhatsStatusFileAddEvent {
    private String filePath;

    public WhatsStatusFileAddEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
