/*
 * Shows a three-step visual guide in a swipeable pager, plus one button that asks the parent
 * fragment to move on to the `OpenFindMyPhone` page. `initView` reads a stored version number and
 * hands it to `LeadImageAdapter`, which uses it to choose between two sets of step images. On
 * every page change, `changeLayoutParam` adjusts the padding of the pager's inner RecyclerView and
 * of its item views so that a neighbouring page peeks in at the edge. It also updates the three
 * step labels and the instruction text. The padding sides are mirrored when the language code
 * starts with "ar".
 */
package com.ws.socialtransfer.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.step_childs.TransferActivity

import kotlinx.android.synthetic.main.to_ios_fragment_transfer_ios_up.*

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class TransferIosUpFragment : BaseFragment() {
    /**
     * Used as the version when nothing is stored; `initView` overwrites it from `SaveUtils`.
     */
    private var iphoneVersion = 9
    override fun layoutId(): Int {
        return R.layout.to_ios_fragment_transfer_ios_up
    }

    override fun initView() {
        iphoneVersion = SaveUtils.getInstance(activity).getInt("iphone_version", 9)
        KLog.e(
            "KEY_STEP", "Check Find Iphone--step:" +
                    "TransferIosUpActivity iPhoneVersion--$iphoneVersion"
        )
        // The parent fragment must implement `FragmentListener<TransferPage>`; otherwise the
        // unchecked cast throws on click.
        btn_try.setOnClickListener {
            (parentFragment as IBaseFragment.FragmentListener<TransferActivity.TransferPage>).onFragmentCallback(
                TransferActivity.TransferPage.OpenFindMyPhone, ""
            )
        }
        viewPager2.adapter = LeadImageAdapter(iphoneVersion)
        // With only three pages, this limit keeps every page attached, so `findViewByPosition` in
        // `changeLayoutParam` can reach the neighbouring items whose padding it sets.
        viewPager2.offscreenPageLimit = 3
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                changeLayoutParam(position)
            }
        })
        // Applies the page-0 padding, labels and text once at start, so the first screen matches
        // the selected state before any swipe.
        changeLayoutParam(0)
    }

    override fun lazyLoad(view: View) {}
    override fun initData() {}
    /**
     * Picks the image set by version: a value above 12 uses the "13" images and anything else uses
     * the "9" images. For example, 12 gives the "9" set and 13 gives the "13" set.
     */
    internal inner class LeadImageAdapter(private val iphoneVersion: Int) :
        RecyclerView.Adapter<ImageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.wutsapper_view_lead_image, parent, false)
            return ImageViewHolder(view)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            // The initial -1 is never used, because both `when` branches cover every position,
            // including an `else` that falls back to step 1.
            var imgId = -1
            if (iphoneVersion > 12) {
                imgId = when (position) {
                    0 -> R.mipmap.wuts_img_find_my_phone_13_step1
                    1 -> R.mipmap.wuts_img_find_my_phone_13_step2
                    2 -> R.mipmap.wuts_img_find_my_phone_13_step3
                    else -> R.mipmap.wuts_img_find_my_phone_13_step1
                }
            } else {
                imgId = when (position) {
                    0 -> R.mipmap.wuts_img_find_my_phone_9_step1
                    1 -> R.mipmap.wuts_img_find_my_phone_9_step2
                    2 -> R.mipmap.wuts_img_find_my_phone_9_step3
                    else -> R.mipmap.wuts_img_find_my_phone_9_step1
                }
            }
            holder.imageView.setImageResource(imgId)
        }

        /**
         * Fixed at three to match the three step labels `vPage1` to `vPage3` and the three
         * instruction strings.
         */
        override fun getItemCount(): Int {
            return 3
        }
    }

    /**
     * Reaches the ViewPager2's internal RecyclerView (child 0) and pads it so part of another page
     * shows. For the last page, the 100dp gap sits on the leading side so the previous page shows.
     * Otherwise it sits on the trailing side so the next page shows. Example for position 0 with a
     * language other than "ar": the RecyclerView gets left 0 and right 100dp, the active item gets
     * left 16dp, and items 1 and 2 get left 8dp.
     */
    private fun changeLayoutParam(position: Int) {
        val recyclerView = viewPager2.getChildAt(0)
        if (null != recyclerView && recyclerView is RecyclerView) {
            if (position == 2) {
                val language = ToolUtil.getLanguage()
                val leftPadding =
                    if (language.startsWith("ar")) UIUtils.dip2Px(16) else UIUtils.dip2Px(
                        100
                    )
                val language1 = ToolUtil.getLanguage()
                val rightPadding =
                    if (language1.startsWith("ar")) UIUtils.dip2Px(100) else UIUtils.dip2Px(
                        16
                    )
                recyclerView.setPadding(leftPadding, 0, rightPadding, 0)
                // Only the current item's padding is set here, because the last page has no
                // following items.
                val view = (recyclerView.layoutManager as LinearLayoutManager).findViewByPosition(position)
                if (null != view) {
                    val language2 = ToolUtil.getLanguage()
                    val itemLeft = if (language2.startsWith("ar")) 0 else UIUtils.dip2Px(8)
                    val language3 = ToolUtil.getLanguage()
                    val itemRight = if (language3.startsWith("ar")) UIUtils.dip2Px(8) else 0
                    view.setPadding(itemLeft, 0, itemRight, 0)
                }
            } else {
                val language = ToolUtil.getLanguage()
                val leftPadding = if (language.startsWith("ar")) UIUtils.dip2Px(100) else 0
                val language1 = ToolUtil.getLanguage()
                val rightPadding = if (language1.startsWith("ar")) 0 else UIUtils.dip2Px(100)
                recyclerView.setPadding(leftPadding, 0, rightPadding, 0)
                val activeItemView = (recyclerView.layoutManager as LinearLayoutManager).findViewByPosition(position)
                if (null != activeItemView) {
                    val language2 = ToolUtil.getLanguage()
                    val itemLeft = if (language2.startsWith("ar")) 0 else UIUtils.dip2Px(16)
                    val language3 = ToolUtil.getLanguage()
                    val itemRight = if (language3.startsWith("ar")) UIUtils.dip2Px(16) else 0
                    activeItemView.setPadding(itemLeft, 0, itemRight, 0)
                }
                // Items after the active one get the smaller 8dp gap. Their views can be null if
                // they are not laid out yet, hence the null checks.
                val item1 = (recyclerView.layoutManager as LinearLayoutManager).findViewByPosition(position + 1)
                if (null != item1) {
                    val language2 = ToolUtil.getLanguage()
                    val itemLeft = if (language2.startsWith("ar")) 0 else UIUtils.dip2Px(8)
                    val language3 = ToolUtil.getLanguage()
                    val itemRight = if (language3.startsWith("ar")) UIUtils.dip2Px(8) else 0
                    item1.setPadding(itemLeft, 0, itemRight, 0)
                }
                val item2 = (recyclerView.layoutManager as LinearLayoutManager).findViewByPosition(position + 2)
                if (null != item2) {
                    val language2 = ToolUtil.getLanguage()
                    val itemLeft = if (language2.startsWith("ar")) 0 else UIUtils.dip2Px(8)
                    val language3 = ToolUtil.getLanguage()
                    val itemRight = if (language3.startsWith("ar")) UIUtils.dip2Px(8) else 0
                    item2.setPadding(itemLeft, 0, itemRight, 0)
                }
            }
            // Lets children draw inside the padded area; without this, the peeking neighbour page
            // would be clipped away.
            recyclerView.setClipToPadding(false)
        }
        // Exactly one step label is selected and coloured with the enabled colour; the others get
        // the dimmed colour.
        vPage1.isSelected = position == 0
        vPage2.isSelected = position == 1
        vPage3.isSelected = position == 2
        vPage1.setTextColor(UIUtils.getColor(if (position == 0) R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99))
        vPage2.setTextColor(UIUtils.getColor(if (position == 1) R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99))
        vPage3.setTextColor(UIUtils.getColor(if (position == 2) R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99))
        // Positions outside 0–2 fall back to the first step's text.
        val res = when (position) {
            0 -> R.string.setting_appid
            1 -> R.string.tap_icloud
            2 -> R.string.trun_off_find
            else -> R.string.setting_appid
        }
        tvIosStep.setText(
            HtmlCompat.fromHtml(UIUtils.getString(res), 2)
        )
    }

    /**
     * Holds the single image view of `wutsapper_view_lead_image` that `onBindViewHolder` fills.
     */
    internal inner class ImageViewHolder(private val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        val imageView: ImageView = rootView.findViewById(R.id.ivImageView)
    }
}
