/*
 * Searches the receiver and its descendants for each id, so read these on this layout's inflated
 * root or an ancestor of it; each read searches again.
 */
package kotlinx.android.synthetic.main.layout_list_empty_view.view

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cn.cydalin.whatsstatus.R

/** View accessors of R.layout.layout_list_empty_view, on its inflated root. */
val View.viewDataEmpty: LinearLayout
    get() = findViewById(R.id.viewDataEmpty)

val View.viewDetailDataEmpty: LinearLayout
    get() = findViewById(R.id.viewDetailDataEmpty)

val View.tvStatusTip1: TextView
    get() = findViewById(R.id.tvStatusTip1)

val View.tvStatusTip2: TextView
    get() = findViewById(R.id.tvStatusTip2)

val View.tvStatusTip3: TextView
    get() = findViewById(R.id.tvStatusTip3)

val View.btnToWhatsApp: Button
    get() = findViewById(R.id.btnToWhatsApp)
