/*
 * Builds and shows this library's dialogs for an Android activity: confirmation prompts, failure
 * notices, an image prompt, an OTG notice, a toast-style overlay and a loading overlay. Most show
 * methods inflate a layout, hand it to showCustomDialog, then fill texts, toggle buttons and wire
 * clicks that dismiss the dialog and report to a RequestCallBack. One instance per thread holds
 * two slots: mViewDialog for the main dialog and the loading overlay, and mViewToastDialog for the
 * toast overlay. Opening a dialog in a slot first dismisses whatever that slot held, and
 * dismissCustomDialog clears the main slot and notifies ActivityRunner.
 */
package mt.cydalin.baselibrary.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mt.cydalin.baselibrary.R;
import mt.cydalin.baselibrary.utils.RequestCallBack;
import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

import runner.ActivityRunner;

/*
 * <p>Title: ViewDialogUtils</p>
 * <p>Description: 自定义dialog</p>
 */
public class ViewDialogUtils {

    /**
     * Each thread gets its own instance, so getInstance called from a background thread returns a
     * separate object whose slots do not see the dialogs opened on the UI thread.
     */
    private static final ThreadLocal<ViewDialogUtils> instance = new ThreadLocal<>();

    /**
     * Main slot holding at most one dialog; showCustomDialog, showCustomWrapDialog and
     * showFeedBackLoading replace it, and dismissCustomDialog empties it.
     */
    private ViewDialog mViewDialog;
    /**
     * Separate slot touched only by showToastDialog and dismissToast, so a toast overlay can
     * appear over a main dialog without closing it.
     */
    private ViewDialog mViewToastDialog;

    public static ViewDialogUtils getInstance() {
        // Because the value is per-thread, the lock only serializes creation; the inner check
        // re-reads the calling thread's own slot.
        if (instance.get() == null) {
            synchronized (ViewDialogUtils.class) {
                if (instance.get() == null) {
                    instance.set(new ViewDialogUtils());
                }
            }
        }
        return instance.get();
    }

    /**
     * <p>Description: 展示自定义对话框</p>
     *
     * @param msg      内容
     * @param okText   确定
     */
    public void showCommonDialog(Activity activity, String msg, String okText, RequestCallBack<Boolean> back) {
        View inflate = View.inflate(activity, R.layout.wutsapper_dialog_layout, null);
        // The dialog is shown before its views are filled; the views are already its content, so
        // the later text and listener changes still appear. It is not cancelable, so only the OK
        // button closes it.
        showCustomDialog(inflate, activity, false);
        Button left = inflate.findViewById(R.id.btn_dialog_cancel);
        left.setVisibility(View.GONE);
        Button right = inflate.findViewById(R.id.btn_dialog_ok);
        right.setText(okText);
        TextView msgTv = inflate.findViewById(R.id.tv_dialog_msg);
        msgTv.setText(msg);
        left.setOnClickListener(v -> {
            if (!activity.isFinishing()) {
                dismissCustomDialog();
            }
        });
        // The dismiss is skipped while the activity is finishing, but the callback still receives
        // true.
        right.setOnClickListener(v -> {
            if (!activity.isFinishing()) {
                dismissCustomDialog();
            }
            back.success(true);
        });
    }


    /**
     * <p>Description: 展示带标题和带内容的对话框</p>
     *
     * @param showLeft      是否显示取消按钮
     * @param rightText     确定按钮文字
     * @param title         标题
     * @param msg           内容
     */
    public void showCommonDialog(boolean showLeft, String rightText, String title, String msg, Activity shareActivity, RequestCallBack<Boolean> back) {
        try {
            View inflate = LayoutInflater.from(shareActivity).inflate(R.layout.wutsapper_dialog_connect_failed, null);
            showCustomDialog(inflate, shareActivity, false);
            Button right = inflate.findViewById(R.id.btn_dialog_ok);
            Button left = inflate.findViewById(R.id.btn_dialog_cancel);
            TextView titleTv = inflate.findViewById(R.id.tv_connect_failed);
            TextView msgTv = inflate.findViewById(R.id.tv_dialog_msg);
            // Both values come from showLeft, so the cancel button and the center view are always
            // shown or hidden together.
            int leftVisibility = showLeft ? View.VISIBLE : View.GONE;
            int centerVisibility = showLeft ? View.VISIBLE : View.GONE;
            left.setVisibility(leftVisibility);
            inflate.findViewById(R.id.viewCenter).setVisibility(centerVisibility);
            right.setText(rightText);
            titleTv.setText(title);
            msgTv.setText(msg);
            // Cancel only closes the dialog; the callback is not called, so the caller hears
            // nothing on this path.
            left.setOnClickListener(v -> {
                if (!shareActivity.isFinishing()) {
                    dismissCustomDialog();
                }
            });
            right.setOnClickListener(v -> {
                if (!shareActivity.isFinishing()) {
                    dismissCustomDialog();
                }
                back.success(true);
            });
        } catch (Exception e) {
            // Any failure is logged and swallowed; because showCustomDialog ran first, a dialog
            // may already be on screen with only part of its content set.
            KLog.e("showConnectFailedDialog", "showConnectFailedDialog: " + e.getLocalizedMessage());
        }
    }


