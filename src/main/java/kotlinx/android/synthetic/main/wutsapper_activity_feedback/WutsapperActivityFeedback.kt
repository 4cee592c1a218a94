/*
 * Exposes the feedback form's views as Activity properties, resolved by findViewById against the
 * base library's R each time they are read, so any activity that shows this layout can use them.
 */
package kotlinx.android.synthetic.main.wutsapper_activity_feedback

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import mt.cydalin.baselibrary.R

/** View accessors of R.layout.wutsapper_activity_feedback. */
val Activity.et_email: EditText
    get() = findViewById(R.id.et_email)

val Activity.tv_email_err: TextView
    get() = findViewById(R.id.tv_email_err)

val Activity.et_content: EditText
    get() = findViewById(R.id.et_content)

val Activity.tvProblemTypeChoose: TextView
    get() = findViewById(R.id.tvProblemTypeChoose)

val Activity.cb_accept_feedback: CheckBox
    get() = findViewById(R.id.cb_accept_feedback)
