/*
 * Adapts a Kotlin lambda to a dialog dismiss listener that runs it on each dismissal.
 */
package com.cydalin.wutsapper.billing

import android.content.DialogInterface

/**
 * Dismiss Listener
 */
private class DismissListener(private val function: (() -> Unit)) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) = function.invoke()
}
