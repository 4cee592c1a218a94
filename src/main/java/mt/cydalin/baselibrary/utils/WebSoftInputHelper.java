/*
 * Keeps page content above the soft keyboard by padding the activity's content view at the bottom
 * by the keyboard height. assistActivity registers a global layout listener on the window's decor
 * view. On each layout pass the listener measures the visible window frame and updates the
 * padding.
 */
package mt.cydalin.baselibrary.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

public class WebSoftInputHelper {

    private final View mContentParent;
    private int keyboardHeightPrevious;

    private WebSoftInputHelper(@NonNull Activity activity) {
        mDecorView = activity.getWindow().getDecorView();
        mContentParent = mDecorView.findViewById(android.R.id.content);
        mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    /**
     * 解决由于键盘遮挡，导致webview输入框感觉到键盘，从而点击会导致网页的滚动。
     *
     * @param activity 需要调用的 activity
     */
    public static void assistActivity(@NonNull Activity activity) {
        new WebSoftInputHelper(activity);
    }

    View mDecorView;

    private void possiblyResizeChildOfContent() {
        Rect windowVisibleDisplayFrame = new Rect();
        // 获取window可见窗口的大小
        mContentParent.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
        // Content bottom minus the visible frame's bottom: for example, 2000 and 1200 give 800 px
        // of padding; when the frame reaches the content bottom the result is 0 and the padding is
        // removed.
        int keyboardHeight = mContentParent.getBottom() - windowVisibleDisplayFrame.bottom;
        // Padding is set only when the height changed, since setPadding lays the view out again
        // and this listener would run again.
        if (keyboardHeight != keyboardHeightPrevious) {
            mContentParent.setPadding(mContentParent.getPaddingLeft(),mContentParent.getPaddingTop(),mContentParent.getPaddingRight(),keyboardHeight);
            keyboardHeightPrevious = keyboardHeight;
        }
    }
}
