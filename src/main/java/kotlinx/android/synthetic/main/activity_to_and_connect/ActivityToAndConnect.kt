package kotlinx.android.synthetic.main.activity_to_and_connect

import android.app.Activity
import com.ws.wutsandroid.R
import com.ws.wutsandroid.widget.ToAndroidStepView

/** View accessors of R.layout.activity_to_and_connect. */
val Activity.viewStep: ToAndroidStepView
    get() = findViewById(R.id.viewStep)
