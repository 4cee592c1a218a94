/*
 * Exposes the statuses screen's title bar views as Activity properties, each looked up by
 * findViewById against com.connection's R whenever it is read.
 */
package kotlinx.android.synthetic.main.wutsapper_activity_statuses

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.connection.R

/** View accessors of R.layout.wutsapper_activity_statuses, on the activity that shows it. */
val Activity.tvAppChoose: TextView
    get() = findViewById(R.id.tvAppChoose)

val Activity.ivClose: ImageView
    get() = findViewById(R.id.ivClose)

val Activity.ivMenu: ImageView
    get() = findViewById(R.id.ivMenu)

val Activity.tvTitle: TextView
    get() = findViewById(R.id.tvTitle)
