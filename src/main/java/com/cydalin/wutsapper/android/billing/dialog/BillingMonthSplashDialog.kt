/*
 * Shows a plan offer dialog with lifetime, quarterly and monthly options and turns taps on them
 * into purchases. Product details arrive through onProductDetailsLoaded and are cached in the two
 * details fields. They are bound to the layout at once, or later from onStart or onResume, where
 * skuLoaded lets the cache be replayed at most once. Outside Russia, prices come from billing
 * ProductDetails, purchases go to notifyResult, and bindSkuDetails keeps subscription offer tokens
 * in BillingMonthDialog's shared fields. In Russia, fixed ruble prices come from SaveUtils,
 * buttons open a web checkout, and onResume then asks the user whether they paid.
 */
package com.cydalin.wutsapper.android.billing.dialog

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.ProductDetails
import com.connection.R
import com.gyf.immersionbar.ImmersionBar
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.cydalin.userinfo.activity.LoginEnterMailActivity
import com.cydalin.wutsapper.billing.dialog.BillingMonthDialog
import com.cydalin.wutsapper.billing.event.EventManager
import databinding.DialogBillingMonthSplashBinding
import dialog.ConfirmDialogHelper
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import mt.cydalin.baselibrary.bean.billing.PricingPhases
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.utils.CountryHelper
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog

class BillingMonthSplashDialog : BaseBillingInSplashFragmentDialog<DialogBillingMonthSplashBinding>() {

    /**
     * Set once details are bound or replayed; onStart and onResume only replay the cached details
     * while it is false, so the two callbacks do not both bind.
     */
    private var skuLoaded = false
    /**
     * Holds the last non-lifetime product passed to onProductDetailsLoaded; any product id other
     * than "lifetime" lands here, and binding needs it to be non-null.
     */
    private var monthlyDetails: ProductDetails? = null
    private var lifetimeDetails: ProductDetails? = null
    /**
     * Raised when a Russian purchase opens the web checkout; onResume clears it and shows the
     * confirmation dialog when the user comes back.
     */
    private var russiaPurchasePending = false

