package kotlinx.android.synthetic.main.wuts_fragment_whats_status_images

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.cydalin.whatsstatus.R

/**
 * View accessors of R.layout.wuts_fragment_whats_status_images. As with the synthetic views, they
 * give null (unchecked) once the fragment has no view.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : View?> Fragment.viewById(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.imageRefresh: SwipeRefreshLayout
    get() = viewById(R.id.imageRefresh)

val Fragment.rvData: RecyclerView
    get() = viewById(R.id.rvData)
