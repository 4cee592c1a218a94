/*
 * Shows short messages as custom-layout toasts or, in one variant, as a dialog from
 * ViewDialogUtils, all through one shared instance. The toast variants post their work to the
 * application handler. There, the static isShowing flag and limitTime counter throttle bursts:
 * while a toast is marked as showing, further requests are dropped until the fifth one in a row
 * gets through. Each shown toast schedules its own reset of isShowing after 1500 or 2000 ms.
 * cancel() clears the flag at once, hides the tracked toast and the dialog, and removes the
 * dialog's pending timeout.
 */
package mt.cydalin.baselibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mt.cydalin.baselibrary.BaseApplication;
import mt.cydalin.baselibrary.R;
import mt.cydalin.baselibrary.widget.ViewDialogUtils;

/**
 * 吐司
 *
 */
public class ToastUtil {

    /**
     * Set only by show(String, boolean), so cancel() can hide only toasts from that path; the
     * other variants build local toasts that run their full duration.
     */
    private Toast mToast = null;

    /**
     * Static, so it is shared by every variant; it is set by the throttled variants and by
     * show(Activity, String, int), and cleared by their delayed resets or by cancel().
     */
    private static Boolean isShowing = false;
    /**
     * Counts requests dropped while isShowing is true; it is reset to 0 whenever a toast actually
     * shows.
     */
    private static int limitTime = 0;

    /**
     * The delayed cancel posted by show(Activity, String, int), kept so cancel() can remove it.
     */
    private final Runnable cancelRunnable = this::cancel;

    /**
     * 强制隐藏吐司
     */
    public void cancel() {
        // Cleared first, so a request arriving right after a forced hide is not throttled.
        isShowing = false;
        if (mToast != null) {
            mToast.cancel();
        }
        ViewDialogUtils.getInstance().dismissToast();
        // Removes only a pending cancel from show(Activity, String, int). Other work on the
        // shared application handler is left in place.
        if (BaseApplication.instance != null && BaseApplication.instance.getHandler() != null)
            BaseApplication.instance.getHandler().removeCallbacks(cancelRunnable);
    }

    /**
     * 显示吐司
     */
    public void show(String text) {
        // Delegates with isCoverShare false, so plain calls go through the throttle.
        show(text, false);
    }

    public void showBottom(String text) {
        BaseApplication.instance.getHandler().post(() -> {
            // Throttle: with a toast marked as showing and limitTime at 0, the next four calls are
            // dropped (limitTime goes 1, 2, 3, 4); the fifth sees limitTime 4, falls through and
            // shows its toast.
            if (isShowing && limitTime < 4) {
                limitTime += 1;
                return;
            }
            limitTime = 0;
            isShowing = true;
            LayoutInflater inflate = (LayoutInflater) UIUtils.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflate.inflate(R.layout.wutsapper_toast, null);
            TextView tv = v.findViewById(R.id.tv_toast);
            tv.setText(text);
            Log.e("ToastUtil", "Toast start...");
            Toast toast = new Toast(UIUtils.getContext());
            Log.e("ToastUtil", "Toast create...");
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
            Log.e("ToastUtil", "Toast show...");
            // The flag is cleared 1500 ms later; without a handler it is cleared at once, so later
            // calls are never blocked.
            if (BaseApplication.instance != null
                    && BaseApplication.instance.getHandler() != null) {
                BaseApplication.instance.getHandler()
                        .postDelayed(() -> isShowing = false, 1500);
            } else {
                isShowing = false;
            }
        });
    }

    public void showSuccess(String text) {
        showSuccess(text, Gravity.BOTTOM);
    }

    public void show(String text, boolean isCoverShare) {
        BaseApplication.instance.getHandler().post(() -> {
            // When isCoverShare is true the throttle is skipped, so this call always shows even
            // while another toast is up, but it still resets limitTime and sets isShowing.
            if (!isCoverShare && isShowing && limitTime < 4) {
                limitTime += 1;
                return;
            }
            limitTime = 0;
            isShowing = true;
            LayoutInflater inflate = (LayoutInflater) UIUtils.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflate.inflate(R.layout.wutsapper_toast, null);
            TextView tv = v.findViewById(R.id.tv_toast);
            tv.setText(text);
            Log.e("ToastUtil", "Toast start...");
            // Stored in the field instead of a local, replacing any earlier reference, so cancel()
            // acts only on the latest toast from this method.
            mToast = new Toast(UIUtils.getContext());
            Log.e("ToastUtil", "Toast create...");
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setDuration(Toast.LENGTH_LONG);// 显示时间长一些但不会一直显示
            mToast.setView(v);
            mToast.show();
            Log.e("ToastUtil", "Toast show...");
            if (BaseApplication.instance != null
                    && BaseApplication.instance.getHandler() != null) {
                // Cleared after 2000 ms here, rather than the 1500 ms used by the short variants.
                BaseApplication.instance.getHandler()
                        .postDelayed(() -> isShowing = false, 2000);
            } else {
                isShowing = false;
            }
        });
    }

