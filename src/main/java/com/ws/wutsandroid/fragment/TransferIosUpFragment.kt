/*
 * Runs a three-page swipeable guide for iOS devices, and keeps a page indicator and an HTML step
 * caption in sync with the page on screen. initView reads the stored device version and passes it
 * to MyAdapter, which uses it to choose one of two image sets. It then registers a page-change
 * callback and calls changeLayoutParam(0) directly, so the first page is set up before any swipe
 * happens. changeLayoutParam pads the pager's inner RecyclerView so that neighbouring pages show
 * at the edge, swaps left and right padding for Arabic, then updates the indicators and the
 * caption. The retry button asks the host activity to move to TransferPage.OpenFindMyPhone.
 */
package com.ws.wutsandroid.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ws.wutsandroid.R
import com.ws.wutsandroid.activity.TransferToAndActivity
import kotlinx.android.synthetic.main.fragment_to_and_transfer_ios_up.*
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class TransferIosUpFragment : BaseFragment{
    constructor() : super()
    /**
     * Starts at 9 and is replaced in initView by SaveUtils.getDeviceVersion(). MyAdapter shows the
     * _13 images when the value is above 12, and the _9 images when it is 12 or below.
     */
    private  var  iPhoneVersion=9
    override fun initView() {
        iPhoneVersion = SaveUtils.getDeviceVersion()
        KLog.e("KEY_STEP","Check Find Iphone--step:TransferIosUpActivity iPhoneVersion--$iPhoneVersion")
        // The activity is cast to IBaseFragment.FragmentListener, so a tap throws
        // ClassCastException if the host activity does not implement that interface.
        btn_try.setOnClickListener {
            (activity as IBaseFragment.FragmentListener<TransferToAndActivity.TransferPage>).onFragmentCallback(TransferToAndActivity.TransferPage.OpenFindMyPhone, "")
        }
        viewPager2.apply {
            adapter=MyAdapter(iPhoneVersion)
        }
        // With only three items, a limit of 3 keeps every page laid out. That lets
        // findViewByPosition(position + 1) and (position + 2) in changeLayoutParam usually return
        // a view instead of null.
        viewPager2.offscreenPageLimit=3
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                changeLayoutParam(position)
            }
        })
        // Applies page 0's state straight away. If the RecyclerView has not laid out its items
        // yet, the ?. calls skip the per-item padding, but the container padding, indicators and
        // caption are still set.
        changeLayoutParam(0)
    }

    /**
     * Worked example, left-to-right: on position 0 the container gets left 0 and right 100dp, so
     * the next page shows in the right gap; the current item gets 16dp left padding and the two
     * after it get 8dp. On position 2 the container gets left 100dp and right 16dp, so the
     * previous page shows instead, and only the current item gets 8dp. When the language starts
     * with "ar", every left and right value is swapped.
     */
    private fun changeLayoutParam(position: Int) {
        viewPager2.apply {
                    // ViewPager2 holds its pages in an internal RecyclerView, found here as child
                    // 0. The type check skips all padding work if that child is missing or is some
                    // other view.
                    val childAt = getChildAt(0)
                    if (childAt != null && childAt is RecyclerView) {
                        //阿拉伯语为从右到左布局，左右padding互换
                        if (position == 2) {
                            childAt.setPadding(
                                if (ToolUtil.getLanguage().startsWith("ar")) UIUtils.dip2Px(16)
                                else UIUtils.dip2Px(100),
                                0,
                                if (ToolUtil.getLanguage().startsWith("ar")) UIUtils.dip2Px(100)
                                else UIUtils.dip2Px(16),
                                0)
                            (childAt.layoutManager as LinearLayoutManager).findViewByPosition(position)?.setPadding(
                                if (ToolUtil.getLanguage().startsWith("ar")) 0 else UIUtils.dip2Px(8),
                                0,
                                if (ToolUtil.getLanguage().startsWith("ar")) UIUtils.dip2Px(8) else 0,
                                0)
                        } else {
                            childAt.setPadding(
                                    if (ToolUtil.getLanguage().startsWith("ar")) UIUtils.dip2Px(100)
                                    else 0, 0,
                                    if (ToolUtil.getLanguage().startsWith("ar")) 0 else UIUtils.dip2Px(100), 0)
                            (childAt.layoutManager as LinearLayoutManager).findViewByPosition(position)?.setPadding(
                                    if (ToolUtil.getLanguage().startsWith("ar")) 0 else UIUtils.dip2Px(16),
                                    0,
                                    if (ToolUtil.getLanguage().startsWith("ar")) UIUtils.dip2Px(16) else 0,
                                    0)
                            (childAt.layoutManager as LinearLayoutManager).findViewByPosition(position + 1)?.setPadding(
                                    if (ToolUtil.getLanguage().startsWith("ar")) 0 else UIUtils.dip2Px(8),
                                    0,
                                    if (ToolUtil.getLanguage().startsWith("ar")) UIUtils.dip2Px(8) else 0,
                                    0)
                            (childAt.layoutManager as LinearLayoutManager).findViewByPosition(position + 2)?.setPadding(
                                if (ToolUtil.getLanguage().startsWith("ar")) 0 else UIUtils.dip2Px(8),
                                0,
                                if (ToolUtil.getLanguage().startsWith("ar")) UIUtils.dip2Px(8) else 0,
                                0)
                        }
                        //不裁剪padding区域，使相邻页面可见
                        (childAt as RecyclerView).clipToPadding = false
                    }
                }

                // Exactly one indicator is selected and coloured for positions 0 to 2. Any other
                // position leaves all three unselected and grey.
                vPage1.isSelected = position == 0
                vPage2.isSelected = position == 1
                vPage3.isSelected = position == 2
                vPage1.setTextColor(if(position==0){
                    UIUtils.getColor(R.color.wutsapper_enable_color)
                }else{
                    UIUtils.getColor(R.color.color_2F3136_alpha_99)
                })
                vPage2.setTextColor(if(position==1){
                    UIUtils.getColor(R.color.wutsapper_enable_color)
                }else{
                    UIUtils.getColor(R.color.color_2F3136_alpha_99)
                })
                vPage3.setTextColor(if(position==2){
                    UIUtils.getColor(R.color.wutsapper_enable_color)
                }else{
                    UIUtils.getColor(R.color.color_2F3136_alpha_99)
                })
        // The caption string is chosen by position, and any position outside 0 to 2 falls back to
        // the first step's text. The HTML flag puts a single line break after headings.
        tvIosStep.text= HtmlCompat.fromHtml(UIUtils.getString(
                when(position){
                    0->{
                        R.string.setting_appid
                    }
                    1->{
                        R.string.tap_icloud
                    }
                    2->{
                        R.string.trun_off_find
                    }
                    else->{
                        R.string.setting_appid
                    }
                }
        ), HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING)
    }
    /**
     * Holds a reference to the ImageView in wutsapper_view_lead_image, so binding does not search
     * the layout again.
     */
    inner class MViewHandler(val view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView = view.findViewById(R.id.ivImageView)
    }
    /**
     * Supplies the three step images, using iosVersion to choose between the _13 and _9 drawable
     * sets.
     */
    inner class MyAdapter(private val iosVersion:Int) : RecyclerView.Adapter<MViewHandler>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MViewHandler {
            return MViewHandler(LayoutInflater.from(parent.context).inflate(R.layout.wutsapper_view_lead_image, parent, false))
        }

        override fun onBindViewHolder(holder: MViewHandler, position: Int) {
           // Positions 1 and 2 map to step 2 and step 3. Position 0, and any other position, falls
           // through to the step 1 image.
           when (position) {
               1 -> holder.imageView.setImageResource(if(iosVersion>12){
                   R.mipmap.wuts_img_find_my_phone_13_step2
               }else R.mipmap.wuts_img_find_my_phone_9_step2)
               2 -> holder.imageView.setImageResource(if(iosVersion>12){
                   R.mipmap.wuts_img_find_my_phone_13_step3
               }else R.mipmap.wuts_img_find_my_phone_9_step3)
                else -> holder.imageView.setImageResource(
                        if(iosVersion>12){
                            R.mipmap.wuts_img_find_my_phone_13_step1
                        }else R.mipmap.wuts_img_find_my_phone_9_step1)
            }
        }
        /**
         * This fixed count of 3 must stay in step with the three indicators and the position-2
         * case in changeLayoutParam.
         */
        override fun getItemCount(): Int {
            return 3
        }

    }

    /**
     * Setup happens entirely in initView, so this hook and lazyLoad are left empty.
     */
    override fun initData() {}
    override fun lazyLoad(view: View) {
    }
    override fun layoutId(): Int {
        return R.layout.fragment_to_and_transfer_ios_up
    }
}
