/*
 * Looks up this layout's tip texts and btn_trial_done by id on every read.
 */
package kotlinx.android.synthetic.main.to_ios_activity_desktop_applet

import android.app.Activity
import android.widget.TextView
import com.ws.socialtransfer.R

/** View accessors of R.layout.to_ios_activity_desktop_applet, on the activity showing it. */
val Activity.tv_tips_one: TextView
    get() = findViewById(R.id.tv_tips_one)

val Activity.tv_tips_two: TextView
    get() = findViewById(R.id.tv_tips_two)

val Activity.tv_tips_three: TextView
    get() = findViewById(R.id.tv_tips_three)

/**
 * Read as a TextView here, while other packages here read btn_trial_done as a Button.
 */
val Activity.btn_trial_done: TextView
    get() = findViewById(R.id.btn_trial_done)
