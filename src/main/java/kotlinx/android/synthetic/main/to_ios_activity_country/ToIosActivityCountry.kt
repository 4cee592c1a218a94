package kotlinx.android.synthetic.main.to_ios_activity_country

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import com.ws.socialtransfer.R

/** View accessors of R.layout.to_ios_activity_country, on the activity showing it. */
val Activity.lv_country: ListView
    get() = findViewById(R.id.lv_country)

val Activity.et_search: EditText
    get() = findViewById(R.id.et_search)
