package mt.cydalin.baselibrary.dialog

import android.content.Context
import androidx.annotation.LayoutRes

/**
 * A dialog that gives no value back: it only tells its listener whether the user confirmed or
 * cancelled.
 */
abstract class BaseNoResultDialog(context: Context, @LayoutRes layoutRes: Int) :
    BaseDialog(context, layoutRes) {

    interface OnNoResultListener {
        fun onConfirm()

        fun onCancel()
    }

    private var onNoResultListener: OnNoResultListener? = null

    fun setOnNoResultListener(listener: OnNoResultListener?) {
        onNoResultListener = listener
    }

    override fun onConfirm() {
        onNoResultListener?.onConfirm()
    }

    override fun onCancel() {
        onNoResultListener?.onCancel()
    }
}
