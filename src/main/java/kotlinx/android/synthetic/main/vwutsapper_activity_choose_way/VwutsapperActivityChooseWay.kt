/*
 * Exposes the choose-way layout's views as Activity properties. Each read is resolved again by
 * findViewById against com.connection's R, so the views are there only while this layout is the
 * activity's content view.
 */
package kotlinx.android.synthetic.main.vwutsapper_activity_choose_way

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.connection.R
import com.google.android.material.tabs.TabLayout

/** View accessors of R.layout.vwutsapper_activity_choose_way, on the activity that shows it. */
val Activity.viewPage: ViewPager2
    get() = findViewById(R.id.viewPage)

/**
 * viewPage is a ViewPager2 from androidx viewpager2, not the older ViewPager, so the layout must
 * declare that class for the cast to hold.
 */
val Activity.tabLayout: TabLayout
    get() = findViewById(R.id.tabLayout)

val Activity.viewBottom: View
    get() = findViewById(R.id.viewBottom)

val Activity.licenceDialog: LinearLayout
    get() = findViewById(R.id.licenceDialog)

val Activity.mainLayout: LinearLayout
    get() = findViewById(R.id.mainLayout)

val Activity.cb_licence: CheckBox
    get() = findViewById(R.id.cb_licence)

val Activity.btn_start: Button
    get() = findViewById(R.id.btn_start)

val Activity.linePo: LinearLayout
    get() = findViewById(R.id.linePo)

val Activity.tv_privacy: TextView
    get() = findViewById(R.id.tv_privacy)
