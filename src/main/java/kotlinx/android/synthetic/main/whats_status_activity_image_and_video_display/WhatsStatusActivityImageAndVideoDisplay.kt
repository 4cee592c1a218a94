/*
 * Exposes the views of the image and video display layout as Activity properties, resolved by
 * findViewById against cn.cydalin.whatsstatus's R on every read.
 */
package kotlinx.android.synthetic.main.whats_status_activity_image_and_video_display

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import cn.cydalin.whatsstatus.R

/** View accessors of R.layout.whats_status_activity_image_and_video_display. */
val Activity.viewDisplay: RelativeLayout
    get() = findViewById(R.id.viewDisplay)

val Activity.toolbarView: LinearLayout
    get() = findViewById(R.id.toolbarView)

/**
 * viewpager is the older androidx ViewPager, not ViewPager2, so the layout must declare that class
 * for the cast to hold.
 */
val Activity.viewpager: ViewPager
    get() = findViewById(R.id.viewpager)

val Activity.bottomView: LinearLayout
    get() = findViewById(R.id.bottomView)

val Activity.tvTab1: TextView
    get() = findViewById(R.id.tvTab1)

val Activity.tvTab2: TextView
    get() = findViewById(R.id.tvTab2)

val Activity.tvTab3: TextView
    get() = findViewById(R.id.tvTab3)
