/*
 * Hosts a dialog built by the caller's factory inside a DialogFragment. On every resume it
 * stretches the window to fill the screen, then runs the optional callback.
 */
package com.cydalin.wutsapper.billing.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.kanyun.kace.AndroidExtensions
import com.kanyun.kace.AndroidExtensionsImpl

class BillingFragmentDialog(
    private val createDialog: () -> Dialog,
    private var resumeCallback: (() -> Unit)?,
) : DialogFragment(), AndroidExtensions by AndroidExtensionsImpl() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return createDialog.invoke()
    }

    override fun onResume() {
        super.onResume()
        // The window exists only once the dialog has been created, so sizing is done here after
        // super.onResume.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        resumeCallback?.invoke()
    }
}
