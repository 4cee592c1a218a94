package kotlinx.android.synthetic.main.activity_to_and_transfering

import android.app.Activity
import com.ws.wutsandroid.R
import com.ws.wutsandroid.widget.ToAndroidStepView

/** View accessors of R.layout.activity_to_and_transfering. */
val Activity.viewStep: ToAndroidStepView
    get() = findViewById(R.id.viewStep)
