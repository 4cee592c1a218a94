/*
 * Each property does a fresh findViewById on every read; the to_ios_activity_country package
 * declares the same two names against another R class.
 */
package kotlinx.android.synthetic.main.activity_to_and_country

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import com.ws.wutsandroid.R

/** View accessors of R.layout.activity_to_and_country. */
val Activity.lv_country: ListView
    get() = findViewById(R.id.lv_country)

val Activity.et_search: EditText
    get() = findViewById(R.id.et_search)