    /**
     * Called from initView: black status and navigation bars, with the layout drawn full screen
     * under them.
     */
    private fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.black)
            .statusBarDarkFont(true)
            .fitsSystemWindows(false)
            .fullScreen(true)
            .navigationBarDarkIcon(false)
            .navigationBarColor(android.R.color.black)
            .init()
    }

    /**
     * Both stay null until bindSkuDetails finds a subscription offer and looks up the test month
     * and quarter plan ids.
     */
    private var monthlyPricing: PricingPhases? = null
    private var quarterlyPricing: PricingPhases? = null
    override fun getTitleView(): TextView? {
        return null
    }

    override fun getPriceView(): TextView? {
        return getBinding()?.priceView
    }

    /**
     * Converts micros to units (9_990_000 → 9.99), formats with US separators and at most two
     * decimals, and puts the amount after the currency symbol. The struck-through original is
     * price / 0.7, so the real price reads as a 30% discount.
     */
    private fun showTotalPrice(price: Long, code: String) {
        val floatAmount = NumberUtils.toFloat(price / 1000000f)
        val nf = NumberFormat.getInstance(Locale.US)
        nf.maximumFractionDigits = 2
        val priceText = nf.format(floatAmount)
        val currency = Currency.getInstance(code)
        val priceStr = "${currency.symbol} $priceText"
        val binding = getBinding()
        
        binding?.lifetimePrice?.text = priceStr
        val priceOriginal = nf.format(floatAmount / 0.7).toString()
        val priceOriginalStr = "${currency.symbol} $priceOriginal"
        // 9.99 / 0.7 ≈ 14.27 gives "<symbol> 14.27", which splits into "<symbol> 14" and "27" and
        // is shown as "<symbol> 14.99". A result with no dot, such as 7 / 0.7 = 10, is shown
        // unchanged, and so is one whose symbol also contains a dot.
        val splitPriceOriginalArray = priceOriginalStr.split(".")
        // 原价显示为 xx.99 的形式
        if (splitPriceOriginalArray.size == 2) {
            binding?.lifetimeOriginalPrice?.text =
                UIUtils.getString(R.string.price_total) + "${splitPriceOriginalArray[0]}.99"
        } else {
            binding?.lifetimeOriginalPrice?.text =
                UIUtils.getString(R.string.price_total) + priceOriginalStr
        }
        binding?.lifetimeOriginalPrice?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
    }

    /**
     * Switches the layout to the lifetime style (badge, icon, 16dp divider) before it knows
     * whether a price exists; resetPriceViews undoes this when lifetime is null or has no price.
     */
    private fun bindGooglePricing(lifetime: ProductDetails?) {
        if (lifetime != null) {
            val binding = getBinding()

            binding?.discountBadge?.visibility = View.VISIBLE
            binding?.discountIcon?.visibility = View.VISIBLE

            val dividerLp = binding?.divider?.layoutParams
            dividerLp?.height = UIUtils.dip2Px(16)
            binding?.divider?.layoutParams = dividerLp

            var totalShown = false

            val oneTime = lifetime.oneTimePurchaseOfferDetails
            if (oneTime != null) {
                showTotalPrice(oneTime.priceAmountMicros, oneTime.priceCurrencyCode)
                totalShown = true
            }

            // The first phase of the first subscription offer, if present, overwrites the one-time
            // price shown above.
            val offers = lifetime.subscriptionOfferDetails
            if (!offers.isNullOrEmpty()) {
                val offer = offers.firstOrNull()
                val phases = offer?.pricingPhases?.pricingPhaseList
                if (!phases.isNullOrEmpty()) {
                    val phase = phases.first()
                    showTotalPrice(phase.priceAmountMicros, phase.priceCurrencyCode)
                    totalShown = true
                }
            }

            if (!totalShown) {
                resetPriceViews()
            } else {
                // With a lifetime price shown, the quarterly option is hidden; resetPriceViews
                // makes it visible again.
                binding?.quarterlyOption?.visibility = View.GONE
            }
        } else {
            resetPriceViews()
        }
    }

    /**
     * The struck-through original is twice the real price, to match the fixed "50%" saving text:
     * 4.99 becomes 9.98. Unlike the other prices, it has no space between symbol and amount.
     */
    private fun bindMonthlyPrice(skuPrice: PricingPhases) {

        val floatAmount = NumberUtils.toFloat(skuPrice.priceAmountMicros / 1000000f)
        val nf = NumberFormat.getInstance(Locale.US)
        nf.maximumFractionDigits = 2
        val priceText = nf.format(floatAmount)
        val currency = Currency.getInstance(skuPrice.priceCurrencyCode)
        val priceStr = "${currency.symbol} $priceText"
        val binding = getBinding()
        
        binding?.monthlyPrice?.text = priceStr
        binding?.monthlySave?.text = requireContext().getString(R.string.price_sava).replace("xxx", "50%")
        val priceOriginal = nf.format(floatAmount * 2).toString()
        val priceOriginalStr = "${currency.symbol}$priceOriginal"
        binding?.monthlyOriginalPrice?.text = "${requireContext().getString(R.string.price_total)}$priceOriginalStr"
        binding?.monthlyOriginalPrice?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG

    }

    /**
     * Ruble prices come from SaveUtils, not from billing. Each value goes through toInt(), so any
     * fraction is dropped and ".00" is always appended. The per-month quarterly figure is the
     * quarter price divided by 3, so 900 gives "300.00 ₽". The monthly original is twice the
     * monthly price. resetPriceViews runs last, so the quarterly option ends up visible and
     * selected.
     */
    private fun bindRussiaPrices() {
        val binding = getBinding()
        binding?.quarterlyOption?.visibility = View.VISIBLE
        
        // 显示季度价格（按月折算价及总价）
        binding?.priceView?.text = "${(SaveUtils.getRussiaQuarterPrice() / 3).toInt()}.00 ₽"
        binding?.quarterlyTotal?.text = "${requireContext().getString(R.string.price_total)}${SaveUtils.getRussiaQuarterPrice().toInt()}.00 ₽"
        
        // 显示月度价格
        binding?.monthlyPrice?.text = "${SaveUtils.getRussiaMonthPrice().toInt()}.00 ₽"
        binding?.monthlyOriginalPrice?.text = "${requireContext().getString(R.string.price_total)}${SaveUtils.getRussiaMonthPrice().toInt() * 2}.00 ₽"
        binding?.monthlyOriginalPrice?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        
        // 显示折扣文案
        binding?.lifetimeSave?.text = requireContext().getString(R.string.price_sava).replace("xxx", "70%")
        binding?.monthlySave?.text = requireContext().getString(R.string.price_sava).replace("xxx", "50%")
        
        // 重置所有样式
        resetPriceViews()
    }

    override fun initData() {
    }

    override fun getDefaultTitleResId(): Int = 2131624092

    override fun isImmersiveEnabled(): Boolean = false

    /**
     * In Russia this marks a web purchase as pending, opens the checkout URL in a browser and logs
     * an analytics event; elsewhere it hands the product id "lifetime" to purchaseProduct.
     */
    fun buyLifetime() {
        if (CountryHelper.isRussiaCountry()) {
            russiaPurchasePending = true
            requireContext().startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://store.shop.example/index.php?submod=checkout&method=index&currency=RUB&language=ru_ru&sku_id=24171004&ver=v5&verify=YOUR_QUARTERLY_VERIFY_TOKEN")
                )
            )
            AppAnalyticsUtil.getInstance()
                .collectEvent("Russia_Purchase", "quarterly")
        } else {
            purchaseProduct("lifetime")
        }
    }

    /**
     * Outside Russia this uses the offer token that bindSkuDetails stored in
     * BillingMonthDialog.monthPlanSku, so it relies on the details having been bound first.
     */
    fun buyMonthly() {
        if (CountryHelper.isRussiaCountry()) {
            russiaPurchasePending = true
            requireContext().startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://store.shop.example/index.php?submod=checkout&method=index&currency=RUB&language=ru_ru&sku_id=24171003&ver=v5&verify=YOUR_MONTHLY_VERIFY_TOKEN")
                )
            )
            AppAnalyticsUtil.getInstance()
                .collectEvent("Russia_Purchase", "monthly")
        } else {
            purchase(BillingMonthDialog.monthPlanSku, "Monthly")
        }
    }

    /**
     * Same flow as buyMonthly, but with the quarter plan token from
     * BillingMonthDialog.quarterPlanSku.
     */
    fun buyQuarterly() {
        if (CountryHelper.isRussiaCountry()) {
            russiaPurchasePending = true
            requireContext().startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://store.shop.example/index.php?submod=checkout&method=index&currency=RUB&language=ru_ru&sku_id=24171004&ver=v5&verify=YOUR_QUARTERLY_VERIFY_TOKEN")
                )
            )
            AppAnalyticsUtil.getInstance()
                .collectEvent("Russia_Purchase", "quarterly")
        } else {
            purchase(BillingMonthDialog.quarterPlanSku, "Quarterly")
        }
    }

    /**
     * Restores the non-lifetime layout: the quarterly option is visible and selected along with
     * its labels and prices, the badge and icon are hidden, and the divider goes back to 8dp.
     * Called when no lifetime price can be shown and at the end of bindRussiaPrices.
     */
    private fun resetPriceViews() {
        val binding = getBinding()
        binding?.quarterlyOption?.visibility = View.VISIBLE
        binding?.discountBadge?.visibility = View.GONE
        binding?.discountIcon?.visibility = View.GONE
        // 恢复原尺寸
        val dividerParams = binding?.divider?.layoutParams
        dividerParams?.height = UIUtils.dip2Px(8)
        // Reassigning the params makes the view lay itself out again with the changed height.
        binding?.divider?.layoutParams = dividerParams
        binding?.quarterlyOption?.isSelected = true
        binding?.planTitle?.isSelected = true
        binding?.priceView?.isSelected = true
        binding?.quarterlyPrice?.isSelected = true
        binding?.quarterlyLabel?.isSelected = true
        binding?.monthlyLabel?.isSelected = true
        binding?.quarterlyTotal?.isSelected = true
        // 恢复背景为选中样式
        binding?.quarterlyOption?.setBackgroundResource(2131231256)
        binding?.footer?.setBackgroundResource(2131624102)
    }

    // 根据订阅方案绑定月度和季度价格
    fun bindSkuDetails(skuDetails: ProductDetails) {
        // Re-parses the details from their toString() text into SkuDetailBean; when there is no
        // subscription offer, only the lifetime saving text below is set.
        val skuDetailBean = SkuDetailBean.jsonToSkuDetail(skuDetails.toString())
        if (skuDetailBean?.hasSubscriptionOffer() == true) {
            // Plan ids come from EventManager; their offer tokens are written to
            // BillingMonthDialog's shared fields, which buyMonthly and buyQuarterly read later.
            val monthPlanSku = EventManager.getInstance(requireContext()).testMonthPlanId
            val quarterPlanSku = EventManager.getInstance(requireContext()).testQuarterPlanId

            BillingMonthDialog.monthPlanSku = skuDetailBean.findSkuByPlanIdToken(monthPlanSku)
            BillingMonthDialog.quarterPlanSku = skuDetailBean.findSkuByPlanIdToken(quarterPlanSku)

            monthlyPricing = skuDetailBean.findSkuByPlanIdPrice(monthPlanSku)
            quarterlyPricing = skuDetailBean.findSkuByPlanIdPrice(quarterPlanSku)

            monthlyPricing?.let { bindMonthlyPrice(it) }
            // Quarterly pricing feeds both the total line and the per-month figure in priceView.
            quarterlyPricing?.let { bindQuarterTotal(it) }
            quarterlyPricing?.let { bindMonthlyEquivalent(it) }
        }
        getBinding()?.lifetimeSave?.text = requireContext().getString(R.string.price_sava).replace("xxx", "70%")
    }

    /**
     * Shows the full quarter price after the price_total label, with the same formatting as the
     * monthly price.
     */
    fun bindQuarterTotal(skuPrice: PricingPhases) {
        val floatAmount = NumberUtils.toFloat(skuPrice.priceAmountMicros / 1000000f)
        val nf = NumberFormat.getInstance(Locale.US)
        nf.maximumFractionDigits = 2
        val priceText = nf.format(floatAmount)
        val currency = Currency.getInstance(skuPrice.priceCurrencyCode)
        val priceStr = "${currency.symbol} $priceText"
        getBinding()?.quarterlyTotal?.text = "${requireContext().getString(R.string.price_total)}${priceStr}"
    }

    fun bindMonthlyEquivalent(skuPriceLast: PricingPhases) {
        // Dividing micros by 3,000,000 converts to units and spreads the quarter over three months
        // in one step: 29_970_000 → 9.99.
        val floatAmount = NumberUtils.toFloat(skuPriceLast.priceAmountMicros / 3000000f)
        val nf = NumberFormat.getInstance(Locale.US)
        nf.maximumFractionDigits = 2
        val priceText = nf.format(floatAmount)
        val currency = Currency.getInstance(skuPriceLast.priceCurrencyCode)
        val priceStr = "${currency.symbol} $priceText"
        getBinding()?.priceView?.text = "$priceStr"
    }

    /**
     * Close calls notifyCancel before dismiss; each plan tap runs its buy method and then reports
     * the click to the analytics helper.
     */
    override fun initListener() {
        val binding = getBinding()
        binding?.closeButton?.setOnClickListener { view ->
            notifyCancel()
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        binding?.lifetimeOption?.setOnClickListener { view ->
            buyLifetime()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        binding?.quarterlyOption?.setOnClickListener { view ->
            buyQuarterly()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        binding?.monthlyOption?.setOnClickListener { view ->
            buyMonthly()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

    }

    /**
     * Marks the lifetime and monthly views selected when the view is created, so their
     * selected-state styling shows from the start; the quarterly views are marked in
     * resetPriceViews.
     */
    override fun initView() {
        initImmersionBar()
        val binding = getBinding()
        binding?.lifetimeOption?.isSelected = true
        binding?.lifetimeTitle?.isSelected = true
        binding?.lifetimePrice?.isSelected = true
        binding?.monthlyTitle?.isSelected = true
        binding?.lifetimeCaption?.isSelected = true
        binding?.monthlyCaption?.isSelected = true
        binding?.lifetimeOriginalPrice?.isSelected = true
    }

    override fun inflateBinding(layoutInflater: LayoutInflater): DialogBillingMonthSplashBinding {
        return DialogBillingMonthSplashBinding.inflate(layoutInflater)
    }

    /**
     * Replays cached details that arrived but were never bound, setting skuLoaded first. It then
     * handles the return from a Russian web checkout.
     */
    override fun onResume() {
        super.onResume()
        if (!skuLoaded && (monthlyDetails != null || lifetimeDetails != null)) {
            skuLoaded = true
            val list = arrayListOf<ProductDetails>()
            monthlyDetails?.let { list.add(it) }
            lifetimeDetails?.let { list.add(it) }
            onProductDetailsLoaded(list)
        }
        
        // 检查俄罗斯支付状态
        if (russiaPurchasePending && CountryHelper.isRussiaCountry()) {
            russiaPurchasePending = false
            // Declared before the call so both click handlers can dismiss it; the handlers only
            // run after the assignment.
            var dialog: Dialog? = null
            dialog = ConfirmDialogHelper.showConfirmDialog(
                requireActivity(), null,
                requireContext().getString(R.string.web_completed_tips),
                requireContext().getString(R.string.not_yet),
                requireContext().getString(R.string.yes_purchased),
                View.OnClickListener { view ->
                    // "Not yet"
                    AppAnalyticsUtil.getInstance()
                        .collectEvent("Purchase_Confirm", "No")
                    // "Not yet" closes only the confirm dialog and leaves the offer open.
                    dialog?.dismiss()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                },
                View.OnClickListener { view ->
                    // "Yes, I purchased"
                    startActivity(Intent(context, LoginEnterMailActivity::class.java))
                    dialog?.dismiss()
                    AppAnalyticsUtil.getInstance()
                        .collectEvent("Purchase_Confirm", "Yes")
                    // "Yes" opens the email login screen and closes both the confirm dialog and
                    // this one.
                    dismiss()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                }, true
            )
        }
    }

    /**
     * Same replay as onResume; whichever of the two runs first with cached details does the
     * binding.
     */
    override fun onStart() {
        super.onStart()
        if (!skuLoaded && (monthlyDetails != null || lifetimeDetails != null)) {
            skuLoaded = true
            val list = arrayListOf<ProductDetails>()
            monthlyDetails?.let { list.add(it) }
            lifetimeDetails?.let { list.add(it) }
            onProductDetailsLoaded(list)
        }
    }

    /**
     * Sorts the incoming products by id. It then binds only when the content view exists and a
     * non-lifetime product is cached; otherwise the details wait for onStart or onResume. Any
     * exception is caught and printed, so a failure leaves the dialog open with whatever was
     * already bound.
     */
    override fun onProductDetailsLoaded(skuDetails: List<ProductDetails>) {
        try {
            for (details in skuDetails) {
                when (details.productId) {
                    "lifetime" -> lifetimeDetails = details
                    else -> monthlyDetails = details
                }
            }
            if (contentView != null && monthlyDetails != null) {
                skuLoaded = true
                // Russia uses the stored ruble prices and ignores the billing prices.
                if (CountryHelper.isRussiaCountry()) {
                    bindRussiaPrices()
                } else {
                    bindSkuDetails(monthlyDetails!!)
                    bindGooglePricing(lifetimeDetails)
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Subscription purchases pass the offer token and a period label to notifyResult;
     * purchaseProduct passes the product id as both values.
     */
    private fun purchase(offerToken: String, period: String) = notifyResult(offerToken, period)

    private fun purchaseProduct(productId: String) = notifyResult(productId, productId)

    /**
     * After showing, sends an open-page event and logs the stored coupon percent.
     */
    override fun showDialog(manager: FragmentManager) {
        super.showDialog(manager)
        DataAnalyticsUtil.sendEvent("Open_Screen_Page")
        KLog.d("LeaveUserCouponDialog percent=" + SaveUtils.hadReceiveCouponPercent())
    }
}
