/*
 * Shows a full-screen billing sheet that offers monthly, quarterly and lifetime plans, fills in
 * their prices and forwards the user's choice to the shared callback. dialogCreate builds the
 * window, wires the click and scroll listeners and schedules a height check. onPricesLoaded is the
 * entry point for price data: it either prints stored local-currency prices or binds Play Billing
 * ProductDetails, which sets the offer tokens and the productDetails that startPurchase later
 * uses. A purchase either calls callback.onBuy with a product id and offer token, or opens an
 * external checkout in the browser and sets isPurchaseStarted so the user is later asked whether
 * it finished.
 */
package com.cydalin.wutsapper.billing.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.ProductDetails
import com.cydalin.wutsapper.billing.AddPriceIntroPopupWindows
import com.cydalin.wutsapper.billing.DiscountUtil
import com.cydalin.wutsapper.billing.PricePercent
import com.cydalin.wutsapper.billing.R
import com.cydalin.wutsapper.billing.event.EventManager
import databinding.DialogBillingMonthBinding
import dialog.ConfirmDialogHelper
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import mt.cydalin.baselibrary.bean.billing.PricingPhases
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.CountryHelper
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

class BillingMonthDialog constructor(context: Context) : BillingBaseDialog(context) {

    companion object {
        /**
         * Shared by every instance. bindSkuDetails resets both to empty before the lookup, so a
         * product without subscription offers leaves them empty and startPurchase then passes an
         * empty token.
         */
        var monthPlanSku =""
        var quarterPlanSku = ""
        private var defaultSku = ""
    }

    private lateinit var viewRoot: DialogBillingMonthBinding
    /**
     * The first entry of the loaded product map; startPurchase does nothing while this is null.
     */
    private var productDetails:ProductDetails?=null
    private var monthlyPricing: PricingPhases? = null
    private var quarterlyPricing: PricingPhases? = null
    /**
     * Header fade distance in pixels, set to 84dp in dialogCreate.
     */
    private var canScrollHeight=0
    /**
     * Set only by the browser checkout paths and cleared by the confirm handler, so the completion
     * prompt appears once per started checkout.
     */
    var isPurchaseStarted = false
    private var couponPercent = -1

