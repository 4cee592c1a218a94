package mt.cydalin.baselibrary.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import mt.cydalin.baselibrary.R

/**
 * A plain dialog around one layout. The layout is inflated and handed to initView when the dialog
 * is built, so subclasses can fill their views before show(). Button handlers report through
 * onConfirm/onCancel to the callback set with setConfirmCallback.
 */
abstract class BaseDialog(context: Context, @LayoutRes layoutRes: Int) :
    Dialog(context, R.style.WutsapperBaseDialog) {

    @JvmField
    protected val mContentView: View = LayoutInflater.from(context).inflate(layoutRes, null)

    val contentView: View
        get() = mContentView

    private var confirmCallback: BaseDialogs.ConfirmCallback<String>? = null

    init {
        setContentView(mContentView)
        initView(mContentView)
    }

    abstract fun initView(containView: View)

    fun setConfirmCallback(callback: BaseDialogs.ConfirmCallback<String>?) {
        confirmCallback = callback
    }

    /**
     * Confirms without a value; the callback receives an empty string.
     */
    open fun onConfirm() {
        onConfirm("")
    }

    open fun onConfirm(result: String) {
        confirmCallback?.onConfirm(result)
    }

    open fun onCancel() {
        confirmCallback?.onCancel()
    }
}
