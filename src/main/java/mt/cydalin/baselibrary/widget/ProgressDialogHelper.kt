package mt.cydalin.baselibrary.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import mt.cydalin.baselibrary.R

/**
 * Shows one loading dialog (a spinner and a message) for a screen. Showing again while it is open
 * only updates the message.
 */
class ProgressDialogHelper(private val context: Context) {

    private var dialog: Dialog? = null
    private var messageView: TextView? = null

    fun showProgressDialog(message: String?) {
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
