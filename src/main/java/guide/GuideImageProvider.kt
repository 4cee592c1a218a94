package guide

import androidx.annotation.DrawableRes

/**
 * The pictures of a step-by-step guide: [count] pages, the picture of each given by getImageRes.
 */
abstract class GuideImageProvider(val count: Int) {
    @DrawableRes
    abstract fun getImageRes(position: Int): Int
}
