/*
 * Click debouncing and URL opening helpers. isFastDoubleClick keeps one static timestamp shared by
 * every caller, and startBrowWithUrl copies the URL to the clipboard when no app can view it.
 */
package mt.cydalin.baselibrary.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import mt.cydalin.baselibrary.R;

public class ClickUtil {

    private static long mLastClickTime = 0;
    private static final int SPACE_TIME = 300;

    public static boolean isFastDoubleClick() {

        long time = SystemClock.elapsedRealtime();
        // Rejected clicks leave mLastClickTime unchanged, so the 300 ms window runs from the last
        // accepted click. For example, after a click accepted at 1000, a call at 1200 returns true
        // and one at 1350 returns false.
        if (time - mLastClickTime <= SPACE_TIME) {
            return true;
        }
        mLastClickTime = time;
        return false;
    }

    public static void startBrowWithUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", url);
            clipboard.setPrimaryClip(clip);
            ToastUtil.getInstance().show(UIUtils.getString(R.string.complete));
        }
    }
}
