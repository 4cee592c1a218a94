/*
 * Finds the toolbar, container and pager of this layout by id on every read.
 */
package kotlinx.android.synthetic.main.to_ios_activity_image_and_video_display

import android.app.Activity
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.ws.socialtransfer.R

/** View accessors of R.layout.to_ios_activity_image_and_video_display, on the activity showing it. */
val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.viewDisplay: RelativeLayout
    get() = findViewById(R.id.viewDisplay)

/**
 * This is the androidx ViewPager, not ViewPager2, so it takes a PagerAdapter.
 */
val Activity.viewpager: ViewPager
    get() = findViewById(R.id.viewpager)
