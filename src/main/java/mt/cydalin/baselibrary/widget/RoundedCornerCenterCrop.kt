/*
 * Glide bitmap transformation that center-crops the source to the requested output size and then
 * rounds its corners by radius pixels, drawing both steps' bitmaps from the shared pool.
 */
package mt.cydalin.baselibrary.widget

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * 圆角裁剪
 */
class RoundedCornerCenterCrop constructor(val radius: Int = 0) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap,  outWidth:Int, outHeight:Int): Bitmap {
        val transform = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        return TransformationUtils.roundedCorners(pool, transform, radius)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {

    }
}
