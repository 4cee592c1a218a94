/*
 * Base for splash billing dialogs that turns loaded product details into a price line and drives a
 * four-page image carousel whose page changes swap the title. Subclasses supply the price and
 * title views. onProductDetailsLoaded picks either a coupon offer price or the base price and
 * formats it. It then sends products counted by use to a bolded span and all other products to a
 * yearly string. setupBanner builds the pages, binds each one through bindBannerItem, and on every
 * page change onBannerPageSelected picks the title from a string array.
 */
package com.cydalin.wutsapper.android.billing.dialog

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.android.billingclient.api.ProductDetails
import com.connection.R
import com.cydalin.wutsapper.android.view.loopview.LoopViewPagerLayout
import com.cydalin.wutsapper.android.view.loopview.entity.LoopStyle
import com.cydalin.wutsapper.billing.BillingHelper
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Currency
import java.util.Locale
import kotlin.jvm.internal.Ref
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.dialog.BasevbFragmentDialog
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

abstract class BaseBillingInSplashFragmentDialog<VB: ViewBinding> : BasevbFragmentDialog<VB>() {

    companion object {
        /**
         * Both the image and the icon come from strings of the form "#<number>": every "#" is
         * removed and the rest is parsed as an int for setImageResource, so "#123" gives 123. A
         * string without "#" leaves the image unchanged.
         */
        private fun bindBannerItem(itemView: View, position: Int, data: Any) {
            val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
            val ivVideoIcon: ImageView = itemView.findViewById(R.id.ivVideoIcon)
            var text = ""
            if (data is String) {
                text = data
            } else if (data is LoopViewPagerLayout.BannerInfo) {
                text = data.url.toString()
                val title = data.title
                // For a BannerInfo, the title field holds the icon's "#<number>" string, not
                // visible text.
                if (title!!.contains("#")) {
                    ivVideoIcon.setImageResource(title.replace("#", "").toInt())
                }
            }
            if (text.contains("#")) {
                ivImage.setImageResource(text.replace("#", "").toInt())
            }
        }

        private fun onBannerDataUpdate(totalCount: Int, currentPos: ArrayList<Any>) {
            // Banner数据更新监听
        }

        private fun onBannerPageSelected(
            loopViewPagerLayout: LoopViewPagerLayout,
            bannerInfoList: ArrayList<out Any?>,
            isSendEvent: Ref.BooleanRef,
            dialog: BaseBillingInSplashFragmentDialog<*>,
            titleStrArray: Array<String>,
            position: Int
        ) {
            // The pager index keeps growing while the carousel loops, so it is reduced modulo the
            // page count: with four banners, item 5 gives page 1.
            val pos = loopViewPagerLayout.currentItem % bannerInfoList.size
            when (pos) {
                1 -> {
                    // isSendEvent is shared by all callbacks from one setupBanner call, so
                    // Slide_Picture is sent only the first time page 1 shows.
                    if (!isSendEvent.element){
                        isSendEvent.element = true
                        DataAnalyticsUtil.sendEvent("Slide_Picture")
                    }
                    // Each case falls back to an empty title when the array is too short for that
                    // page.
                    dialog.getTitleView()?.text = if (titleStrArray.size > 1) titleStrArray[1] else ""
                }
                2 -> dialog.getTitleView()?.text = if (titleStrArray.size > 2) titleStrArray[2] else ""
                3 -> dialog.getTitleView()?.text = if (titleStrArray.size > 3) titleStrArray[3] else ""
                4 -> dialog.getTitleView()?.text = if (titleStrArray.size > 4) titleStrArray[4] else ""
                else -> dialog.getTitleView()?.text = if (titleStrArray.isNotEmpty()) titleStrArray[0] else ""
            }
        }
    }

    abstract fun getPriceView(): TextView?
    abstract fun getTitleView(): TextView?

    /** transfer skuDetails to price string */
    override fun onProductDetailsLoaded(skuDetails: List<ProductDetails>) {
        // Returns early when there is no content view, so details that arrive without one change
        // nothing.
        if (getContentView() == null) return
        val skuDetailBean = SkuDetailBean.jsonToSkuDetail(skuDetails.toString())
        // The offer price is used only when the product has a subscription offer and the stored
        // coupon percent is at least 10. Otherwise the base price is used, or null when the bean
        // itself is null.
        val pricingPhases = if (skuDetailBean != null
            && skuDetailBean.hasSubscriptionOffer()
            && SaveUtils.hadReceiveCouponPercent() >= 10
        ) {
            // 如果该服务有优惠 且 本机有该优惠权限，就显示这个优惠
            skuDetailBean.findSkuPrice(BillingHelper.getCouponOfferId(SaveUtils.hadReceiveCouponPercent()))
        } else {
            // 没有匹配的优惠券，直接显示原价
            skuDetailBean?.skuPrice
        }
        if (pricingPhases != null) {
            // Micros are millionths of the currency unit: 4990000 becomes 4.99.
            val averagePrice = NumberUtils.toFloat(pricingPhases.priceAmountMicros / 1000000f)
            // The US locale with at most two fraction digits gives a dot separator: 4.99 prints as
            // "4.99" and 5.0 prints as "5".
            val format = NumberFormat.getInstance(Locale.US)
            KLog.d("BillingInSplashDialog", "sku ${skuDetailBean?.productId} averagePrice $averagePrice ")
            format.maximumFractionDigits = 2
            val currency = Currency.getInstance(pricingPhases.priceCurrencyCode)
            val numberPriceFormat = format.format(averagePrice)
            val numberPrice = "${currency.symbol} ${numberPriceFormat}"

            // pricingPhases is non-null only when skuDetailBean is, so this assertion holds.
            // Product ids containing "_number" get the layout that shows a use count.
            if (skuDetailBean!!.productId.contains("_number")) {
                setSpannablePriceText(skuDetailBean, numberPrice)
            } else {
                setYearlyPriceText(numberPrice)
            }
        }
    }

