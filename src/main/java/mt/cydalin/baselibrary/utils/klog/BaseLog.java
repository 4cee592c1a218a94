package mt.cydalin.baselibrary.utils.klog;

import android.util.Log;

/**
 * Writes one message to logcat at a given priority (android.util.Log.VERBOSE 2 ... ASSERT 7).
 * Logcat cuts entries at about 4 KB, so longer messages go out in pieces under the same tag.
 */
public final class BaseLog {

    private static final int MAX_LENGTH = 4000;

    private BaseLog() {
    }

    public static void printDefault(int type, String tag, String msg) {
        int priority = Math.max(Log.VERBOSE, Math.min(Log.ASSERT, type));
        String safeTag = tag == null ? "KLog" : tag;
        String text = msg == null ? "null" : msg;
        if (text.length() <= MAX_LENGTH) {
            Log.println(priority, safeTag, text);
            return;
        }
        for (int start = 0; start < text.length(); start += MAX_LENGTH) {
            Log.println(priority, safeTag, text.substring(start, Math.min(text.length(), start + MAX_LENGTH)));
        }
    }
}
