/*
 * Each property runs findViewById on every read and casts the result to its declared type, so this
 * layout must be the activity's content first.
 */
package kotlinx.android.synthetic.main.user_activity_login_enter_mail

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.cydalin.userinfo.R

/** View accessors of R.layout.user_activity_login_enter_mail. */
val Activity.viewTitle: LinearLayout
    get() = findViewById(R.id.viewTitle)

val Activity.imbBack: ImageButton
    get() = findViewById(R.id.imbBack)

val Activity.editEmail: EditText
    get() = findViewById(R.id.editEmail)

val Activity.btnToNext: Button
    get() = findViewById(R.id.btnToNext)

/**
 * A TextView; like the rest, it can be read only once this layout is the content view.
 */
val Activity.tvForgetPassword: TextView
    get() = findViewById(R.id.tvForgetPassword)