    override fun dialogCreate() {
        addPopup(AddPriceIntroPopupWindows())
        val theme = R.style.WutsapperBottomDialog
        // The lambda below captures this dialog, and the layout is set on it further down.
        var tmpDialog = Dialog(context, theme)
        dialogFragment = BillingFragmentDialog({ tmpDialog }, {
            // Ask whether the web checkout opened for Russian users has been completed
            if (isPurchaseStarted && CountryHelper.isRussiaCountry()) {
                isPurchaseStarted = false
                // Declared before assignment so both button lambdas can dismiss the same dialog.
                var mWebTipsDialog: Dialog? = null
                mWebTipsDialog = ConfirmDialogHelper.showConfirm(
                    dialogFragment.activity,
                    null, context.getString(R.string.web_completed_tips),
                    context.getString(R.string.not_yet),
                    context.getString(R.string.yes_purchased),
                    { v:View ->
                        AppAnalyticsUtil.getInstance().collectEvent("Purchase_Confirm", "No")
                        mWebTipsDialog?.dismiss()
                    }, { v -> if (callback != null) callback?.onUnsupportedLogin();mWebTipsDialog?.dismiss();
                        AppAnalyticsUtil.getInstance().collectEvent("Purchase_Confirm", "Yes")
                        dismissDialog()
                    }, true)
            }
        })
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, theme)
        viewRoot = DialogBillingMonthBinding.inflate(LayoutInflater.from(context))
        tmpDialog.setContentView(viewRoot.root)
        KLog.d("Billing", "showBillingDailog--isBillingAvaliable is true")
        viewRoot.loginText.setOnClickListener(View.OnClickListener {v->
            callback?.onLogin()
            dialogFragment.dismiss()
        })
        viewRoot.quarterlyItem?.setOnClickListener { v -> purchaseQuarterly() }
        viewRoot.monthlyItem?.setOnClickListener { v -> purchaseMonthly() }
        viewRoot.lifetimeItem?.setOnClickListener { v -> purchaseLifetime()}
        viewRoot.outsideArea.setOnClickListener { v ->
            callback?.onCancel()
            dialogFragment.dismiss()
        }
        viewRoot.closeButton.setOnClickListener { v ->
            callback?.onCancel()
            dismissDialog()
        }
        viewRoot.loginText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG)
        // dialogFragment.dialog may not exist yet, so every window step is null-safe and is
        // skipped when it is null.
        val dialog = dialogFragment.dialog
        val window = dialog?.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
        val lp = window?.attributes
        val y = 0
        lp?.y = y
        window?.attributes = lp
        // Back press and outside touches are disabled, so the close button, the outside area view,
        // the login text and a confirmed purchase are the paths that close the sheet.
        dialogFragment.setCancelable(false)
        dialogFragment.getDialog()?.setCanceledOnTouchOutside(false)
        // INVISIBLE rather than GONE keeps the login text's space in the layout.
        viewRoot.loginText.visibility=if (!AppKeyAndIdConfig.getInstance().isHasWsid) View.INVISIBLE else View.VISIBLE
        try {
            // Posted to the view queue so heights are measured after layout; a failure only logs.
            scheduleSheetAdjust()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        canScrollHeight= UIUtils.dip2Px(84)
        viewRoot.scrollContainer.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            KLog.i("scrollY:${scrollY} canScrollHeight:${canScrollHeight}")
            if(canScrollHeight>0){
                // Fades the header linearly: with 84dp equal to 252px, scrollY 126 gives scale 0.5
                // and alpha 0.5. Updates stop once scrollY passes canScrollHeight.
                val scale=scrollY*1.0/canScrollHeight
                if(scale<=1){
                    viewRoot.fadeHeader?.alpha=(1-scale.toFloat())
                }
            }
        }
    }

    override fun onPricesLoaded(pricePercent: List<PricePercent?>, skuDetailMap: HashMap<String, ProductDetails>, hasSkuDetail: Boolean, canPremium: Boolean, monthSelected: Boolean, couponPercent: Int) {
        // Any exception while binding, such as an empty product map, falls back to showFallback.
        try {
            if (CountryHelper.isRussiaCountry()){
                showRussiaPrices()
            }else{
                bindSkuDetails(skuDetailMap)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            showFallback()
        }
        try {
            // Price text can change the sheet's height, so the height check runs again after
            // binding.
            scheduleSheetAdjust()
        } catch (e: Throwable) {
            e.printStackTrace()
        }


    }

    private fun bindSkuDetails(skuDetailMap: HashMap<String, ProductDetails>) {
        val skuDetails = skuDetailMap.values
        // elementAt(0) throws on an empty map. HashMap gives no order guarantee, so with several
        // products which one is first is not fixed.
        productDetails = skuDetails.elementAt(0)

        var couponPercent = SaveUtils.hadReceiveCouponPercent()
        KLog.d("LeaveUserCouponDialog percent=$couponPercent")
        // The stored coupon percent is passed to DiscountUtil and kept in the couponPercent field.
        DiscountUtil.collectPercent(couponPercent)
        this.couponPercent = SaveUtils.hadReceiveCouponPercent()

        // The subscription plans are read from a parsed bean built from the product's string form,
        // not from the ProductDetails API.
        val skuDetailBean = SkuDetailBean.jsonToSkuDetail(productDetails.toString())

        monthPlanSku = ""
        quarterPlanSku = ""
        if (skuDetailBean?.hasSubscriptionOffer() == true) {
            // Plan ids come from EventManager. Each id is resolved to an offer token for
            // purchasing and to a pricing phase for display.
            val monthPlan = EventManager.getInstance(viewRoot.getRoot().getContext()).testMonthPlanId
            val quarterlyPlan = EventManager.getInstance(viewRoot.getRoot().getContext()).testQuarterPlanId
            monthPlanSku = skuDetailBean.findSkuByPlanIdToken(monthPlan)
            quarterPlanSku = skuDetailBean.findSkuByPlanIdToken(quarterlyPlan)
            monthlyPricing = skuDetailBean.findSkuByPlanIdPrice(monthPlan)
            quarterlyPricing = skuDetailBean.findSkuByPlanIdPrice(quarterlyPlan)
            monthlyPricing?.let { showMonthlyPrice(it) }
            // One quarterly phase feeds both the total line and the per-month line.
            quarterlyPricing?.let {
                showQuarterlyTotal(it)
                showMonthlyEquivalent(it)
            }
        }
        viewRoot.monthlyItem?.isSelected = false
        viewRoot.quarterlySaveText?.text = context.getString(R.string.price_sava).replace("xxx", "70%")
        // The lifetime product is looked up by the literal key "lifetime", independently of the
        // product chosen above.
        bindLifetimePrice(skuDetailMap["lifetime"])

    }



    /**
     * When a lifetime product exists, it becomes the selected card with a 16dp spacer; otherwise,
     * or when no price can be read, showDefaultStyle selects the quarterly card.
     */
    private fun bindLifetimePrice(skuDetails: ProductDetails?){
        if (skuDetails != null) {
            var layoutParams = viewRoot.itemSpacer?.getLayoutParams()
            layoutParams?.height = UIUtils.dip2Px(16)
            viewRoot.itemSpacer?.setLayoutParams(layoutParams)
            viewRoot.quarterlyItem?.isSelected = false
            viewRoot.lifetimeItem?.isSelected = true
            viewRoot.lifetimeTitle?.isSelected = true
            viewRoot.lifetimePrice?.isSelected = true
            viewRoot.lifetimePeriod?.isSelected = true
            viewRoot.lifetimeDesc?.isSelected = true
            viewRoot.lifetimeUnit?.isSelected = true
            viewRoot.lifetimeOriginalPrice?.isSelected=true
            viewRoot.quarterlyItem?.setBackgroundResource(R.drawable.new_month_billing_item)
            viewRoot.skuItemBackground?.setBackgroundDrawable(null)
            var showValue=false
            var oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails()
            if (oneTimePurchaseOfferDetails != null) {
                var priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros()
                var priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode()
                showLifetimePrice(priceAmountMicros, priceCurrencyCode)
                showValue = true
            }
            // Runs after the one-time offer, so if both exist the first phase of the first
            // subscription offer overwrites the displayed price.
            var subscriptionOfferDetails = skuDetails.getSubscriptionOfferDetails()
            if (subscriptionOfferDetails != null && subscriptionOfferDetails?.isNotEmpty()==true) {
                subscriptionOfferDetails?.first().let { it->
                    if(it!=null){
                        if(it.pricingPhases.pricingPhaseList.isNotEmpty()){
                            var pricingPhases = it.pricingPhases.pricingPhaseList.first()
                            var priceAmountMicros = pricingPhases.priceAmountMicros
                            var priceCurrencyCode = pricingPhases.priceCurrencyCode
                            showLifetimePrice(priceAmountMicros, priceCurrencyCode)
                            showValue = true
                        }
                    }
                }
            }
            if(showValue==false){
                showDefaultStyle()
            }else{
                // In the personal center, the quarterly card is hidden once a lifetime price is
                // shown.
                if(isPersonalCenter()){
                    viewRoot.quarterlyItem?.setVisibility(View.GONE)
                }
            }
        } else {
            showDefaultStyle()
        }
    }

    private fun showLifetimePrice(priceAmountMicros:Long,priceCurrencyCode:String){
        // Play Billing amounts are in micros, where 1,000,000 equals one currency unit.
        var price = NumberUtils.toFloat(priceAmountMicros / 1000000f)
        // Locale.US fixes "." as the decimal separator and "," for grouping, which the split below
        // relies on.
        var numberFormat = NumberFormat.getInstance(Locale.US)
        numberFormat.maximumFractionDigits = 2
        var result = numberFormat.format(price)
        // Currency.symbol is resolved for the device's default locale.
        var currency = Currency.getInstance(priceCurrencyCode)
        result = currency.symbol + " " + result
        viewRoot.lifetimePrice?.text=result
        //显示折扣
        //计算优惠后原件
        var showPriceBeforeDiscount=price/0.7
        var showSalePrice=numberFormat.format(showPriceBeforeDiscount)
        var showTotalSalePrice = currency.symbol + " " + showSalePrice
        viewRoot.lifetimeOriginalPrice?.setPaintFlags( Paint.STRIKE_THRU_TEXT_FLAG)
        // When the formatted value has a decimal part, everything after the dot is replaced by 99.
        // For example, 29.99 stays 29.99 and 14.3 becomes 14.99, while a whole value such as 10 is
        // shown unchanged.
        val priceArray=showTotalSalePrice.split(".")
        if(priceArray.size==2){
            viewRoot.lifetimeOriginalPrice.text = UIUtils.getString(R.string.price_total)+priceArray.get(0)+".99"
        }else{
            viewRoot.lifetimeOriginalPrice.text = UIUtils.getString(R.string.price_total)+showTotalSalePrice
        }
    }

    /**
     * Restores the quarterly-selected look with an 8dp spacer and hides the lifetime hints. It is
     * used when there is no lifetime price and on the stored-price path.
     */
    private fun showDefaultStyle(){
        viewRoot.quarterlyItem?.setVisibility(View.VISIBLE)
        var layoutParams = viewRoot.itemSpacer?.getLayoutParams()
        layoutParams?.height = UIUtils.dip2Px(8)
        viewRoot.itemSpacer?.setLayoutParams(layoutParams)
        viewRoot.lifetimeHintView?.visibility = View.GONE
        viewRoot.lifetimeHintIcon?.setVisibility(View.GONE)
        viewRoot.quarterlyItem?.isSelected=true
        viewRoot.quarterlyItem?.isSelected = true
        viewRoot.quarterlyTitle?.isSelected = true
        viewRoot.quarterlyMonthlyPrice?.isSelected = true
        viewRoot.quarterlyPeriod?.isSelected = true
        viewRoot.quarterlyDesc?.isSelected = true
        viewRoot.quarterlyUnit?.isSelected = true
        viewRoot.quarterlyTotalPrice?.isSelected = true
        viewRoot.quarterlyItem?.setBackgroundResource(R.drawable.new_big_buy_bg)
        viewRoot.skuItemBackground?.setBackgroundResource(R.mipmap.new_wuts_bg_billing_dialog_sku_item_bg)
    }

    private fun scheduleSheetAdjust() {
        // Posting waits until outsideArea has been laid out, so its height is real rather than 0.
        viewRoot.outsideArea?.post {
            adjustSheetHeight()
        }
    }

    // Limits the scroll area when too little space is left above the sheet
    private fun adjustSheetHeight() {
        val minHeight = UIUtils.dip2Px(24)
        if ((viewRoot.outsideArea?.height ?: 0) < minHeight) {
            // The cast assumes the scroll container sits in a RelativeLayout. A ClassCastException
            // here is caught by the callers' try blocks.
            val layoutParams2 = viewRoot.scrollContainer?.getLayoutParams() as RelativeLayout.LayoutParams
            // When less than 24dp is left above the sheet, the scroll area is capped at screen
            // height minus 24dp. For example, at density 3 on a 2000px screen, the cap is 1928px.
            layoutParams2.height = UIUtils.screenHeight - UIUtils.dip2Px(24)
            viewRoot.scrollContainer?.setLayoutParams(layoutParams2)
        } else {
            val layoutParams2 = viewRoot.scrollContainer?.getLayoutParams() as RelativeLayout.LayoutParams
            layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT
            viewRoot.scrollContainer?.setLayoutParams(layoutParams2)
        }
    }

    private fun showMonthlyPrice(skuPricePrice2: PricingPhases?) {
        if (skuPricePrice2 != null) {
            val price = NumberUtils.toFloat(skuPricePrice2.priceAmountMicros / 1000000f)
            val numberFormat = NumberFormat.getInstance(Locale.US)
            numberFormat.maximumFractionDigits = 2
            var result = numberFormat.format(price)
            val currency = Currency.getInstance(skuPricePrice2.priceCurrencyCode)
            result = currency.symbol + " " + result

            viewRoot.monthlyPrice?.text=result
            viewRoot.monthlySaveText?.let{
                val discountStr = viewRoot.contentLayout?.context?.getString(R.string.price_sava)
                it.text = discountStr?.replace("xxx","50%")
            }
            //原件显示优惠前的价格
            viewRoot.monthlyOriginalPrice?.text=currency.getSymbol()+numberFormat.format(price*2)
            viewRoot.monthlyOriginalPrice?.setPaintFlags( Paint.STRIKE_THRU_TEXT_FLAG)
        }
    }

    fun purchaseLifetime() {
        // On this path the checkout opens in an external app via ACTION_VIEW, and
        // isPurchaseStarted is set so the completion prompt appears later.
        if (CountryHelper.isRussiaCountry()) {
                isPurchaseStarted = true
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.vendor.example/index.php?submod=checkout&method=index&currency=RUB&language=ru_ru&sku_id=24171004&ver=v5&verify=QUARTERLY_VERIFY_TOKEN"))
                context.startActivity(intent)
            AppAnalyticsUtil.getInstance().collectEvent("Russia_Purchase","quarterly")
        } else {
                // Passes the literal product id "lifetime" with an empty offer token.
                callback?.onBuy("lifetime","","quarterly")
        }
    }

    fun purchaseMonthly() {
        try {
            if (CountryHelper.isRussiaCountry()) {
                isPurchaseStarted = true
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.vendor.example/index.php?submod=checkout&method=index&currency=RUB&language=ru_ru&sku_id=24171003&ver=v5&verify=MONTHLY_VERIFY_TOKEN"))
                // startActivity throws if no app can handle the link; the catch below only logs
                // it.
                context.startActivity(intent)
                AppAnalyticsUtil.getInstance().collectEvent("Russia_Purchase","monthly")
            } else {
                startPurchase(false)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun purchaseQuarterly() {
        try {
            if (CountryHelper.isRussiaCountry()) {
                isPurchaseStarted = true
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.vendor.example/index.php?submod=checkout&method=index&currency=RUB&language=ru_ru&sku_id=24171004&ver=v5&verify=QUARTERLY_VERIFY_TOKEN"))
                context.startActivity(intent)
                AppAnalyticsUtil.getInstance().collectEvent("Russia_Purchase","quarterly")
            } else {
                startPurchase(true)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun startPurchase(isQuarterly: Boolean) {
        if (isQuarterly) {
            // The event name is chosen by SaveUtils.isTransBusinessBoolean. An extra event is sent
            // when opened from the personal center.
            SparrowAnalytics.getInstance().collectEvent(if(!SaveUtils.isTransBusinessBoolean()) "wa_Purchase" else "wb_Purchase","Quarterly")
            if(isPersonalCenter()){
                SparrowAnalytics.getInstance().collectEvent("Personal_Center_Purchase","Quarterly")
            }
            productDetails?.let {
                // Sends the first loaded product's id with the quarterly offer token resolved in
                // bindSkuDetails.
                callback?.onBuy(it.productId, quarterPlanSku,"Quarterly")
            }
        } else {
            SparrowAnalytics.getInstance().collectEvent(if(!SaveUtils.isTransBusinessBoolean()) "wa_Purchase" else "wb_Purchase","monthly")
            if(isPersonalCenter()){
                SparrowAnalytics.getInstance().collectEvent("Personal_Center_Purchase","monthly")
            }
            productDetails?.let {
                // Same as the quarterly branch, but uses the monthly offer token.
                callback?.onBuy(it.productId, monthPlanSku,"Monthly")
            }
        }



    }

    fun showQuarterlyTotal(skuPriceLast: PricingPhases) {

        val priceAmountMicros = skuPriceLast.priceAmountMicros
        // For example, 29,990,000 micros becomes 29.99 and is shown after the price_total label.
        val price = NumberUtils.toFloat(priceAmountMicros / 1000000f)
        val numberFormat = NumberFormat.getInstance(Locale.US)
        numberFormat.maximumFractionDigits = 2
        var result = numberFormat.format(price)
        val currency = Currency.getInstance(skuPriceLast.priceCurrencyCode)
        result = currency.symbol + " " + result

        viewRoot.quarterlyTotalPrice?.text = context.getString(R.string.price_total)+result
    }

    fun showMonthlyEquivalent(skuPriceLast: PricingPhases) {



        val priceAmountMicros = skuPriceLast.priceAmountMicros
        // Dividing by 3,000,000 turns the quarterly micros into a per-month amount. For example,
        // 29,990,000 gives 9.9966…, which rounds to two digits and prints as 10.
        val price = NumberUtils.toFloat(priceAmountMicros / 3000000f)
        val numberFormat = NumberFormat.getInstance(Locale.US)
        numberFormat.maximumFractionDigits = 2
        var result = numberFormat.format(price)
        val currency = Currency.getInstance(skuPriceLast.priceCurrencyCode)
        result = currency.symbol + " " + result

        viewRoot.quarterlyMonthlyPrice?.text = result
    }

    private fun showRussiaPrices() {
        viewRoot.quarterlyItem?.setVisibility(View.VISIBLE)
        // The stored quarterly price divided by 3 is truncated by toInt. For example, 899 shows
        // 299.00 ₽.
        viewRoot.quarterlyMonthlyPrice?.text= (SaveUtils.getRussiaQuarterPrice() / 3).toInt().toString() + ".00 ₽"
        viewRoot.quarterlyTotalPrice?.text=context.getString(R.string.price_total)+(SaveUtils.getRussiaQuarterPrice()).toInt().toString() + ".00 ₽"
        viewRoot.monthlyPrice?.text=SaveUtils.getRussiaMonthPrice().toInt().toString() + ".00 ₽"
        // The crossed-out monthly price is double the stored monthly price, truncated to an
        // integer first.
        viewRoot.monthlyOriginalPrice?.text= context.getString(R.string.price_total)+(SaveUtils.getRussiaMonthPrice().toInt() * 2).toString() + ".00 ₽"
        viewRoot.monthlyOriginalPrice?.setPaintFlags( Paint.STRIKE_THRU_TEXT_FLAG)

        viewRoot.quarterlyItem?.isSelected=true
        viewRoot.monthlyItem?.isSelected = false
        viewRoot.quarterlySaveText?.text = context.getString(R.string.price_sava).replace("xxx", "70%")
        viewRoot.monthlySaveText?.text=context.getString(R.string.price_sava).replace("xxx","50%")

        // Called last so the quarterly card ends selected with the default styling.
        showDefaultStyle()

    }

}