    public void showSuccess(String text, int gravity) {
        BaseApplication.instance.getHandler().post(() -> {
            if (isShowing && limitTime < 4) {
                limitTime += 1;
                return;
            }
            limitTime = 0;
            isShowing = true;
            LayoutInflater inflate = (LayoutInflater) UIUtils.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflate.inflate(R.layout.wutsapper_toast_connect_success, null);
            TextView tv = v.findViewById(R.id.tv_toast);
            tv.setText(text);
            Log.e("ToastUtil", "Toast start...");
            Toast toast = new Toast(UIUtils.getContext());
            Log.e("ToastUtil", "Toast create...");
            // Offset 40 dp, converted to pixels, from the edge given by gravity; the one-argument
            // overload passes Gravity.BOTTOM, which puts the toast 40 dp above the bottom.
            toast.setGravity(gravity, 0, UIUtils.dip2Px(40));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
            Log.e("ToastUtil", "Toast show...");
            if (BaseApplication.instance != null
                    && BaseApplication.instance.getHandler() != null) {
                BaseApplication.instance.getHandler()
                        .postDelayed(() -> isShowing = false, 1500);
            } else {
                isShowing = false;
            }
        });


    }

    /**
     * Does nothing when the application handler is missing. Otherwise the dialog is shown at once
     * on the caller's thread, without being posted, and cancelRunnable is scheduled after time
     * milliseconds to close it. Calling cancel() earlier removes that pending callback. isShowing
     * is set without the throttle check, so toast variants are throttled until the reset.
     */
    public void show(Activity activity, String text, int time) {
        if (BaseApplication.instance != null
                && BaseApplication.instance.getHandler() != null) {
            isShowing = true;
            showToast(activity, text);
            BaseApplication.instance.getHandler().postDelayed(cancelRunnable, time);
        }
    }

    private void showToast(Activity activity, String text) {
        ViewDialogUtils.getInstance().showToastDialog(activity, text);
        Log.e("ToastUtil", "Toast show...");
    }

    /**
     * 显示吐司
     */
    public void showSuccess(String text, RequestCallBack<Boolean> back) {
        // No throttle check, and isShowing is not set here, but the delayed step below still sets
        // it to false.
        BaseApplication.instance.getHandler().post(() -> {
            LayoutInflater inflate = (LayoutInflater) UIUtils.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflate.inflate(R.layout.wutsapper_toast_feedback_loading, null);
            // Reuses the loading layout: the progress bar is hidden and the image view shows a
            // green check icon instead.
            v.findViewById(R.id.circleProgressBar).setVisibility(View.GONE);
            TextView tv = v.findViewById(R.id.tvToast);
            tv.setText(text);
            Log.e("ToastUtil", "Toast start...");
            Toast toast = new Toast(UIUtils.getContext());
            Log.e("ToastUtil", "Toast create...");
            ImageView ivAnm = v.findViewById(R.id.iv_ann);
            ivAnm.setVisibility(View.VISIBLE);
            ivAnm.setImageResource(R.drawable.wutsapper_ic_right_with_green);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
            Log.e("ToastUtil", "Toast show...");
            if (BaseApplication.instance != null
                    && BaseApplication.instance.getHandler() != null) {
                // After 1500 ms the callback receives true; it is never called when no handler
                // exists.
                BaseApplication.instance.getHandler().postDelayed(() -> {
                    isShowing = false;
                    if (back != null) {
                        back.success(true);
                    }
                }, 1500);
            } else {
                isShowing = false;
            }
        });


    }

    /**
     * 显示吐司
     */
    public void show(String text, RequestCallBack<Boolean> back) {
        // back must be non-null because it is called without a check once the toast shows; a call
        // dropped by the throttle never invokes it.
        BaseApplication.instance.getHandler().post((Runnable) () -> {
            if (isShowing && limitTime < 4) {
                limitTime += 1;
                return;
            }
            limitTime = 0;
            isShowing = true;
            LayoutInflater inflate = (LayoutInflater) UIUtils.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflate.inflate(R.layout.wutsapper_toast, null);
            TextView tv = v.findViewById(R.id.tv_toast);
            tv.setText(text);
            Log.e("ToastUtil", "Toast start...");
            Toast toast = new Toast(UIUtils.getContext());
            Log.e("ToastUtil", "Toast create...");
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
            // isShowing was set to true just above, so the callback always receives true.
            back.success(isShowing);
            Log.e("ToastUtil", "Toast show...");
            if (BaseApplication.instance != null
                    && BaseApplication.instance.getHandler() != null) {
                BaseApplication.instance.getHandler()
                        .postDelayed(() -> isShowing = false, 1500);
            } else {
                isShowing = false;
            }
        });
    }


    private ToastUtil() {
    }

    /**
     * Holder class: INSTANCE is created when the holder is first loaded, on the first
     * getInstance() call, and the same object is returned afterwards.
     */
    private static class Companion {
        private final static ToastUtil INSTANCE = new ToastUtil();
    }

    public static synchronized ToastUtil getInstance() {
        return Companion.INSTANCE;
    }
}
