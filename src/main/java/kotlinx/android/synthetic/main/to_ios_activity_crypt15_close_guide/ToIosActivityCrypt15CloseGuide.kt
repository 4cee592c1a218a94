/*
 * Each property does a fresh findViewById on every read and casts the result to its declared type.
 */
package kotlinx.android.synthetic.main.to_ios_activity_crypt15_close_guide

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.ws.socialtransfer.R

/** View accessors of R.layout.to_ios_activity_crypt15_close_guide, on the activity showing it. */
val Activity.btnBackup: Button
    get() = findViewById(R.id.btnBackup)

/**
 * This is a ViewPager2, as in the two transfer_ios_up fragment packages.
 */
val Activity.viewPager2: ViewPager2
    get() = findViewById(R.id.viewPager2)

/**
 * vPage1 to vPage5 are five separate TextView ids, each with its own lookup.
 */
val Activity.vPage1: TextView
    get() = findViewById(R.id.vPage1)

val Activity.vPage2: TextView
    get() = findViewById(R.id.vPage2)

val Activity.vPage3: TextView
    get() = findViewById(R.id.vPage3)

val Activity.vPage4: TextView
    get() = findViewById(R.id.vPage4)

val Activity.vPage5: TextView
    get() = findViewById(R.id.vPage5)

val Activity.tvBackupGuideStep: TextView
    get() = findViewById(R.id.tvBackupGuideStep)