    /** bill period service  */
    private fun setYearlyPriceText(price: String) {
        // If formatting the string resource throws, the bare price is shown instead.
        getPriceView()?.text = try {
            context?.getString(R.string.billing_yearly, price)
        } catch (ignore: java.lang.Exception) {
            price
        }
    }

    /** bill service for number */
    private fun setSpannablePriceText(skuDetailBean: SkuDetailBean, price: String) {
        val mediumPriceLabel = price
        // the usable count is the last "_" part of the product id, at least 1
        val skuNumber = try {
            val parts = skuDetailBean.productId!!.split("_")
            if (parts.isNotEmpty()) {
                val number = StringUtils.toInt(parts.last(), -1)
                if (number <= 0) 1 else number
            } else {
                1
            }
        } catch (e: Exception) {
            e.printStackTrace()
            1
        }
        val skuShortTimeStr = "/" + skuNumber + " " + UIUtils.getString(R.string.sku_can_use_time)
        // Only the part of the suffix before its first "·" is bolded along with the price; when
        // there is no "·", the whole text is bold.
        val skuNumberWArray = if (skuShortTimeStr.contains("·")) {
            skuShortTimeStr.substring(
                0,
                skuShortTimeStr.indexOf("·")
            )
        } else {
            skuShortTimeStr
        }
        val spannableString = SpannableStringBuilder("$mediumPriceLabel$skuShortTimeStr")
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            mediumPriceLabel.length + skuNumberWArray.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        getPriceView()?.text = spannableString
    }

    /**
     * Subclasses may override the number placed after "#" in the first banner's title string.
     */
    open fun getDefaultTitleResId() = 2131624092

    fun setupBanner(loopViewPagerLayout: LoopViewPagerLayout?, context: Context) {
        loopViewPagerLayout?: return
        val bannerInfoList: ArrayList<LoopViewPagerLayout.BannerInfo> = arrayListOf()
        if (bannerInfoList.size == 0) {
            val titleResId = getDefaultTitleResId()
            val titleUrl = "#$titleResId"
            // Each page pairs a "#"-prefixed image string with a "#"-prefixed icon string, and
            // bindBannerItem parses both back.
            val banner1 = LoopViewPagerLayout.BannerInfo("#${R.mipmap.page3_bg_slide1}",titleUrl)
            val banner2 = LoopViewPagerLayout.BannerInfo("#${R.mipmap.page3_bg_slide2}",
                "#2131624093"
            )
            val banner3 = LoopViewPagerLayout.BannerInfo("#${R.mipmap.page3_bg_slide3}",
                "#2131624094"
            )
            val banner4 = LoopViewPagerLayout.BannerInfo("#${R.mipmap.page3_bg_slide4}",
                "#2131624095"
            )
            bannerInfoList.add(banner1)
            bannerInfoList.add(banner2)
            bannerInfoList.add(banner3)
            bannerInfoList.add(banner4)
        }
        // 初始化Banner
        loopViewPagerLayout.initializeView()
        loopViewPagerLayout.loop_ms = 5000
        loopViewPagerLayout.loop_duration = 500
        loopViewPagerLayout.loop_style = LoopStyle.Empty
        loopViewPagerLayout.initializeData(context)
        // Pages are bound through bindBannerItem, and the update callback does nothing.
        loopViewPagerLayout.setLoopDataListener(::onBannerDataUpdate,::bindBannerItem, bannerInfoList)
        val titleStrArray = context.resources.getStringArray(R.array.wuts_billing_in_splash_title)
        // The first title is shown before any page change, matching page 0.
        getTitleView()?.text = titleStrArray[0]
        val isSendEvent = Ref.BooleanRef()
        loopViewPagerLayout.setOnPageViewChangeListener { position ->
            onBannerPageSelected(loopViewPagerLayout,bannerInfoList,isSendEvent,this,titleStrArray,position)
        }
        loopViewPagerLayout.setToTransformerStyle()//画廊模式
        loopViewPagerLayout.clearFocus()
        loopViewPagerLayout.isFocusable = false
    }
}
