package kotlinx.android.synthetic.main.to_ios_activity_main

import android.app.Activity
import android.widget.TextView
import com.ws.socialtransfer.R

/** View accessors of R.layout.to_ios_activity_main, on the activity showing it. */
val Activity.tv_method_one: TextView
    get() = findViewById(R.id.tv_method_one)

val Activity.tv_method_two: TextView
    get() = findViewById(R.id.tv_method_two)
