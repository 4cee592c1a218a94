/*
 * Builds a bottom-sheet purchase dialog with four product rows (wa, wb, wawb and an add-only row)
 * and fills each row's price from Play Billing ProductDetails, looked up by SKU ids that
 * AppKeyAndIdConfig supplies. dialogCreate must run before showPrice, because it creates mDialog
 * and viewRoot and wires the listeners that everything later relies on. Those listeners let the
 * user pick one row at a time, repaint the row backgrounds, and turn the checked row into the SKU
 * id passed to onBuy. showPrice then picks one of three layouts from showAddView and isHadBuyWa,
 * calls the per-row fill methods that match, and checks a row automatically when it is the only
 * one left visible. When SaveUtils holds a coupon percent of at least 10, the rows show the coupon
 * offer price next to a struck-through pre-coupon price, and formatTime runs a countdown that
 * reschedules itself.
 */
package com.cydalin.wutsapper.billing

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.billingclient.api.ProductDetails

import java.text.NumberFormat
import java.util.Currency
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.bean.billing.PricingPhases
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.FirebaseAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.AdjustTextView
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper

/**
 * Subclass of BillingBaseDialog that supplies the layout, dialog construction, price filling and
 * row backgrounds, and uses the base's viewRoot, mDialog, addPriceIntroPopupWindows and
 * onDialogButtonClickListener.
 */
class BillingCouponDialog(context: Context) : BillingBaseDialog(context) {

    /**
     * Holds -1 until showPrice copies the stored coupon percent into it. The showBuy*View methods
     * treat any value of 0 or less as "no coupon" and fall back to their own default percent.
     */
    var couponPercent = -1

    override fun getLayoutId(): Int {
        return R.layout.wutsapper_dialog_layout_billing_coupon
    }

