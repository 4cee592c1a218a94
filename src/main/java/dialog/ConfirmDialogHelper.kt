/*
 * Every public method is a preset over the private show(), fixing the title, image, button texts
 * or cancelable flag. show() is the one place a dialog is built. It gives back the old dialog
 * untouched when the activity is null or finishing. Otherwise it dismisses the old dialog,
 * inflates the shared text-and-image layout into a new Dialog, fills or hides each part, wires
 * both buttons through bindButton(), shows the dialog and sets its width to 85% of the screen.
 */
package dialog

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * Builds the app's confirm dialogs: an optional title and image, a message and up to two buttons.
 * Each call first dismisses the dialog passed in and returns the new one, so a screen keeps one
 * dialog at a time. A button closes the dialog and then runs its listener. An empty button text
 * hides that button. With no activity, or one that is finishing, nothing is shown and the dialog
 * passed in is returned.
 */
object ConfirmDialogHelper {

    @JvmStatic
    fun showDialog(
        activity: Activity?,
        dialog: Dialog?,
        msg: CharSequence,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?
    ): Dialog? {
        // No title and image id 0, so both are hidden; cancelable, so the back key and an outside
        // touch close it.
        return show(activity, dialog, null, msg, 0, cancelText, okText, cancelListener, okListener, true)
    }

    /**
     * @param cancelable whether the back key and a touch outside close the dialog
     */
    @JvmStatic
    fun showConfirm(
        activity: Activity?,
        dialog: Dialog?,
        msg: CharSequence,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?,
        cancelable: Boolean
    ): Dialog? {
        return show(activity, dialog, null, msg, 0, cancelText, okText, cancelListener, okListener, cancelable)
    }

    @JvmStatic
    fun showConfirmDialog(
        activity: Activity?,
        dialog: Dialog?,
        msg: CharSequence,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?,
        cancelable: Boolean
    ): Dialog? {
        // Only forwards to showConfirm with the same arguments.
        return showConfirm(activity, dialog, msg, cancelText, okText, cancelListener, okListener, cancelable)
    }

    /**
     * The backup question (reuse or make a new backup). It must be answered with a button.
     */
    @JvmStatic
    fun showBackupDialog(
        activity: Activity?,
        dialog: Dialog?,
        msg: CharSequence,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?
    ): Dialog? {
        // cancelable is false, so the back key and outside touches do nothing. Only a button
        // closes the dialog, and it dismisses before running its listener.
        return show(activity, dialog, null, msg, 0, cancelText, okText, cancelListener, okListener, false)
    }

    @JvmStatic
    fun showImageDialog(
        activity: Activity?,
        dialog: Dialog?,
        title: String?,
        msg: CharSequence,
        imageRes: Int,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?
    ): Dialog? {
        return show(activity, dialog, title, msg, imageRes, cancelText, okText, cancelListener, okListener, true)
    }

    @JvmStatic
    fun showImageMsgDialog(
        activity: Activity?,
        dialog: Dialog?,
        imageRes: Int,
        msg: CharSequence,
        okText: String,
        clickListener: View.OnClickListener?
    ): Dialog? {
        // The cancel text is empty, so bindButton hides the cancel button and the divider goes
        // too, leaving one ok button wired to clickListener.
        return show(activity, dialog, null, msg, imageRes, "", okText, null, clickListener, true)
    }

    /**
     * Warns that the battery is low before a transfer; either button lets the caller go on.
     */
    @JvmStatic
    fun showBatteryDialog(
        activity: Activity?,
        positive: View.OnClickListener?,
        negative: View.OnClickListener?
    ): Dialog? {
        // Passes null as the old dialog, so nothing is dismissed first. negative goes on the
        // cancel button and positive on the continue button, following show()'s cancel-then-ok
        // order.
        return show(
            activity, null,
            UIUtils.getString(R.string.battery_low_title),
            UIUtils.getString(R.string.battery_low_tips), 0,
            UIUtils.getString(R.string.cancel),
            UIUtils.getString(R.string.btn_continue),
            negative, positive, true
        )
    }

    private fun show(
        activity: Activity?,
        oldDialog: Dialog?,
        title: CharSequence?,
        msg: CharSequence?,
        imageRes: Int,
        cancelText: String?,
        okText: String?,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?,
        cancelable: Boolean
    ): Dialog? {
        // For a missing or finishing activity nothing is built or dismissed. The caller gets back
        // whatever dialog it passed, still showing if it was.
        if (activity == null || activity.isFinishing) {
            return oldDialog
        }
        // Dismissing before building means a caller that passes back its last result never has two
        // of these dialogs open at once.
        dismissQuietly(oldDialog)

        val view = LayoutInflater.from(activity).inflate(R.layout.wutsapper_dialog_txt_image, null)
        val dialog = Dialog(activity, R.style.WutsapperBaseDialog)
        dialog.setContentView(view)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(cancelable)

        val titleView = view.findViewById<TextView>(R.id.tv_connect_failed)
        // TextUtils.isEmpty treats null and "" alike, so the null title the presets pass hides the
        // title view.
        if (TextUtils.isEmpty(title)) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        }
        val msgView = view.findViewById<TextView>(R.id.tv_dialog_msg)
        if (TextUtils.isEmpty(msg)) {
            msgView.visibility = View.GONE
        } else {
            msgView.visibility = View.VISIBLE
            msgView.text = msg
        }
        val imageView = view.findViewById<ImageView>(R.id.ivDialog)
        // Only positive ids show an image. The presets pass 0 for no image, and 0 is never a valid
        // resource id.
        if (imageRes > 0) {
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(imageRes)
        } else {
            imageView.visibility = View.GONE
        }
        // The layout's close icon is always hidden. The dialog closes through its buttons or, when
        // cancelable, the back key and an outside touch.
        view.findViewById<View>(R.id.ivClose).visibility = View.GONE

        val cancelButton = view.findViewById<Button>(R.id.btn_dialog_cancel)
        val okButton = view.findViewById<Button>(R.id.btn_dialog_ok)
        val divider = view.findViewById<View>(R.id.viewCenter)
        bindButton(dialog, cancelButton, cancelText, cancelListener)
        bindButton(dialog, okButton, okText, okListener)
        // The divider is hidden unless both buttons are visible; with a single button it would
        // stand beside nothing.
        if (cancelButton.visibility != View.VISIBLE || okButton.visibility != View.VISIBLE) {
            divider.visibility = View.GONE
        }

        dialog.show()
        // For example, on a screen 1080 pixels wide, 1080 * 0.85 = 918, so the dialog is 918
        // pixels wide and its height follows the content.
        val width = (activity.resources.displayMetrics.widthPixels * 0.85f).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    /**
     * Null or empty text hides the button and returns before any listener is set, so this call
     * attaches nothing to a hidden button.
     */
    private fun bindButton(dialog: Dialog, button: Button, text: String?, listener: View.OnClickListener?) {
        if (TextUtils.isEmpty(text)) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        button.text = text
        // The dialog is dismissed before the listener runs, so a listener that opens the next
        // dialog through this helper finds this one already closed. A null listener just closes
        // the dialog.
        button.setOnClickListener { v ->
            dismissQuietly(dialog)
            listener?.onClick(v)
        }
    }

    private fun dismissQuietly(dialog: Dialog?) {
        // isShowing skips dialogs that are already closed. The catch keeps the
        // IllegalArgumentException that dismiss() throws for a window no longer attached from
        // reaching the caller.
        try {
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            // its window went away together with its activity
        }
    }
}
