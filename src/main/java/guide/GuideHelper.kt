/*
 * bind() picks the display by the view's type. An ImageView gets the provider's first picture, a
 * RecyclerView becomes a horizontal pager fed by PageAdapter, and any other view, or null, is left
 * as it is. For the pager, bindPages() adds a snap helper so each swipe stops on one page. It
 * fills the indicator with one dot per picture and moves the selected dot each time scrolling
 * comes to rest. The provider is read only for its count and for each position's drawable id.
 */
package guide

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.connection.R
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * Shows a guide's pictures: in an ImageView its first picture, in a RecyclerView all of them as
 * pages swiped sideways, with one dot per page in [indicator] marking the page shown.
 */
object GuideHelper {

    /**
     * An ImageView with a provider of zero pictures keeps whatever image it already had.
     */
    fun bind(context: Context, view: View?, provider: GuideImageProvider, indicator: LinearLayout?) {
        when (view) {
            is ImageView -> if (provider.count > 0) view.setImageResource(provider.getImageRes(0))
            is RecyclerView -> bindPages(context, view, provider, indicator)
        }
    }

    private fun bindPages(context: Context, recyclerView: RecyclerView, provider: GuideImageProvider, indicator: LinearLayout?) {
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = PageAdapter(provider)
        // A RecyclerView holds one fling listener, and attachToRecyclerView throws
        // IllegalStateException when one is already set. Binding the same view again therefore
        // keeps the snap helper from the first bind.
        if (recyclerView.onFlingListener == null) {
            PagerSnapHelper().attachToRecyclerView(recyclerView)
        }
        if (indicator == null) return
        // Old dots are removed first, so binding again does not leave a second row of dots.
        indicator.removeAllViews()
        // Each dot is size pixels square with size / 2 margin on each side, so neighbouring dots
        // are size apart. For example, with size 18 each dot is 18 wide with 9 on each side, 18
        // between dots.
        val size = UIUtils.dip2Px(6)
        for (i in 0 until provider.count) {
            val dot = View(context)
            dot.setBackgroundResource(R.drawable.wutsapper_selector_guide_dot)
            val params = LinearLayout.LayoutParams(size, size)
            params.marginStart = size / 2
            params.marginEnd = size / 2
            indicator.addView(dot, params)
        }
        // The first dot starts selected, matching the list's initial position 0.
        selectDot(indicator, 0)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The dot changes only once scrolling has settled, not during a drag, so it moves
                // once per swipe.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The first fully visible page is the one the snap helper settled on.
                    // NO_POSITION, when no page is fully visible, leaves the dots unchanged.
                    val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                    if (position != RecyclerView.NO_POSITION) selectDot(indicator, position)
                }
            }
        })
    }

    private fun selectDot(indicator: LinearLayout, position: Int) {
        // Every dot's isSelected is set, true only at position, so exactly one dot is active. A
        // position past the last dot selects none.
        for (i in 0 until indicator.childCount) {
            indicator.getChildAt(i).isSelected = i == position
        }
    }

    private class PageAdapter(private val provider: GuideImageProvider) :
        RecyclerView.Adapter<PageAdapter.Holder>() {

        class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        /**
         * Each page is a plain ImageView that fills the pager. FIT_CENTER scales the whole picture
         * to fit without cropping.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val imageView = ImageView(parent.context)
            imageView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            imageView.adjustViewBounds = true
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            return Holder(imageView)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.imageView.setImageResource(provider.getImageRes(position))
        }

        /**
         * Read from the provider on each call. Pages and dots match only while the count stays
         * what it was when bindPages() made the dots.
         */
        override fun getItemCount(): Int = provider.count
    }
}
