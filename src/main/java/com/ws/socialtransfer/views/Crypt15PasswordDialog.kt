/*
 * A dialog where the user enters a password and counts down a retry wait. Confirm reads the typed
 * password, waits 300 ms on an IO coroutine, then passes it to onPasswordConfirmed on the main
 * thread. A private countdown rewrites the title each second and re-enables confirm when it ends.
 */
package com.ws.socialtransfer.views

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ws.socialtransfer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.SaveUtils

class Crypt15PasswordDialog(context: Context) : Dialog(context) {

    /**
     * The callback is read after the delay, so one assigned in the meantime still receives the
     * password; if it is null, the password is dropped.
     */
    var onPasswordConfirmed: ((String) -> Unit)? = null

    fun initView() {
        findViewById<View>(R.id.btnConfirm).setOnClickListener {
            val pwd = findViewById<EditText>(R.id.etPassword).text.toString()
            GlobalScope.launch(Dispatchers.IO) {
                // short pause before handing the password back on the main thread
                delay(300)
                withContext(Dispatchers.Main) {
                    onPasswordConfirmed?.invoke(pwd)
                }
            }
        }
    }

    // Counts the remaining wait time down in one-second steps until the password may be retried
    private fun loopToRefreshWaitTime(titleStr: String, needWaitTime: Long) {
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                if (isActive) {
                    // titleStr takes whole seconds, and integer division truncates them, so 2500
                    // ms shows as 2.
                    findViewById<TextView>(R.id.tvTitle).text = titleStr.format(needWaitTime / 1000)
                }
            }
            if (isActive) {
                delay(1000)
                // Trace from 2500 ms: the title shows 2, then 1, then 0. At 500 the stored wait is
                // reset to zero and confirm is enabled.
                if (needWaitTime <= 1000L) {
                    SaveUtils.setWhatsAppCrypt15PswErrorWaitTime(0L)
                    withContext(Dispatchers.Main) {
                        if (isActive) {
                            findViewById<View>(R.id.btnConfirm).isEnabled = true
                        }
                    }
                } else {
                    // Each step starts its own coroutine, passing along one second less.
                    loopToRefreshWaitTime(titleStr, needWaitTime - 1000)
                }
            }
        }
    }
}
