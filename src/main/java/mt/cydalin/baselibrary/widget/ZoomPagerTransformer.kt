/*
 * Each page's scale, horizontal offset and alpha are derived from its position, where 0 is centred
 * and -1 or 1 is one page away; pages beyond that range are hidden.
 */
package mt.cydalin.baselibrary.widget

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

/**
 * Shrinks and fades pages as they slide away from the centre.
 */
class ZoomPagerTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        if (position < -1 || position > 1) {
            page.alpha = 0f
            return
        }
        val scale = max(MIN_SCALE, 1 - abs(position))
        val vertMargin = page.height * (1 - scale) / 2
        val horzMargin = page.width * (1 - scale) / 2
        page.translationX = if (position < 0) horzMargin - vertMargin / 2 else -horzMargin + vertMargin / 2
        page.scaleX = scale
        page.scaleY = scale
        // Alpha maps scale linearly from 0.85..1 onto 0.5..1: at position 0.1 the scale is 0.9 and
        // alpha is 0.5 + (0.05 / 0.15) × 0.5 ≈ 0.67, and from position 0.15 outward both stay at
        // their minimums.
        page.alpha = MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
    }

    private companion object {
        const val MIN_SCALE = 0.85f
        const val MIN_ALPHA = 0.5f
    }
}
