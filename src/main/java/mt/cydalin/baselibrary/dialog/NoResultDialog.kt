package mt.cydalin.baselibrary.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import mt.cydalin.baselibrary.R

/**
 * Asks the user to confirm or cancel. It stays open until one of its buttons is pressed: touches
 * outside and the back key do not close it (an OnKeyListener still sees the back key).
 */
class NoResultDialog(context: Context) :
    BaseNoResultDialog(context, R.layout.wutsapper_dialog_no_result) {

    override fun initView(containView: View) {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        containView.findViewById<Button>(R.id.btn_dialog_cancel).setOnClickListener {
            dismiss()
            onCancel()
        }
        containView.findViewById<Button>(R.id.btn_dialog_ok).setOnClickListener {
            dismiss()
            onConfirm()
        }
    }
}
