/*
 * Base DialogFragment that keeps up to one cancel, confirm and result listener and lets subclasses
 * fire them through the notify methods. A cancel reaches all three listeners, while a confirm or a
 * result reaches only its own listener. The lifecycle and visibility overrides call the superclass
 * first and then report the same event to the SensorsData fragment tracking helper.
 */
package mt.cydalin.baselibrary.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.autotrack.aop.FragmentTrackHelper;

/**
 * 基于base的Fragment dialog定义
 */
public abstract class IBaseFragmentDialog extends DialogFragment {

    /**
     * Never assigned in this class, so getContentView returns null unless a subclass sets it.
     */
    protected View contentView;
    private BaseDialogs.CancelCallback cancelListener;
    private BaseDialogs.ConfirmCallback confirmListener;
    private BaseDialogs.Callback2 resultListener;

    private final DialogGravity gravity = DialogGravity.Center;

    public View getContentView() {
        return contentView;
    }

    /**
     * False whenever getDialog() returns null, such as before the dialog has been created.
     */
    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Calls onCancel on every listener that is set, so one object registered as both confirm and
     * result listener hears the cancel twice.
     */
    public void notifyCancel() {
        if (cancelListener != null) cancelListener.onCancel();
        if (confirmListener != null) confirmListener.onCancel();
        if (resultListener != null) resultListener.onCancel();
    }

    public <T> void notifyConfirm(T t) {
        if (confirmListener != null) {
            confirmListener.onConfirm(t);
        }
    }

    public <T, B> void notifyResult(T t, B t2) {
        if (resultListener != null) {
            resultListener.onResult(t, t2);
        }
    }

    /**
     * Each setter replaces the previous listener; passing null stops that kind of notification.
     */
    public void setResultListener(BaseDialogs.Callback2 listener2) {
        resultListener = listener2;
    }

    public void setConfirmListener(BaseDialogs.ConfirmCallback listener) {
        confirmListener = listener;
    }

    public void setCancelListener(BaseDialogs.CancelCallback listener) {
        cancelListener = listener;
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