    /**
     * <p>Description: 展示连接失败对话框</p>
     */
    public void showConnectFailedDialog(boolean showLeft, String title, String msg, String rightText, Activity mActivity, RequestCallBack<Boolean> back) {
        try {
            View inflate = View.inflate(mActivity, R.layout.wutsapper_dialog_connect_failed, null);
            showCustomDialog(inflate, mActivity, false);
            // Empty or null text leaves the layout's default text in place instead of blanking it;
            // the same holds for the OK button label below.
            if (!TextUtils.isEmpty(title)) {
                ((TextView) inflate.findViewById(R.id.tv_connect_failed)).setText(title);
            }
            if (!TextUtils.isEmpty(msg)) {
                ((TextView) inflate.findViewById(R.id.tv_dialog_msg)).setText(msg);
            }

            Button right = inflate.findViewById(R.id.btn_dialog_ok);
            if (!TextUtils.isEmpty(rightText)) {
                right.setText(rightText);
            }
            right.setOnClickListener(v -> {
                if (!mActivity.isFinishing()) {
                    dismissCustomDialog();
                }
                back.success(true);
            });
            // The cancel button and center view are always hidden here, leaving a single OK button
            // that reports true.
            Button left = inflate.findViewById(R.id.btn_dialog_cancel);
            left.setVisibility(View.GONE);

            View view = inflate.findViewById(R.id.viewCenter);
            view.setVisibility(View.GONE);
        } catch (Exception e) {
            KLog.e("showConnectFailedDialog", "showConnectFailedDialog: " + e.getLocalizedMessage());
        }
    }

    public void showiOSParseDialog(Activity mActivity, RequestCallBack<Boolean> back) {
        // Single-button notice; clicking OK closes it when possible and always reports true.
        View inflate = View.inflate(mActivity, R.layout.wutsapper_dialog_ios_parse_failed, null);
        showCustomDialog(inflate, mActivity, false);
        inflate.findViewById(R.id.btn_dialog_ok).setOnClickListener(v -> {
            if (!mActivity.isFinishing()) {
                dismissCustomDialog();
            }
            back.success(true);
        });
    }

    /**
     * <p>Description: 展示失败对话框</p>
     */
    public void showFailedDialog(String leftText, String rightText, String title, String msg, Activity mActivity, RequestCallBack<Boolean> back) {
        try {
            View inflate = View.inflate(mActivity, R.layout.wutsapper_dialog_connect_failed, null);
            showCustomDialog(inflate, mActivity, false);
            TextView titleTv = inflate.findViewById(R.id.tv_connect_failed);
            titleTv.setText(title);
            TextView msgTv = inflate.findViewById(R.id.tv_dialog_msg);
            msgTv.setText(msg);
            // Unlike the other connect-failed variants, the message is centered horizontally.
            msgTv.setGravity(Gravity.CENTER_HORIZONTAL);
            View view = inflate.findViewById(R.id.viewCenter);
            Button left = inflate.findViewById(R.id.btn_dialog_cancel);
            Button right = inflate.findViewById(R.id.btn_dialog_ok);
            // Each empty label hides its button and the center view. Example: leftText "" and
            // rightText "OK" leaves only the right button; if both are empty, both buttons are
            // hidden and, as the dialog is not cancelable, only the close button can dismiss it.
            if (TextUtils.isEmpty(leftText)) {
                left.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            } else {
                left.setText(leftText);
                left.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(rightText)) {
                right.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            } else {
                right.setText(rightText);
                right.setVisibility(View.VISIBLE);
            }

            right.setOnClickListener(v -> {
                if (!mActivity.isFinishing()) {
                    dismissCustomDialog();
                }
                back.success(true);
            });
            // Left reports false and right reports true, so the caller can tell which button was
            // chosen.
            left.setOnClickListener(v -> {
                if (!mActivity.isFinishing()) {
                    dismissCustomDialog();
                }
                back.success(false);
            });
            // The close button dismisses without calling back, so on this path the callback is
            // never invoked.
            ImageButton close = inflate.findViewById(R.id.ivClose);
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(view1 -> {
                if (!mActivity.isFinishing()) {
                    dismissCustomDialog();
                }
            });
        } catch (Exception e) {
            KLog.e("showConnectFailedDialog", "showConnectFailedDialog: " + e.getLocalizedMessage());
        }
    }


