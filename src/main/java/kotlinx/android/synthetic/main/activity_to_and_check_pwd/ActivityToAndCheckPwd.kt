/*
 * Each property reads a view of this layout from the activity with a fresh findViewById, cast to
 * the declared type. A view of another class under that id fails the cast when it is read.
 */
package kotlinx.android.synthetic.main.activity_to_and_check_pwd

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ws.wutsandroid.R
import com.ws.wutsandroid.widget.ToAndroidStepView

/** View accessors of R.layout.activity_to_and_check_pwd. */
val Activity.rootView: LinearLayout
    get() = findViewById(R.id.rootView)

/**
 * viewStep is declared the same way in four other packages here, so a file using two of them needs
 * an import alias.
 */
val Activity.viewStep: ToAndroidStepView
    get() = findViewById(R.id.viewStep)

val Activity.tv_check_desc: TextView
    get() = findViewById(R.id.tv_check_desc)

val Activity.btnView: LinearLayout
    get() = findViewById(R.id.btnView)

val Activity.tv_forget_pwd: TextView
    get() = findViewById(R.id.tv_forget_pwd)

val Activity.et_pwd: EditText
    get() = findViewById(R.id.et_pwd)

val Activity.fragment_container: FrameLayout
    get() = findViewById(R.id.fragment_container)
