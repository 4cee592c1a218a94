/*
 * Looks up the four tip TextViews of this layout by id, again on every read.
 */
package kotlinx.android.synthetic.main.activity_to_and_guide_img

import android.app.Activity
import android.widget.TextView
import com.ws.wutsandroid.R

/** View accessors of R.layout.activity_to_and_guide_img. */
val Activity.tv_tips_one: TextView
    get() = findViewById(R.id.tv_tips_one)

val Activity.tv_tips_two: TextView
    get() = findViewById(R.id.tv_tips_two)

val Activity.tv_tips_three: TextView
    get() = findViewById(R.id.tv_tips_three)

val Activity.tv_tips_four: TextView
    get() = findViewById(R.id.tv_tips_four)
