/*
 * Reads this layout's views from the activity by id on every read, casting each to its declared
 * type. The layout must be the activity's content view before any property is read, and holding a
 * result in a local saves repeated tree searches.
 */
package kotlinx.android.synthetic.main.activity_to_and_guide

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ws.wutsandroid.R
import com.ws.wutsandroid.widget.ToAndroidStepView

/** View accessors of R.layout.activity_to_and_guide. */
val Activity.viewStep: ToAndroidStepView
    get() = findViewById(R.id.viewStep)

val Activity.to_android_done_title: TextView
    get() = findViewById(R.id.to_android_done_title)

val Activity.btn_install: Button
    get() = findViewById(R.id.btn_install)

val Activity.tv_to_android_done_step2: TextView
    get() = findViewById(R.id.tv_to_android_done_step2)

val Activity.tv_to_android_done_step3: TextView
    get() = findViewById(R.id.tv_to_android_done_step3)

val Activity.tv_to_android_done_step4: TextView
    get() = findViewById(R.id.tv_to_android_done_step4)

/**
 * The image accessors use the same step numbers, 2 to 4, as the text accessors above.
 */
val Activity.iv_img_to_android_done_step2: ImageView
    get() = findViewById(R.id.iv_img_to_android_done_step2)

val Activity.iv_img_to_android_done_step3: ImageView
    get() = findViewById(R.id.iv_img_to_android_done_step3)

val Activity.iv_img_to_android_done_step4: ImageView
    get() = findViewById(R.id.iv_img_to_android_done_step4)

val Activity.tvResultTip: TextView
    get() = findViewById(R.id.tvResultTip)

/**
 * Typed Button here, while the desktop applet package reads btn_trial_done as a TextView.
 */
val Activity.btn_trial_done: Button
    get() = findViewById(R.id.btn_trial_done)

val Activity.btn_trans_done: Button
    get() = findViewById(R.id.btn_trans_done)

val Activity.tv_video: TextView
    get() = findViewById(R.id.tv_video)

val Activity.tv_feedback1: TextView
    get() = findViewById(R.id.tv_feedback1)
