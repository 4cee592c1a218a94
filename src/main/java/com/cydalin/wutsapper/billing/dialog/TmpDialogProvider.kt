package com.cydalin.wutsapper.billing.dialog

import android.app.Dialog

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * Hands out the dialog currently held by [tmpDialog].
 */
internal class TmpDialogProvider(private val tmpDialog : Ref.ObjectRef<Dialog>)  : Lambda<android.app.Dialog>(0), () -> android.app.Dialog {

    override fun invoke() : android.app.Dialog {
        // Reads the element on every call, so a dialog assigned to the ref after construction is
        // still the one returned.
        return tmpDialog.element
    }
}
