/*
 * Each property searches the activity's views by id on every read and casts to the declared type,
 * so this layout must already be set as content.
 */
package kotlinx.android.synthetic.main.activity_to_and_phone

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ws.wutsandroid.R
import com.ws.wutsandroid.widget.ToAndroidStepView

/** View accessors of R.layout.activity_to_and_phone. */
val Activity.phoneRootView: LinearLayout
    get() = findViewById(R.id.phoneRootView)

val Activity.viewStep: ToAndroidStepView
    get() = findViewById(R.id.viewStep)

val Activity.tv_phone_tip: TextView
    get() = findViewById(R.id.tv_phone_tip)

val Activity.btnView: LinearLayout
    get() = findViewById(R.id.btnView)

val Activity.ll_phone: LinearLayout
    get() = findViewById(R.id.ll_phone)

/**
 * Read as an EditText, so the view under this id must be an EditText or a subclass of it.
 */
val Activity.tv_countycode: EditText
    get() = findViewById(R.id.tv_countycode)

val Activity.et_phone: EditText
    get() = findViewById(R.id.et_phone)

val Activity.tv_county: TextView
    get() = findViewById(R.id.tv_county)

val Activity.tv_phone_tip1: TextView
    get() = findViewById(R.id.tv_phone_tip1)
