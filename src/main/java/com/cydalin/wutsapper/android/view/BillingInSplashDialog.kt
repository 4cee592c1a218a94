package com.cydalin.wutsapper.android.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.android.billingclient.api.ProductDetails
import com.connection.R
import com.cydalin.wutsapper.android.R.id
import com.cydalin.wutsapper.android.view.loopview.LoopViewPagerLayout
import com.cydalin.wutsapper.android.view.loopview.entity.LoopStyle
import com.cydalin.wutsapper.billing.BillingHelper

import java.text.NumberFormat
import java.util.ArrayList
import java.util.Currency
import java.util.Locale

import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.dialog.BaseDialog
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class BillingInSplashDialog(context: Context) : BaseDialog(context, 2131492929) {

    private fun setCommentList(comment1: Array<String>, comment2: Array<String>, comment3: Array<String>) {
        contentView?.let {
            // Each comment array is read as name, title, detail at indexes 0, 1, 2. A short array
            // leaves the missing fields empty.
            it.findViewById<TextView>(id.tvUserName1)?.text = if (comment1.isNotEmpty()) comment1[0] else ""
            it.findViewById<TextView>(id.tvUserName2)?.text = if (comment2.isNotEmpty()) comment2[0] else ""
            it.findViewById<TextView>(id.tvUserName3)?.text = if (comment3.isNotEmpty()) comment3[0] else ""

            it.findViewById<TextView>(id.tvCommentTitle1)?.text = if (comment1.size > 1) comment1[1] else ""
            it.findViewById<TextView>(id.tvCommentTitle2)?.text = if (comment2.size > 1) comment2[1] else ""
            it.findViewById<TextView>(id.tvCommentTitle3)?.text = if (comment3.size > 1) comment3[1] else ""
            it.findViewById<TextView>(id.tvCommentDetail1)?.text = if (comment1.size > 2) comment1[2] else ""
            it.findViewById<TextView>(id.tvCommentDetail2)?.text = if (comment2.size > 2) comment2[2] else ""
            it.findViewById<TextView>(id.tvCommentDetail3)?.text = if (comment3.size > 2) comment3[2] else ""
        }
    }

    /**
     * Stops the auto-scroll before the dialog goes away, so the loop does not keep running on a
     * hidden view.
     */
    override fun dismiss() {
        contentView?.let {
            val  loopViewPagerLayout  = it.findViewById<LoopViewPagerLayout>(id.loopViewPagerLayout)
            loopViewPagerLayout.stopLoop()
        }
        super.dismiss()
    }

    override fun initView(containView: View) {
        makeUIStatusBar()
        // onCancel and onConfirm run before dismiss, so the callbacks fire while the dialog is
        // still showing.
        containView.findViewById<ImageButton>(id.ibtClose).setOnClickListener {
            onCancel()
            dismiss()
        }
        containView.findViewById<Button>(id.btnBuy).setOnClickListener {
            onConfirm()
            dismiss()
        }
        initBannerInfo(containView)
        //评论信息
        val commentList1 = UIUtils.getStringArr(R.array.wuts_billing_in_splash_comment1)
        val commentList2 = UIUtils.getStringArr(R.array.wuts_billing_in_splash_comment2)
        val commentList3 = UIUtils.getStringArr(R.array.wuts_billing_in_splash_comment3)
        setCommentList(commentList1,commentList2,commentList3)
    }

    private fun initBannerInfo(containView: View) {
        val loopViewPagerLayout = containView.findViewById<LoopViewPagerLayout>(id.loopViewPagerLayout)
        //轮播数据，"#"后为图片资源id
        val bannerInfoList = mutableListOf<LoopViewPagerLayout.BannerInfo>()
        if (bannerInfoList.size == 0) {
            val urlList: MutableList<String> = ArrayList()
            urlList.add("#2131624059")
            urlList.add("#2131624060")
            urlList.add("#2131624061")
            urlList.add("#2131624062")

            val titleList: MutableList<String> = ArrayList()
            titleList.add("#2131624067")
            titleList.add("#2131624068")
            titleList.add("#2131624069")
            titleList.add("#2131624070")
            for (index in urlList.indices) {
                bannerInfoList.add(
                    LoopViewPagerLayout.BannerInfo(
                        urlList[index],
                        titleList[index]
                    )
                )
            }
        }

        loopViewPagerLayout.initializeView()
        loopViewPagerLayout.loop_ms = 3000
        loopViewPagerLayout.loop_duration = 500
        loopViewPagerLayout.setLoop_style(LoopStyle.Empty)
        loopViewPagerLayout.initializeData(context)
        // The first listener is a no-op. Only the second one binds images to each page view.
        loopViewPagerLayout.setLoopDataListener({ pos: Int, list: ArrayList<*>? -> },
            { imgView: View, imgUrl: Any ->
                val loopImageView = imgView.findViewById<ImageView>(R.id.ivImage)
                val loopImageTransfrom = imgView.findViewById<ImageView>(R.id.ivImageTransfrom)
                val url = if (imgUrl is String) {
                    imgUrl
                } else if (imgUrl is LoopViewPagerLayout.BannerInfo) {
                    val bannerInfo = imgUrl
                    val imgBannerUrl = bannerInfo.url.toString()
                    val imgTransfromUrl = bannerInfo.title!!
                    //以"#"标记的值是图片资源id
                    if (imgTransfromUrl.contains("#")) {
                        // The text after "#" is parsed as an Int, so anything non-numeric there
                        // throws NumberFormatException.
                        loopImageTransfrom.setImageResource(imgTransfromUrl.replace("#", "").toInt())
                    }
                    imgBannerUrl
                } else {
                    ""
                }
                //以"#"标记的值是图片资源id
                if (url.contains("#")) {
                    loopImageView.setImageResource(url.replace("#", "").toInt())
                }
            }, bannerInfoList
        )
        // Sends "Slide_Picture" once for each setup, the first time the second banner is reached.
        var isTrackPicture = false
        val transform = context.resources.getStringArray(R.array.wuts_billing_in_splash_title)
        loopViewPagerLayout.setOnPageViewChangeListener { position: Int ->
            when (loopViewPagerLayout.currentItem % 4) {
                1 -> {
                    if (!isTrackPicture) {
                        isTrackPicture = true
                        DataAnalyticsUtil.sendEvent("Slide_Picture")
                    }
                    containView.findViewById<TextView>(id.tvContactTra).text = if (transform.size > 1) transform[1] else ""
                }

                2 -> {
                    containView.findViewById<TextView>(id.tvContactTra).text = if (transform.size > 2) transform[2] else ""
                }

                3 -> {
                    containView.findViewById<TextView>(id.tvContactTra).text = if (transform.size > 3) transform[3] else ""
                }

                else -> {
                    containView.findViewById<TextView>(id.tvContactTra).text = if (!transform.isEmpty()) transform[0] else ""
                }
            }
        }
        loopViewPagerLayout.setToTransformerStyle()
        loopViewPagerLayout.clearFocus()
        loopViewPagerLayout.setFocusable(false)
    }

    fun setData(skuDetails: ProductDetails) {
        contentView?.let { view ->
            val skuDetailBean = SkuDetailBean.jsonToSkuDetail(skuDetails.toString())
            // The coupon offer price is used only when the product has a subscription offer and
            // the stored coupon percent is at least 10. Otherwise the base price is shown.
            val pricingPhases = if (skuDetailBean?.hasSubscriptionOffer() == true && SaveUtils.hadReceiveCouponPercent() >= 10) {
                skuDetailBean.findSkuPrice(BillingHelper.getCouponOfferId(SaveUtils.hadReceiveCouponPercent()))
            } else {
                skuDetailBean?.skuPrice
            }

            pricingPhases?.let {
                // Play prices are in micros, so 9990000 becomes 9.99.
                val priceFloat =  NumberUtils.toFloat(it.priceAmountMicros / 1000000F)

                // Locale.US always gives "." as the decimal sign. With at most two fraction
                // digits, 1234.5 formats as "1,234.5".
                val irMonthlyPrice = NumberFormat.getInstance(Locale.US)
                KLog.d(TAG,"sku ${skuDetailBean.productId} averagePrice $priceFloat ")
                irMonthlyPrice.maximumFractionDigits = 2
                val priceFloatMonthly = irMonthlyPrice.format(priceFloat)

                // Currency.getInstance throws on an unknown ISO 4217 code, so the code must come
                // from the product details.
                val symbol = Currency.getInstance(it.priceCurrencyCode).symbol
                val price = "$symbol $priceFloatMonthly"

                //按次购买显示
                val countTitle = if (skuDetailBean.productId.contains("_number")) {
                    val countTimes = try {
                        val split = skuDetailBean.productId.split("_")
                        // Takes the text before the first "_" of the product id as the use count,
                        // e.g. "5_x_number" gives 5. A non-numeric or non-positive value falls
                        // back to 1.
                        split.takeIf { split.isNotEmpty() }?.let { StringUtils.toInt(it.first(), -1) }.takeIf { it?.let { it  > 0 } == true } ?: 1
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        1
                    }
                    "/$countTimes ${UIUtils.getString(R.string.sku_can_use_time)}"
                } else {
                    UIUtils.getString(R.string.billing_dialog_yearly_cancel_anytime)
                }
                //只加粗"·"之前的部分
                val descText = if (countTitle.contains("·")) {
                    countTitle.substring(0, countTitle.indexOf("·"))
                } else {
                    countTitle
                }

                val sb = SpannableStringBuilder("$price$countTitle")
                val sizeSpan = StyleSpan(Typeface.BOLD)//粗体

                // The span starts at 0 because the price is placed first in the builder. Its end
                // must match the "$price$countTitle" order used above.
                sb.setSpan(sizeSpan,
                    0,
                    price.length + descText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                view.findViewById<TextView>(id.tvYearlyPrice).text = sb
            }
        }
    }

    private fun makeUIStatusBar() {
        val window = window
        if (window != null) {
            // Full-screen layout with translucent, transparent bars lets the content draw behind
            // the status and navigation bars.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            window.decorView.systemUiVisibility = systemUiVisibility
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            val params = window.attributes
            window.navigationBarColor = Color.TRANSPARENT
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
            // layoutInDisplayCutoutMode exists only from API 28, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            params?.y = 0
            // The attributes must be set back on the window for the cutout mode and y offset to
            // take effect.
            window.attributes = params
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private val systemUiVisibility: Int
        get() = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)


    /**
     * The loop starts only after super.show(), once the content view is attached. Events are sent
     * on every show.
     */
    override fun show() {
        super.show()
        DataAnalyticsUtil.sendEvent("Open_Screen_Page")
        val percent: Int = SaveUtils.hadReceiveCouponPercent()
        KLog.d("LeaveUserCouponDialog percent=$percent")
        // Only 10, 20 and 30 percent have their own page event. Other values send only
        // "Open_Screen_Page".
        if (percent == 10) {
            DataAnalyticsUtil.sendEvent("Purchase_90_Page")
        } else if (percent == 20) {
            DataAnalyticsUtil.sendEvent("Purchase_80_Page")
        } else if (percent == 30) {
            DataAnalyticsUtil.sendEvent("Purchase_70_Page")
        }
        contentView?.let {
            val  loopViewPagerLayout  = it.findViewById<LoopViewPagerLayout>(id.loopViewPagerLayout)
            loopViewPagerLayout.startLoop()
        }
    }

    companion object {
        private const val TAG = "BillingInSplashDialog"
    }
}
