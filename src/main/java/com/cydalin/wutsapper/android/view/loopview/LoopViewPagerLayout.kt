package com.cydalin.wutsapper.android.view.loopview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.connection.R
import com.cydalin.wutsapper.android.view.loopview.entity.LoopStyle
import kotlin.math.abs

/**
 * A banner carousel: pages built from a list of items, turned automatically every loop_ms
 * (the turn itself takes loop_duration ms) and endlessly in both directions.
 *
 * Use: initializeView(), set loop_ms / loop_duration / loop_style, initializeData(context),
 * setLoopDataListener(...) with the items, then startLoop() / stopLoop().
 */
class LoopViewPagerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** One banner: the picture ("#" + resource id, or an address) and its title picture. */
    class BannerInfo(val url: Any?, val title: String?)

    var loop_ms = 4000
    var loop_duration = 500
    var loop_style = LoopStyle.Empty

    private var viewPager: ViewPager? = null
    private var adapter: LoopAdapter? = null
    private var items: List<Any> = emptyList()
    private var onBindItem: ((View, Int, Any) -> Unit)? = null
    private var pageChangeListener: ((Int) -> Unit)? = null
    private var looping = false

    /** The raw page index; modulo the item count it is the item shown. */
    val currentItem: Int
        get() = viewPager?.currentItem ?: 0

    private val loopRunnable = Runnable {
        if (looping) {
            turnPage()
            scheduleNext()
        }
    }

    fun initializeView() {
        if (viewPager != null) return
        val pager = ViewPager(context)
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pageChangeListener?.invoke(position)
            }
        })
        viewPager = pager
    }

    fun initializeData(context: Context) {
        initializeView()
        val loopAdapter = LoopAdapter(LayoutInflater.from(context))
        adapter = loopAdapter
        viewPager?.adapter = loopAdapter
    }

    /**
     * @param onDataUpdate told the item count and the items when they are set
     * @param onBindItem fills one page (the banner item layout) for the item at a position
     */
    fun setLoopDataListener(
        onDataUpdate: (Int, ArrayList<Any>) -> Unit,
        onBindItem: (View, Int, Any) -> Unit,
        data: List<Any>
    ) {
        this.onBindItem = onBindItem
        items = ArrayList(data)
        if (adapter == null) initializeData(context)
        adapter?.notifyDataSetChanged()
        // Start in the middle, on the first item, so the pages run endlessly both ways.
        if (items.isNotEmpty()) {
            val middle = items.size * LOOP_ROUNDS / 2
            viewPager?.setCurrentItem(middle, false)
        }
        onDataUpdate(items.size, ArrayList(items))
    }

    fun setOnPageViewChangeListener(listener: (Int) -> Unit) {
        pageChangeListener = listener
    }

    /** Gallery style: the neighbouring pages show at the sides, smaller. */
    fun setToTransformerStyle() {
        val pager = viewPager ?: return
        val side = resources.displayMetrics.widthPixels / 8
        clipChildren = false
        pager.clipToPadding = false
        pager.clipChildren = false
        pager.setPadding(side, 0, side, 0)
        pager.pageMargin = side / 4
        pager.offscreenPageLimit = 2
        pager.setPageTransformer(false) { page, position ->
            val scale = 1f - 0.15f * minOf(1f, abs(position))
            page.scaleX = scale
            page.scaleY = scale
        }
    }

    fun startLoop() {
        looping = true
        scheduleNext()
    }

    fun stopLoop() {
        looping = false
        removeCallbacks(loopRunnable)
    }

    override fun onDetachedFromWindow() {
        stopLoop()
        super.onDetachedFromWindow()
    }

    private fun scheduleNext() {
        removeCallbacks(loopRunnable)
        if (items.size > 1) postDelayed(loopRunnable, loop_ms.toLong())
    }

    /** Drags the pager one page on over loop_duration ms. */
    private fun turnPage() {
        val pager = viewPager ?: return
        val distance = pager.width - pager.paddingLeft - pager.paddingRight + pager.pageMargin
        if (distance <= 0 || pager.isFakeDragging || !pager.beginFakeDrag()) {
            pager.setCurrentItem(pager.currentItem + 1, true)
            return
        }
        var dragged = 0
        val animator = ValueAnimator.ofInt(0, distance)
        animator.duration = loop_duration.toLong()
        animator.addUpdateListener {
            val value = it.animatedValue as Int
            if (pager.isFakeDragging) pager.fakeDragBy(-(value - dragged).toFloat())
            dragged = value
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (pager.isFakeDragging) pager.endFakeDrag()
            }
        })
        animator.start()
    }

    private inner class LoopAdapter(private val inflater: LayoutInflater) : PagerAdapter() {
        override fun getCount(): Int = items.size * LOOP_ROUNDS

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = inflater.inflate(R.layout.wutsapper_item_loop_banner, container, false)
            val index = position % items.size
            onBindItem?.invoke(itemView, index, items[index])
            container.addView(itemView)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    private companion object {
        /** How many times the items repeat; the pager starts in the middle. */
        const val LOOP_ROUNDS = 2000
    }
}