    /**
     * Fills the wawb row. The row is hidden when no SKU id is configured or skuDetailMap has no
     * product for that id. When the product exists, the row's checkbox is tagged with the SKU id,
     * and the buy button returns that tag.
     */
    private fun showBuyWaAndWbView(skuDetailMap: HashMap<String, ProductDetails>) {
        // An empty configured id hides the row before the map is consulted, so an empty key is
        // never looked up.
        if (TextUtils.isEmpty(AppKeyAndIdConfig.getInstance().getSKU_WA_AND_WB_GOLD_YEARLY())) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.GONE
            return
        }
        val productDetails = skuDetailMap[AppKeyAndIdConfig.getInstance().getSKU_WA_AND_WB_GOLD_YEARLY()]
        if (productDetails == null) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.GONE
            return
        } else {
            val wawb = viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb)
            // This tag is the only source of the SKU id for the wawb row in the buy button, so it
            // must be set before the user can tap buy.
            wawb.tag = AppKeyAndIdConfig.getInstance().getSKU_WA_AND_WB_GOLD_YEARLY()

            // Fallback for the struck-through "original" price in the no-coupon branch. For
            // example, with couponPercent -1 the percent becomes 50, so percent2 is 0.5 and the
            // label reads "50% off".
            var percent = couponPercent
            if (percent <= 0) {
                percent = 50
            }
            val percent2 = percent / 100f

            val skuDetailBean = SkuDetailBean.jsonToSkuDetail(productDetails.toString())
            // With a coupon of 10 or more and a product that has subscription offers, the price
            // shown is the phase returned for the coupon offer id from
            // BillingHelper.getCouponOfferId. Otherwise it is the bean's default skuPrice. A null
            // result leaves the row's texts unset.
            val skuPrice: PricingPhases? =
                if (skuDetailBean != null && skuDetailBean.hasSubscriptionOffer()) {
                    if (SaveUtils.hadReceiveCouponPercent() >= 10) {
                        skuDetailBean.findSkuPrice(BillingHelper.getCouponOfferId(SaveUtils.hadReceiveCouponPercent()))
                    } else {
                        skuDetailBean.skuPrice
                    }
                } else {
                    skuDetailBean?.skuPrice
                }

            if (null != skuPrice) {
                // Converts micros to currency units, for example 9990000 micros gives 9.99.
                val priceInt = NumberUtils.toFloat(skuPrice.priceAmountMicros.div(1000000F))
                val numberFormat = NumberFormat.getInstance(Locale.US)
                KLog.i("Event_Manager", "averagePrice ${skuPrice.priceAmountMicros} $priceInt ")
                numberFormat.maximumFractionDigits = 2
                val priceStr = numberFormat.format(priceInt)
                // Currency.getInstance throws on an unknown code. The exception reaches the try in
                // showPrice, which calls showErrorView.
                val currency = Currency.getInstance(skuPrice.priceCurrencyCode)
                val priceNum = currency.symbol + " " + priceStr
                viewRoot.findViewById<TextView>(R.id.tv_price_wawb).text = priceNum
                // Coupon branch: the countdown from formatTime takes over tvPercentWaWb, so this
                // branch does not write the percent label.
                if (SaveUtils.hadReceiveCouponPercent() >= 10) {
                    // Compares the default phase price with the coupon phase price. When they are
                    // equal (a difference under 1 micro), the saving is instead derived from the
                    // coupon percent. For example, a price of 8.00 with a 20% coupon gives 8 / 0.8
                    // - 8 = about 2.
                    val disCountDifference =
                        (skuDetailBean.skuPrice.priceAmountMicros - skuPrice.priceAmountMicros)
                    val disCountValue = if (disCountDifference < 1L) {
                        priceInt / (1 - SaveUtils.hadReceiveCouponPercent() / 100f) - priceInt
                    } else {
                        disCountDifference / 1000000F
                    }
                    val disCountPrice =
                        currency.symbol + " " + numberFormat.format(disCountValue)
                    KLog.d("success: percent--$percent2--priceNum--$priceNum--originPrice--$disCountPrice")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb2).text =
                        context.getString(R.string.coupon_discount_count_title) + disCountPrice
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb2).visibility =
                        View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).visibility =
                        View.GONE
                    viewRoot.findViewById<TextView>(R.id.tv_price_wawb_discount).visibility =
                        View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.tv_price_wawb_discount).paint.isAntiAlias =
                        true  //抗锯齿
                    viewRoot.findViewById<TextView>(R.id.tv_price_wawb_discount).paint.flags =
                        Paint.STRIKE_THRU_TEXT_FLAG   //中划线
                    // Struck-through pre-coupon price, rebuilt from the coupon percent rather than
                    // read from the default phase. For example, 8.00 with a 20% coupon shows about
                    // "10".
                    viewRoot.findViewById<TextView>(R.id.tv_price_wawb_discount).text =
                        currency.symbol + " " + numberFormat.format(priceInt / (1 - SaveUtils.hadReceiveCouponPercent() / 100f))
                } else {
                    viewRoot.findViewById<TextView>(R.id.tv_price_wawb_discount).visibility =
                        View.GONE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).visibility =
                        View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb2).visibility =
                        View.GONE
                    // Divides by the fraction rather than multiplying. For example, 9.99 with
                    // percent 50 gives 19.98, which then passes through
                    // BillingHelper.formatPriceTo99 before display.
                    val priceOriginStr = priceInt / percent2
                    val originPrice = currency.symbol + " " + numberFormat.format(priceOriginStr)
                    KLog.e("success: percent--$percent2--priceNum--$priceNum--originPrice--$originPrice")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).paint.isAntiAlias =
                        true  //抗锯齿
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).paint.flags =
                        Paint.STRIKE_THRU_TEXT_FLAG   //中划线
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).text =
                        BillingHelper.formatPriceTo99(originPrice)
                    // Shows the complement of percent, so 50 yields "50% off" and 65 yields "35%
                    // off".
                    viewRoot.findViewById<TextView>(R.id.tvPercentWaWb).text =
                        (100 - percent).toString() + "% " + UIUtils.getString(R.string.off)
                }
            }
        }
    }

    /**
     * Fills the wa row the same way as the wawb row. It also sends a content-view event and sets a
     * usage label derived from the configured SKU id. The pricePercent argument is not read here.
     */
    @SuppressLint("SetTextI18n")
    private fun showBuyWaView(pricePercent: List<PricePercent>, skuDetailMap: HashMap<String, ProductDetails>) {
        val productDetails = skuDetailMap[AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()]
        if (productDetails == null) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility = View.GONE
            return
        } else {
            val skuDetailBean = SkuDetailBean.jsonToSkuDetail(productDetails.toString())
            val skuPrice: PricingPhases? =
                if (skuDetailBean != null && skuDetailBean.hasSubscriptionOffer()) {
                    if (SaveUtils.hadReceiveCouponPercent() >= 10) {
                        skuDetailBean.findSkuPrice(BillingHelper.getCouponOfferId(SaveUtils.hadReceiveCouponPercent()))
                    } else {
                        skuDetailBean.skuPrice
                    }
                } else {
                    skuDetailBean?.skuPrice
                }

            if (null != skuPrice) {
                // Logs the event on GlobalScope, off the main thread. The price is sent in
                // currency units as a double (micros / 1,000,000) under the fb_ keys that
                // AppFlyerEventHelper receives.
                GlobalScope.launch {
                    val bundle = Bundle()
                    val currencyCode = skuPrice.priceCurrencyCode
                    val priceValue = skuPrice.priceAmountMicros.div(1000000.0)
                    bundle.putString("fb_currency", currencyCode)
                    bundle.putString("fb_content_type", "product")
                    bundle.putString("fb_content_id", productDetails.productId)
                    val logMobilePaymentPriceValue = NumberUtils.toDouble(priceValue)
                    AppFlyerEventHelper.getLogger().logEvent("fb_mobile_content_view", logMobilePaymentPriceValue, bundle)
                }
                //时长
                val skuWa = AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()
                // For SKU ids containing "_number", the count comes from the text after the last
                // "-". For example, "gold_number-3" yields "3 " plus sku_can_use_time. A missing,
                // unparsable or non-positive tail yields 1 with the singular string.
                if (skuWa.contains("_number")) {
                    var id = 1
                    try {
                        val skuArray = AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().split("-")
                        id = if (skuArray.isNotEmpty()) {
                            val tmpId = StringUtils.toInt(skuArray.last(), -1)
                            if (tmpId > 0) tmpId else 1
                        } else {
                            1
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    viewRoot.findViewById<TextView>(R.id.tvWaConsumeTag).text =
                        if (id == 1) "$id " + UIUtils.getString(R.string.sku_can_use_time_single) else "$id " + UIUtils.getString(
                            R.string.sku_can_use_time
                        )
                } else {
                    viewRoot.findViewById<TextView>(R.id.tvWaConsumeTag).text = UIUtils.getString(R.string.yearly)
                }

                // Default percent for this row is 65. With no coupon, 9.99 therefore shows a
                // struck price of 9.99 / 0.65, about 15.37, and a "35% off" label.
                var percent = couponPercent
                if (percent <= 0) {
                    percent = 65
                }
                val percent2 = percent / 100f

                val priceInt = NumberUtils.toFloat(skuPrice.priceAmountMicros.div(1000000F))
                val numberFormat = NumberFormat.getInstance(Locale.US)
                KLog.i("Event_Manager", "averagePrice ${skuPrice.priceAmountMicros} $priceInt ")
                numberFormat.maximumFractionDigits = 2
                val priceStr = numberFormat.format(priceInt)
                val currency = Currency.getInstance(skuPrice.priceCurrencyCode)
                val priceNum = currency.symbol + " " + priceStr
                viewRoot.findViewById<TextView>(R.id.tv_price_wa).text = priceNum
                // Same coupon branch as the wawb row, writing to the _wa view ids. tvPercentWa is
                // left for the formatTime countdown.
                if (SaveUtils.hadReceiveCouponPercent() >= 10) {
                    val disCountDifference =
                        (skuDetailBean.skuPrice.priceAmountMicros - skuPrice.priceAmountMicros)
                    val disCountValue = if (disCountDifference < 1L) {
                        priceInt / (1 - SaveUtils.hadReceiveCouponPercent() / 100f) - priceInt
                    } else {
                        disCountDifference / 1000000F
                    }
                    val disCountPrice =
                        currency.symbol + " " + numberFormat.format(disCountValue)
                    KLog.d("success: percent--$percent2--priceNum--$priceNum--originPrice--$disCountPrice")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa2).text =
                        context.getString(R.string.coupon_discount_count_title) + disCountPrice
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa2).visibility =
                        View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).visibility =
                        View.GONE
                    viewRoot.findViewById<TextView>(R.id.tv_price_wa_discount).visibility =
                        View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.tv_price_wa_discount).paint.isAntiAlias =
                        true  //抗锯齿
                    viewRoot.findViewById<TextView>(R.id.tv_price_wa_discount).paint.flags =
                        Paint.STRIKE_THRU_TEXT_FLAG   //中划线
                    viewRoot.findViewById<TextView>(R.id.tv_price_wa_discount).text =
                        currency.symbol + " " + numberFormat.format(priceInt / (1 - SaveUtils.hadReceiveCouponPercent() / 100f))
                } else {
                    viewRoot.findViewById<TextView>(R.id.tv_price_wa_discount).visibility =
                        View.GONE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa2).visibility =
                        View.GONE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).visibility =
                        View.VISIBLE
                    // Price divided by the fraction gives the struck "original" price before
                    // BillingHelper.formatPriceTo99 is applied.
                    val priceOriginStr = priceInt / percent2
                    val originPrice = currency.symbol + " " + numberFormat.format(priceOriginStr)
                    KLog.d("success: percent--$percent2--priceNum--$priceNum--originPrice--$originPrice")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).paint.isAntiAlias =
                        true  //抗锯齿
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).paint.flags =
                        Paint.STRIKE_THRU_TEXT_FLAG   //中划线
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).text =
                        BillingHelper.formatPriceTo99(originPrice)
                    viewRoot.findViewById<TextView>(R.id.tvPercentWa).text =
                        (100 - percent).toString() + "% " + UIUtils.getString(R.string.off)
                }
            }
        }
    }

    /**
     * 展示是否只购买Add项
     */
    private fun showBuyAddOnlyView(skuDetailMap: HashMap<String, ProductDetails>, isAddWb: Boolean) {
        // isAddWb picks which add SKU to price: the wb add SKU when true, the wa add SKU when
        // false. showPrice passes isHadBuyWa here, so a user who had bought wa is offered the wb
        // add-on.
        val productDetails = skuDetailMap[if (isAddWb) AppKeyAndIdConfig.getInstance().getSKU_BUY_ADD_WB_GOLD_YEARLY() else AppKeyAndIdConfig.getInstance().getSKU_BUY_ADD_WA_GOLD_YEARLY()]
        if (productDetails == null) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.GONE
            return
        } else {
            // Even with the product present, the row is hidden when canNotShowAddView reports
            // missing configuration.
            if (canNotShowAddView(skuDetailMap)) {
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.GONE
                return
            }
            //价格 & 产品id
            val skuDetailBean = SkuDetailBean.jsonToSkuDetail(productDetails.toString())
            if (skuDetailBean != null) {
                val skuPrice = skuDetailBean.skuPrice
                if (skuPrice != null) {
                    var priceStr = skuPrice.formattedPrice

                    //1 填充价格
                    priceStr = priceStr ?: "$19.99"
                    // Shown price is rebuilt from micros. The formattedPrice fallback above only
                    // feeds the debug log.
                    val priceInt = NumberUtils.toFloat(skuPrice.priceAmountMicros.div(1000000.0f))
                    val priceStrNum = NumberFormat.getInstance(Locale.US)
                    KLog.i("Event_Manager", "averagePrice ${skuPrice.priceAmountMicros} $priceInt ")
                    priceStrNum.maximumFractionDigits = 2
                    val priceNum = priceStrNum.format(priceInt)
                    val currency = Currency.getInstance(skuPrice.priceCurrencyCode)
                    //计算原价
                    val skuWa = viewRoot.findViewById<TextView>(R.id.tvPriceAddOnlyWaWb)
                    val priceStr2 = currency.symbol + " " + priceNum
                    skuWa.text = priceStr2
                    // This tag is how the buy button and the help popup tell add-only mode apart
                    // from normal mode. Its "wa_add_wb" or "wb_add_wa" prefix is checked there.
                    viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck)
                        .tag = if (isAddWb) AppKeyAndIdConfig.getInstance().getSKU_BUY_ADD_WB_GOLD_YEARLY() else AppKeyAndIdConfig.getInstance().getSKU_BUY_ADD_WA_GOLD_YEARLY()
                    viewRoot.findViewById<TextView>(R.id.tvAddOnlyCheck).text = viewRoot.context.getString(
                        if (isAddWb) R.string.whatsapp_business else R.string.whatsapp
                    )
                    // Runs after showPrice has set tvBillDialogIntro1, so in add mode this text
                    // replaces the one set there.
                    viewRoot.findViewById<AdjustTextView>(R.id.tvBillDialogIntro1).text = UIUtils.getString(R.string.bill_dialog_user_right1, isAddWb)
                    if (isAddWb) {
                        //购买wa再购买wb
                        //计算差价
                        val resultJson = skuDetailMap[AppKeyAndIdConfig.getInstance().getSKU_WA_AND_WB_GOLD_YEARLY()]
                        val skuDetail = SkuDetailBean.jsonToSkuDetail(resultJson?.toString())
                        if (skuDetail != null) {
                            val skuPriceSub = skuDetail.skuPrice
                            if (skuPriceSub != null) {
                                // With isAddWb, the struck price is the full wawb product's
                                // default price, shown against the add-on price.
                                val priceUnit = NumberUtils.toFloat(skuPriceSub.priceAmountMicros.div(1000000F))
                                val priceNumUnit = priceStrNum.format(priceUnit)
                                val currency = Currency.getInstance(skuPriceSub.priceCurrencyCode)
                                val price2 = currency.symbol + " " + priceNumUnit
                                viewRoot.findViewById<TextView>(R.id.tvOriginPriceAddOnlyWaWb).text =
                                    BillingHelper.formatPriceTo99(price2)
                                KLog.d("success: priceStr--$priceStr--price2--$price2")
                            }
                        }
                    } else {
                        //购买wb再购买wa
                        val priceOrigin = currency.symbol + " " + priceStrNum.format(priceInt * 2)
                        // Without isAddWb, the struck price is twice the add-on price. For
                        // example, 4.99 shows 9.98 before BillingHelper.formatPriceTo99.
                        viewRoot.findViewById<TextView>(R.id.tvOriginPriceAddOnlyWaWb).text =
                            BillingHelper.formatPriceTo99(priceOrigin)
                    }
                    // The strike-through is applied in both branches, even when the wawb lookup
                    // above found nothing and the text was never set.
                    viewRoot.findViewById<TextView>(R.id.tvOriginPriceAddOnlyWaWb).paint.isAntiAlias = true  //抗锯齿
                    viewRoot.findViewById<TextView>(R.id.tvOriginPriceAddOnlyWaWb).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG   //中划线
                }
            }
        }
    }

    /**
     * Fills the wb row with the same pricing and coupon logic as the wa and wawb rows, writing to
     * the _wb view ids.
     */
    @SuppressLint("SetTextI18n")
    private fun showBuyWbView(skuDetailMap: HashMap<String, ProductDetails>) {
        val productDetails = skuDetailMap[AppKeyAndIdConfig.getInstance().getSKU_WB_GOLD_YEARLY()]
        if (productDetails == null) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility = View.GONE
            return
        } else {
            // Default percent for this row is 75. For example, 9.99 shows a struck price of 13.32
            // and a "25% off" label.
            var percent = couponPercent
            if (percent <= 0) {
                percent = 75
            }
            val percent2 = percent / 100f

            val skuDetailBean = SkuDetailBean.jsonToSkuDetail(productDetails.toString())
            val skuPrice: PricingPhases? =
                if (skuDetailBean != null && skuDetailBean.hasSubscriptionOffer()) {
                    if (SaveUtils.hadReceiveCouponPercent() >= 10) {
                        skuDetailBean.findSkuPrice(BillingHelper.getCouponOfferId(SaveUtils.hadReceiveCouponPercent()))
                    } else {
                        skuDetailBean.skuPrice
                    }
                } else {
                    skuDetailBean?.skuPrice
                }

            if (null != skuPrice) {
                val priceInt = NumberUtils.toFloat(skuPrice.priceAmountMicros.div(1000000F))
                val numberFormat = NumberFormat.getInstance(Locale.US)
                KLog.i("Event_Manager", "averagePrice ${skuPrice.priceAmountMicros} $priceInt ")
                numberFormat.maximumFractionDigits = 2
                val priceStr = numberFormat.format(priceInt)
                val currency = Currency.getInstance(skuPrice.priceCurrencyCode)
                val priceNum = currency.symbol + " " + priceStr
                viewRoot.findViewById<TextView>(R.id.tv_price_wb).text = priceNum
                // Coupon branch: tvPercentWb is left for the countdown, and the saving and
                // pre-coupon price are computed as in the wawb row.
                if (SaveUtils.hadReceiveCouponPercent() >= 10) {
                    val disCountDifference =
                        (skuDetailBean.skuPrice.priceAmountMicros - skuPrice.priceAmountMicros)
                    val disCountValue = if (disCountDifference < 1L) {
                        priceInt / (1 - SaveUtils.hadReceiveCouponPercent() / 100f) - priceInt
                    } else {
                        disCountDifference / 1000000F
                    }
                    val disCountPrice =
                        currency.symbol + " " + numberFormat.format(disCountValue)
                    KLog.d("success: percent--$percent2--priceNum--$priceNum--originPrice--$disCountPrice")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb2).text =
                        context.getString(R.string.coupon_discount_count_title) + disCountPrice
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb2).visibility =
                        View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).visibility =
                        View.GONE
                    viewRoot.findViewById<TextView>(R.id.tv_price_wb_discount).visibility =
                        View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.tv_price_wb_discount).paint.isAntiAlias =
                        true  //抗锯齿
                    viewRoot.findViewById<TextView>(R.id.tv_price_wb_discount).paint.flags =
                        Paint.STRIKE_THRU_TEXT_FLAG   //中划线
                    viewRoot.findViewById<TextView>(R.id.tv_price_wb_discount).text =
                        currency.symbol + " " + numberFormat.format(priceInt / (1 - SaveUtils.hadReceiveCouponPercent() / 100f))
                } else {
                    viewRoot.findViewById<TextView>(R.id.tv_price_wb_discount).visibility =
                        View.GONE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).visibility =
                        View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb2).visibility =
                        View.GONE
                    val priceOriginStr = priceInt / percent2
                    val originPrice = currency.symbol + " " + numberFormat.format(priceOriginStr)
                    KLog.e("success: percent--$percent2--priceNum--$priceNum--originPrice--$originPrice")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).paint.isAntiAlias =
                        true  //抗锯齿
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).paint.flags =
                        Paint.STRIKE_THRU_TEXT_FLAG   //中划线
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).text =
                        BillingHelper.formatPriceTo99(originPrice)
                    viewRoot.findViewById<TextView>(R.id.tvPercentWb).text =
                        (100 - percent).toString() + "% " + UIUtils.getString(R.string.off)
                }
            }
        }
    }

    /**
     * Builds the dialog once. It must run before showPrice, which uses viewRoot and relies on the
     * checkbox listeners registered here to repaint backgrounds whenever it sets isChecked.
     */
    override fun dialogCreate() {
        addPriceIntroPopupWindows = AddPriceIntroPopupWindows()
        //填充布局
        mDialog = Dialog(context, R.style.WutsapperBottomDialog)
        viewRoot = LayoutInflater.from(context).inflate(getLayoutId(), null)
        mDialog.setContentView(viewRoot)
        mDialog.setCanceledOnTouchOutside(true)

        // btn_free is hidden, but its listener is still registered, so onFree fires only if
        // something makes the button visible again.
        viewRoot.findViewById<Button>(R.id.btn_free).visibility = View.GONE
        KLog.d("Billing", "showBillingDailog--isBillingAvaliable is true")
        viewRoot.findViewById<Button>(R.id.btn_free).setOnClickListener {
            onDialogButtonClickListener?.onFree()
            mDialog.dismiss()
        }
        viewRoot.findViewById<TextView>(R.id.btnLogin).setOnClickListener {
            onDialogButtonClickListener?.onLogin()
            mDialog.dismiss()
        }
        // Turns the checked row into a SKU id, reports the click, then hands the id to onBuy and
        // closes the dialog.
        viewRoot.findViewById<Button>(R.id.btn_buy).setOnClickListener {
            //FireBase事件上报
            FirebaseAnalyticsUtil.sendEventOnly("click_purchase")
            val wawb = viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb)
            val wa = viewRoot.findViewById<CheckBox>(R.id.cbCheckWa)
            val wb = viewRoot.findViewById<CheckBox>(R.id.cbCheckWb)
            val skuAddOnly = viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck)
            // Priority order is wawb, wa, wb, add-only. The wawb and add-only ids come from the
            // tags set in the fill methods, while wa and wb are read from config.
            val chooseSku = when {
                wawb.isChecked -> {
                    wawb.tag as String
                }
                wa.isChecked -> {
                    AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()
                }
                wb.isChecked -> {
                    AppKeyAndIdConfig.getInstance().getSKU_WB_GOLD_YEARLY()
                }
                skuAddOnly.isChecked -> {
                    skuAddOnly.tag as String
                }
                else -> {
                    ""
                }
            }
            // With no row checked, the dialog stays open and shows a toast. onBuy is not called.
            if (TextUtils.isEmpty(chooseSku)) {
                ToastUtil.getInstance().show(context.getString(R.string.billing_sku_choose_empty))
                return@setOnClickListener
            } else {
                //上报从用户中心进行的点击
                if (isFromUserCenter()) {
                    BillingDataUploadUtil.dialogBuyFromUserCenterUpload(chooseSku)
                } else {
                    // An empty add-only tag means the normal layout. Otherwise the add-only row
                    // was filled, and the report depends on whether the chosen id starts with the
                    // add prefix for the current mode.
                    if (skuAddOnly.tag == null || TextUtils.isEmpty(skuAddOnly.tag.toString())) {
                        //点击的是正常模式的弹窗
                        if (SaveUtils.isTransBusiness()) {
                            BillingDataUploadUtil.dialogBuyFromWbUpload(chooseSku.contains("wa_wb"))
                        } else {
                            BillingDataUploadUtil.dialogBuyFromWaUpload(chooseSku.contains("wa_wb"))
                        }
                    } else {
                        //点击的是补差价模式的弹窗
                        if (SaveUtils.isTransBusiness()) {
                            BillingDataUploadUtil.dialogAddFromWbUpload(chooseSku.startsWith("wb_add_wa"))
                        } else {
                            BillingDataUploadUtil.dialogAddFromWaUpload(chooseSku.startsWith("wa_add_wb"))
                        }
                    }
                }
            }
            // onBuy runs before dismiss, so the listener sees the dialog still open.
            onDialogButtonClickListener?.onBuy(chooseSku)
            mDialog.dismiss()
        }
        // Tapping the translucent background counts as cancel, separate from Dialog's
        // outside-touch cancel.
        viewRoot.findViewById<View>(R.id.viewTransBg).setOnClickListener {
            onDialogButtonClickListener?.onCancel()
            mDialog.dismiss()
        }

        //点击下限切换展示项
        viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Checking any box clears the other three. The listeners those clears trigger see
                // this box already checked, so they do not re-check themselves.
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = false
            } else {
                // When unchecking would leave no box checked, this box re-checks itself, which
                // keeps one row selected after user interaction.
                if (!viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked
                ) {
                    viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = true
                }
            }
            // Runs on every change, including the ones set from code, so backgrounds follow the
            // checkbox state.
            changeItemBackground()
        }
        viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = false
            } else {
                if (!viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked
                ) {
                    viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = true
                }
            }
            changeItemBackground()
        }
        viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = false
            } else {
                if (!viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked
                ) {
                    viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = true
                }
            }
            changeItemBackground()
        }
        viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = false
            } else {
                if (!viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked
                ) {
                    viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked = true
                }
            }
            changeItemBackground()
        }

        // Tapping anywhere on a row checks its box, which triggers the exclusive-selection
        // listeners above.
        viewRoot.findViewById<RelativeLayout>(R.id.viewWa).setOnClickListener {
            viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = true
        }
        viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).setOnClickListener {
            viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = true
        }
        viewRoot.findViewById<RelativeLayout>(R.id.viewWb).setOnClickListener {
            viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = true
        }
        viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).setOnClickListener {
            viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked = true
        }
        // Help text follows the add-only tag when it is set ("wb_" prefix selects the business
        // text). With no tag, it follows SaveUtils.isTransBusiness.
        viewRoot.findViewById<ImageButton>(R.id.imbAddOnlyTagWaWbHelp).setOnClickListener {
            if (viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).tag == null || TextUtils.isEmpty(viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).tag.toString())) {
                addPriceIntroPopupWindows.showPopupWindow(it, if (SaveUtils.isTransBusiness()) R.string.whatsapp_business_add_price_info else R.string.whatsapp_add_price_info)
            } else {
                addPriceIntroPopupWindows.showPopupWindow(
                    it,
                    if (viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).tag.toString().startsWith("wb_")) R.string.whatsapp_business_add_price_info else R.string.whatsapp_add_price_info
                )
            }

        }

        //显示登录
        viewRoot.findViewById<TextView>(R.id.btnLogin).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        // Pins the window to the bottom at full size with no y offset, so the translucent
        // background covers the screen.
        val window: Window? = mDialog.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val params: WindowManager.LayoutParams? = window?.attributes
        params?.y = 0
        window?.attributes = params
        // Initial login-link visibility. showPrice later recomputes it from showUserLoginBtn.
        viewRoot.findViewById<TextView>(R.id.btnLogin).visibility =
            if (AppKeyAndIdConfig.getInstance().isHasWsid) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Lays out the rows for one of three modes, fills prices, and auto-selects a lone row. All of
     * this sits inside a try whose failure shows the error view. The coupon countdown then starts
     * outside that try.
     */
    override fun showPrice(
        pricePercent: List<PricePercent>,
        skuDetailMap: HashMap<String, ProductDetails>,
        showUserLoginBtn: Boolean,
        showAddView: Boolean,
        isHadBuyWa: Boolean
    ) {
        try {
            KLog.d("LeaveUserCouponDialog percent=${SaveUtils.hadReceiveCouponPercent()}")
            // Sends a page-view event only for coupon values 10, 20 and 30. Other values send
            // nothing.
            when (SaveUtils.hadReceiveCouponPercent()) {
                10 -> DataAnalyticsUtil.sendEvent("Purchase_90_Page")
                20 -> DataAnalyticsUtil.sendEvent("Purchase_80_Page")
                30 -> DataAnalyticsUtil.sendEvent("Purchase_70_Page")
                else -> {
                    //nothing
                }
            }
            // Must be set before the showBuy*View calls below, which read it to pick the displayed
            // percent.
            couponPercent = SaveUtils.hadReceiveCouponPercent()

            val isTrans = SaveUtils.isTransBusiness()
            var isWaAndWbPriceShow = false
            var isWaPriceShow = false
            var isWbPriceShow = false
            var isShowAddView = false

            // Normal mode: the wawb row always shows. From the user center, both wa and wb show
            // with wa pre-checked. Otherwise isTransBusiness shows wb alone and checks it, and the
            // wa row shows otherwise.
            if (!showAddView) {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = isFromUserCenter() || !isTrans
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = if (isFromUserCenter()) false else isTrans
                viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility = if (isFromUserCenter()) View.VISIBLE else if (isTrans) View.GONE else View.VISIBLE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.GONE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility = if (isFromUserCenter()) View.VISIBLE else if (isTrans) View.VISIBLE else View.GONE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.VISIBLE
                isWaPriceShow = isFromUserCenter() || !isTrans
                isWbPriceShow = if (isFromUserCenter()) true else isTrans
                isWaAndWbPriceShow = true
            } else if (showAddView && isHadBuyWa) {
                //购买的是wb
                isShowAddView = true
                // Add mode: the add-only row is pre-checked when canNotShowAddView is false.
                // Otherwise the single product row's box is checked instead.
                viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = !canNotShowAddView(skuDetailMap)
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = canNotShowAddView(skuDetailMap)
                viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility = View.GONE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.VISIBLE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility = View.VISIBLE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.GONE
                viewRoot.findViewById<TextView>(R.id.btnLogin).visibility = View.VISIBLE //展示abc项的购按钮下的用户登录提示
            } else if (showAddView && !isHadBuyWa) {
                //购买的是wa
                isShowAddView = true
                viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = !canNotShowAddView(skuDetailMap)
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = canNotShowAddView(skuDetailMap)
                viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility = View.VISIBLE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.VISIBLE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility = View.GONE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.GONE
            }

            //从用户中心进入
            if (isFromUserCenter() && !isShowAddView) {
                viewRoot.findViewById<LinearLayout>(R.id.viewIntro).visibility = View.GONE
            } else {
                viewRoot.findViewById<LinearLayout>(R.id.viewIntro).visibility = View.VISIBLE
            }
            // viewBtnMargin is the inverse of viewIntro, hidden whenever the intro shows.
            if (viewRoot.findViewById<LinearLayout>(R.id.viewIntro).visibility == View.VISIBLE) {
                viewRoot.findViewById<View>(R.id.viewBtnMargin).visibility = View.GONE
            } else {
                viewRoot.findViewById<View>(R.id.viewBtnMargin).visibility = View.VISIBLE
            }

            //显示登录
            if (AppKeyAndIdConfig.getInstance().isHasWsid) {
                // With a wsid, the login link shows only when showUserLoginBtn is false, and this
                // overrides the visibility set in add mode above.
                viewRoot.findViewById<TextView>(R.id.btnLogin).visibility = if (!showUserLoginBtn) View.VISIBLE else View.INVISIBLE
            } else {
                viewRoot.findViewById<TextView>(R.id.btnLogin).visibility = View.INVISIBLE
            }

            viewRoot.findViewById<AdjustTextView>(R.id.tvBillDialogIntro1).text = if (isFromUserCenter() && !isHadBuyWa) {
                context.getString(R.string.bill_dialog_user_right1)
            } else {
                UIUtils.getString(R.string.bill_dialog_user_right1)
            }
            // Fill methods run after visibility is set because each one can still hide its own row
            // when its product or price is missing.
            if (isWaPriceShow) {
                showBuyWaView(pricePercent, skuDetailMap)
            }
            if (isWbPriceShow) {
                showBuyWbView(skuDetailMap)
            }
            if (isWaAndWbPriceShow) {
                showBuyWaAndWbView(skuDetailMap)
            }
            if (isShowAddView) {
                showBuyAddOnlyView(skuDetailMap, isHadBuyWa)
            }

            // In add mode, the wa and wb rows are hidden after filling, so only the add-only row
            // can remain.
            if (isShowAddView) {
                //补差项只展示补差项
                viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility = View.GONE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility = View.GONE
            }

            //当且仅当只有一个price展示的时候，设置check=true
            var num = 0
            // Counts visible rows so that, when exactly one remains, its box is checked even if
            // the mode setup above checked a different one.
            if (viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility == View.VISIBLE) {
                num++
            }
            if (viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility == View.VISIBLE) {
                num++
            }
            if (viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility == View.VISIBLE) {
                num++
            }
            if (viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility == View.VISIBLE) {
                num++
            }
            if (num == 1 && viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility == View.VISIBLE) {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = true
            }
            if (num == 1 && viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility == View.VISIBLE) {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = true
            }
            if (num == 1 && viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility == View.VISIBLE) {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked = true
            }
            if (num == 1 && viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility == View.VISIBLE) {
                viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = true
            }

        } catch (e: Exception) {
            // Any exception in layout or pricing, such as an unknown currency code, ends here. The
            // countdown below still runs.
            e.printStackTrace()
            showErrorView()
        }

        // Countdown in seconds from the stored coupon time. For example, stored 1000 s ago gives
        // 7200 - 1000 = 6200, and formatTime starts at 6199. An elapsed time of 7200 s or more
        // resets the stored time to now and starts at 7199.
        if (SaveUtils.hadReceiveCouponPercent() >= 10) {
            val countDownTime = 7200.minus((System.currentTimeMillis().minus(SaveUtils.getBuyDialogLeaveCouponTime())).div(1000))
            if (countDownTime <= 0) {
                SaveUtils.saveBuyDialogLeaveCouponTime(System.currentTimeMillis())
                formatTime(7199)
            } else {
                formatTime(countDownTime - 1)
            }
        }
    }

    /**
     * Returns true only when at least one of the three configured SKU ids is empty and
     * skuDetailMap lacks a product for either add SKU. With all three ids set, it returns false
     * whatever the map holds.
     */
    private fun canNotShowAddView(skuDetailMap: HashMap<String, ProductDetails>): Boolean {
        if (TextUtils.isEmpty(AppKeyAndIdConfig.getInstance().getSKU_BUY_ADD_WB_GOLD_YEARLY())
            || TextUtils.isEmpty(AppKeyAndIdConfig.getInstance().getSKU_BUY_ADD_WA_GOLD_YEARLY())
            || TextUtils.isEmpty(AppKeyAndIdConfig.getInstance().getSKU_WA_AND_WB_GOLD_YEARLY())
        ) {
            if (skuDetailMap[AppKeyAndIdConfig.getInstance().getSKU_BUY_ADD_WB_GOLD_YEARLY()] == null || skuDetailMap[AppKeyAndIdConfig.getInstance().getSKU_BUY_ADD_WA_GOLD_YEARLY()] == null) {
                return true
            }
        }
        return false
    }

    /**
     * Shows timeOut seconds as HH:MM:SS on the three percent labels, then schedules itself one
     * second later with timeOut - 1. Each tick launches a new GlobalScope coroutine, and the chain
     * stops once isShowing() is false.
     */
    fun formatTime(timeOut: Long) {
        GlobalScope.launch {
            //更新UI
            withContext(Dispatchers.Main) {
                if (isActive && isShowing()) {
                    // Splits seconds into parts. For example, 6199 gives 1 hour, (6199 - 3600) /
                    // 60 = 43 minutes and 2599 - 2580 = 19 seconds, shown as "01:43:19 Left".
                    val cdHour = timeOut.div(60).div(60).toInt()
                    val cdMinut = timeOut.minus(cdHour.times(60).times(60)).div(60)
                    val cdSecond = timeOut
                        .minus(cdHour.times(60).times(60))
                        .minus(cdMinut.times(60))

                    val hourFormat = if (cdHour < 10) "0$cdHour" else cdHour.toString()
                    val minuteFormat = if (cdMinut < 10) "0$cdMinut" else cdMinut.toString()
                    val secondFormat = if (cdSecond < 10) "0$cdSecond" else cdSecond.toString()
                    viewRoot.findViewById<TextView>(R.id.tvPercentWa).text = "$hourFormat:$minuteFormat:$secondFormat Left"
                    viewRoot.findViewById<TextView>(R.id.tvPercentWb).text = "$hourFormat:$minuteFormat:$secondFormat Left"
                    viewRoot.findViewById<TextView>(R.id.tvPercentWaWb).text = "$hourFormat:$minuteFormat:$secondFormat Left"
                }
            }
            // Checked again after returning from Main, so a dialog dismissed during the UI update
            // stops the chain.
            if (isActive && isShowing()) {
                //倒计时1秒
                delay(1000)
                // On reaching 0, the stored start time is reset to now and the countdown restarts
                // from 7199 instead of ending.
                if (timeOut <= 0) {
                    SaveUtils.saveBuyDialogLeaveCouponTime(System.currentTimeMillis())
                    formatTime(7199)
                } else {
                    formatTime(timeOut - 1)
                }
            }
        }
    }

    /**
     * Each row gets the selected background exactly when its own checkbox is checked. The checkbox
     * listeners call this after every change.
     */
    override fun changeItemBackground() {
        viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).setBackgroundResource(if (viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked) R.mipmap.wuts_bg_buy_item_dialog_new_selected else R.mipmap.wuts_bg_buy_item_dialog_new)
        viewRoot.findViewById<RelativeLayout>(R.id.viewWa).setBackgroundResource(if (viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked) R.mipmap.wuts_bg_buy_item_dialog_new_selected else R.mipmap.wuts_bg_buy_item_dialog_new)
        viewRoot.findViewById<RelativeLayout>(R.id.viewWb).setBackgroundResource(if (viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked) R.mipmap.wuts_bg_buy_item_dialog_new_selected else R.mipmap.wuts_bg_buy_item_dialog_new)
        viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).setBackgroundResource(if (viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked) R.mipmap.wuts_bg_buy_item_dialog_new_selected else R.mipmap.wuts_bg_buy_item_dialog_new)
    }

}
