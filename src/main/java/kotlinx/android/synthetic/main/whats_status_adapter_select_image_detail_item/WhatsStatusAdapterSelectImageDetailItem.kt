package kotlinx.android.synthetic.main.whats_status_adapter_select_image_detail_item

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.fragment.app.Fragment
import cn.cydalin.whatsstatus.R
import com.github.chrisbanes.photoview.PhotoView

/**
 * View accessors of R.layout.whats_status_adapter_select_image_detail_item. As with the synthetic
 * views, they give null (unchecked) once the fragment has no view.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : View?> Fragment.viewById(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.image_item: RelativeLayout
    get() = viewById(R.id.image_item)

val Fragment.imageWrapper: FrameLayout
    get() = viewById(R.id.imageWrapper)

val Fragment.imageView: PhotoView
    get() = viewById(R.id.imageView)

val Fragment.imagePlay: ImageView
    get() = viewById(R.id.imagePlay)

val Fragment.videoView: VideoView
    get() = viewById(R.id.videoView)