    /**
     * Same button rules as showFailedDialog, but title, message and image are each hidden when not
     * supplied instead of keeping layout defaults.
     */
    public void showImageDialog(String leftText, String rightText, String title, String msg, int imageRes, Activity mActivity, RequestCallBack<Boolean> back) {
        try {
            View inflate = View.inflate(mActivity, R.layout.wutsapper_dialog_txt_image, null);
            showCustomDialog(inflate, mActivity, false);

            TextView titleTv = inflate.findViewById(R.id.tv_connect_failed);
            if (!TextUtils.isEmpty(title)) {
                titleTv.setVisibility(View.VISIBLE);
                titleTv.setText(title);
            } else {
                titleTv.setVisibility(View.GONE);
            }

            TextView msgTv = inflate.findViewById(R.id.tv_dialog_msg);
            msgTv.setGravity(Gravity.CENTER_HORIZONTAL);
            if (!TextUtils.isEmpty(msg)) {
                msgTv.setVisibility(View.VISIBLE);
                msgTv.setText(msg);
            } else {
                msgTv.setVisibility(View.GONE);
            }

            View view = inflate.findViewById(R.id.viewCenter);
            Button left = inflate.findViewById(R.id.btn_dialog_cancel);
            Button right = inflate.findViewById(R.id.btn_dialog_ok);
            if (TextUtils.isEmpty(leftText)) {
                left.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            } else {
                left.setText(leftText);
                left.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(rightText)) {
                right.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            } else {
                right.setText(rightText);
                right.setVisibility(View.VISIBLE);
            }

            right.setOnClickListener(v -> {
                if (!mActivity.isFinishing()) {
                    dismissCustomDialog();
                }
                back.success(true);
            });
            left.setOnClickListener(v -> {
                if (!mActivity.isFinishing()) {
                    dismissCustomDialog();
                }
                back.success(false);
            });
            ImageView imageView = inflate.findViewById(R.id.ivDialog);
            // Valid resource ids are positive, so passing 0 (or any negative value) hides the
            // image instead of loading it.
            if (imageRes > 0) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(imageRes);
            } else {
                imageView.setVisibility(View.GONE);
            }

            ImageButton close = inflate.findViewById(R.id.ivClose);
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(view1 -> {
                if (!mActivity.isFinishing()) {
                    dismissCustomDialog();
                }
            });
        } catch (Exception e) {
            KLog.e("showConnectFailedDialog", "showConnectFailedDialog: " + e.getLocalizedMessage());
        }
    }

    /**
     * <p>Description: 展示OTG拔插</p>
     */
    public void showDisOtgDialog(Activity mActivity) {
        // Notice with one button that only closes the dialog; there is no callback.
        View inflate = View.inflate(mActivity, R.layout.wutsapper_dialog_disconnect_otg, null);
        showCustomDialog(inflate, mActivity, false);
        inflate.findViewById(R.id.btn_dialog_ok).setOnClickListener(v -> {
            if (!mActivity.isFinishing()) {
                dismissCustomDialog();
            }
        });
    }


    /**
     * <p>Description: 展示自定义对话框</p>
     */
    public void showCustomDialog(View view, Activity activity, boolean cancelable) {
        try {
            // Dismissing and dropping the previous dialog first keeps at most one main dialog on
            // screen, as every caller goes through this slot.
            if (mViewDialog != null) {
                mViewDialog.dismiss();
                mViewDialog = null;
            }
            mViewDialog = new ViewDialog(activity);
            mViewDialog.setCancelable(cancelable);
            mViewDialog.setContentView(view);
            // The only difference from showCustomWrapDialog is the second argument, true here and
            // false there.
            mViewDialog.setAttributes(true, true, Gravity.CENTER);
            // When the activity is finishing, the dialog is built and stored but not shown, so
            // getViewDialog returns it while isShowing returns false.
            if (!activity.isFinishing()) {
                mViewDialog.show();
            }
        } catch (Exception e) {
            // Failures are printed and not rethrown; callers cannot tell whether the dialog
            // appeared.
            e.printStackTrace();
        }
    }

    /**
     * Same steps as showCustomDialog, and it shares the main slot, so either one replaces the
     * other's dialog.
     */
    public void showCustomWrapDialog(View view, Activity activity, boolean cancelable) {
        try {
            if (mViewDialog != null) {
                mViewDialog.dismiss();
                mViewDialog = null;
            }
            mViewDialog = new ViewDialog(activity);
            mViewDialog.setCancelable(cancelable);
            mViewDialog.setContentView(view);
            mViewDialog.setAttributes(true, false, Gravity.CENTER);
            if (!activity.isFinishing()) {
                mViewDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>Description: 取消对话框</p>
     */
    public void dismissCustomDialog() {
        // Safe to call with nothing open: the slot check guards the dismiss.
        if (mViewDialog != null) {
            mViewDialog.dismiss();
            mViewDialog = null;
        }
        // ActivityRunner is notified on every call, including when no dialog was open, so repeated
        // dismiss calls notify repeatedly.
        ActivityRunner.onDialogDismissed();
    }


    /**
     * Returns null when nothing is open, or a dialog that was never shown if the activity was
     * finishing at show time.
     */
    public Dialog getViewDialog() {
        return mViewDialog;
    }

    public boolean isShowing() {
        // True only when a dialog exists in the main slot and is currently visible; the toast slot
        // is not checked.
        if (null != mViewDialog && mViewDialog.isShowing()) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * <p>Description: show toast</p>
     */
    public void showToastDialog(Activity activity, String msg) {
        // The toast overlay uses its own translucent style and is shown without an isFinishing
        // check; a failure to show is caught by the inner try, and the message text is still set
        // afterwards.
        try {
            View toastRoot = LayoutInflater.from(activity).inflate(R.layout.wutsapper_toast, null);
            try {
                if (mViewToastDialog != null) {
                    mViewToastDialog.dismiss();
                    mViewToastDialog = null;
                }
                mViewToastDialog = new ViewDialog(activity, R.style.WutsapperTranslucent_Bg_Dialog);
                mViewToastDialog.setCancelable(false);
                mViewToastDialog.setContentView(toastRoot);
                mViewToastDialog.setAttributes(true, true, Gravity.CENTER);
                mViewToastDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView toastTextView = toastRoot.findViewById(R.id.tv_toast);
            toastTextView.setText(msg);
            Log.e("ToastUtil", "Toast start...");
        } catch (Exception e) {
            KLog.e("showConnectFailedDialog", "showConnectFailedDialog: " + e.getLocalizedMessage());
        }
    }

    /**
     * Only the toast slot is affected; the main dialog and ActivityRunner are left untouched, and
     * the log line is written only when an overlay was actually dismissed.
     */
    public void dismissToast() {
        if (mViewToastDialog != null) {
            mViewToastDialog.dismiss();
            mViewToastDialog = null;
            Log.e("ToastUtil", "Toast dismiss...");
        }
    }


    /**
     * <p>Description: show loading</p>
     */
    public void showFeedBackLoading(Activity activity, String msg) {
        // The loading overlay is stored in the main slot, so it replaces any open main dialog,
        // dismissCustomDialog closes it, and isShowing reports it.
        try {
            View toastRoot = LayoutInflater.from(activity).inflate(R.layout.wutsapper_toast_feedback_loading, null);
            try {
                // The inner try lets the text and progress bar setup below run even when creating
                // or showing the overlay fails.
                if (mViewDialog != null) {
                    mViewDialog.dismiss();
                    mViewDialog = null;
                }
                mViewDialog = new ViewDialog(activity, R.style.WutsapperTranslucent_Bg_Dialog);
                mViewDialog.setCancelable(false);
                mViewDialog.setContentView(toastRoot);
                mViewDialog.setAttributes(true, true, Gravity.CENTER);
                if (!activity.isFinishing()) {
                    mViewDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView toastTextView = toastRoot.findViewById(R.id.tvToast);
            toastTextView.setText(msg);
            Log.e("ToastUtil", "Toast start...");

            Toast toastStart = new Toast(UIUtils.getContext());
            Log.e("ToastUtil", "Toast create...");
            ImageView ivFrame = toastRoot.findViewById(R.id.iv_ann);
            // The image is hidden and the circular progress bar is put in intermediate mode, so
            // the overlay shows the progress bar with the message.
            ivFrame.setVisibility(View.GONE);
            CircleProgressBar mProgressBarawaitbar = (CircleProgressBar) toastRoot.findViewById(R.id.circleProgressBar);
            mProgressBarawaitbar.setIntermediateMode(true);

        } catch (Exception e) {
            // Failures in inflation or view lookup are logged and swallowed, like the other show
            // methods.
            KLog.e("showConnectFailedDialog", "showConnectFailedDialog: " + e.getLocalizedMessage());
        }
    }

}
