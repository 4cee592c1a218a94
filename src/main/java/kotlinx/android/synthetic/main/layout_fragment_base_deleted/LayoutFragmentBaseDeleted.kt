package kotlinx.android.synthetic.main.layout_fragment_base_deleted

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cydalin.whatsdeleted.R

/**
 * View accessors of R.layout.layout_fragment_base_deleted. As with the synthetic views, they give
 * null (unchecked) once the fragment has no view.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : View?> Fragment.viewById(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.swipeRefresh: SwipeRefreshLayout
    get() = viewById(R.id.swipeRefresh)

val Fragment.rv_list: RecyclerView
    get() = viewById(R.id.rv_list)

val Fragment.iv_empty: ImageView
    get() = viewById(R.id.iv_empty)

val Fragment.tv_empty_title: TextView
    get() = viewById(R.id.tv_empty_title)

val Fragment.tv_empty_tip: TextView
    get() = viewById(R.id.tv_empty_tip)
