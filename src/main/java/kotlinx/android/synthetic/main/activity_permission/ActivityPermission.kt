/*
 * Each property reads one view of this layout by its id from the imported R class. Every read runs
 * findViewById again and nothing is cached. The activity must already have set this layout as its
 * content before any of them is read.
 */
package kotlinx.android.synthetic.main.activity_permission

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.cydalin.whatsdeleted.R

/** View accessors of R.layout.activity_permission. */
val Activity.btn_storage: Button
    get() = findViewById(R.id.btn_storage)

val Activity.iv_storage_allowed: ImageView
    get() = findViewById(R.id.iv_storage_allowed)

val Activity.btn_notify: Button
    get() = findViewById(R.id.btn_notify)

val Activity.iv_notify_allowed: ImageView
    get() = findViewById(R.id.iv_notify_allowed)

val Activity.iv_auto_start_allowed: ImageView
    get() = findViewById(R.id.iv_auto_start_allowed)

val Activity.ll_battery: LinearLayout
    get() = findViewById(R.id.ll_battery)

val Activity.btn_battery: Button
    get() = findViewById(R.id.btn_battery)

val Activity.iv_battery_allowed: ImageView
    get() = findViewById(R.id.iv_battery_allowed)
