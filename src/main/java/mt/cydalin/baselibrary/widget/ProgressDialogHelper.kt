package mt.cydalin.baselibrary.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.TextView
import mt.cydalin.baselibrary.R

/**
 * Shows one loading dialog (a spinner and a message) for a screen. Showing again while it is open
 * only updates the message. Callers also show and dismiss it from background coroutines (the
 * screens' own coroutines run on Dispatchers.IO): the dialog itself is always handled on the main
 * thread, in the order of the calls.
 */
class ProgressDialogHelper(private val context: Context) {

    private var dialog: Dialog? = null
    private var messageView: TextView? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun onMainThread() = Looper.myLooper() == Looper.getMainLooper()

    fun showProgressDialog(message: String?) {
        if (!onMainThread()) {
            mainHandler.post { showProgressDialog(message) }
            return
        }
        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            return
        }
        var current = dialog
        if (current == null) {
            val view = LayoutInflater.from(context).inflate(R.layout.wutsapper_dialog_progress, null)
            messageView = view.findViewById(R.id.tv_progress_msg)
            current = Dialog(context, R.style.WutsapperTranslucent_Bg_Dialog)
            current.setContentView(view)
            current.setCancelable(false)
            current.setCanceledOnTouchOutside(false)
            dialog = current
        }
        messageView?.text = message ?: ""
        if (!current.isShowing) {
            current.show()
        }
    }

    fun dismissProgressDialog() {
        if (!onMainThread()) {
            mainHandler.post { dismissDialog() }
            return
        }
        // A show still waiting to run would come after this dismiss.
        mainHandler.removeCallbacksAndMessages(null)
        dismissDialog()
    }

    private fun dismissDialog() {
        val current = dialog ?: return
        if (current.isShowing) {
            try {
                current.dismiss()
            } catch (e: IllegalArgumentException) {
                // The window was already removed together with its activity.
            }
        }
    }

    fun isShowing(): Boolean {
        return dialog?.isShowing == true
    }
}
