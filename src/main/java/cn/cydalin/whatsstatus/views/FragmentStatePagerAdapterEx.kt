package cn.cydalin.whatsstatus.views

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

/**
 * A FragmentStatePagerAdapter whose pages stand for data items of type [T]: after
 * notifyDataSetChanged a page is kept when its item is still at the same position, and is made
 * anew when its item moved or is gone.
 *
 * The one-argument constructor keeps the setUserVisibleHint behaviour the pages rely on.
 */
@Suppress("DEPRECATION")
abstract class FragmentStatePagerAdapterEx<T>(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /** The item each live page was made for. */
    private val pageData = HashMap<Fragment, T>()

    /** The position each live page was made at. */
    private val pagePosition = HashMap<Fragment, Int>()

    /** True when both stand for the same item. */
    abstract fun dataEquals(oldData: T, newData: T): Boolean

    /** Position of [data] in the current items, or -1 when it is gone. */
    abstract fun getDataPosition(data: T): Int

    /** The item at [position]. */
    abstract fun getItemData(position: Int): T

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (fragment is Fragment) {
            pageData[fragment] = getItemData(position)
            pagePosition[fragment] = position
        }
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        pageData.remove(item)
        pagePosition.remove(item)
        super.destroyItem(container, position, item)
    }

    override fun getItemPosition(item: Any): Int {
        val data = pageData[item] ?: return PagerAdapter.POSITION_NONE
        val position = getDataPosition(data)
        if (position < 0 || position >= count || position != pagePosition[item]) {
            return PagerAdapter.POSITION_NONE
        }
        return if (dataEquals(data, getItemData(position))) position else PagerAdapter.POSITION_NONE
    }
}
