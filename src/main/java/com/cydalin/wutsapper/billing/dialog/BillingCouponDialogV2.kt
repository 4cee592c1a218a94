/*
 * Shows a bottom-sheet coupon offer for one subscription product, with a discount badge, a looping
 * countdown and buy and close buttons. updateSkuDetails must run before show: it stores the
 * recommended plan, keeps the first product from the map and reads the month and quarter offer
 * tokens. show opens nothing unless both tokens are set. Once shown, a background coroutine pushes
 * formatted time parts to the registered callbacks on the main thread, and dismiss stops it.
 * Buying logs analytics events and passes the product id and the chosen plan's token to the dialog
 * callback.
 */
package com.cydalin.wutsapper.billing.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.ProductDetails
import com.cydalin.wutsapper.billing.AddPriceIntroPopupWindows
import com.cydalin.wutsapper.billing.PricePercent
import com.cydalin.wutsapper.billing.R
import databinding.CouponDialogBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.bean.billing.PricingPhases
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

class BillingCouponDialogV2(context: Context) : BillingBaseDialog(context) {

    companion object {}

    private lateinit var binding: CouponDialogBinding
    private var productDetails: ProductDetails? = null
    /**
     * Countdown coroutine; startPayDowntimeJob reuses it while it is active, so repeated
     * addCallback calls do not start a second loop.
     */
    private var payDowntimeJob: Job? = null
    /**
     * Both tokens stay empty until updateSkuDetails finds the matching offer, and show refuses to
     * open while either is empty.
     */
    private var monthToken: String = ""
    private var quarterToken: String = ""
    /**
     * Replaced by recommendQuarterly; it picks the plan for the discount badge and the token sent
     * when the buy button is pressed.
     */
    private var isQuarterly: Boolean = true

    override fun buildDialog() {
        addPopup(AddPriceIntroPopupWindows())
        val dialog = Dialog(dialogContext(), R.style.WutsapperBottomDialog)
        setFragmentDialog(BillingFragmentDialog({ dialog }, null))
        fragment().setStyle(DialogFragment.STYLE_NORMAL, R.style.WutsapperBottomDialog)
        binding = CouponDialogBinding.inflate(LayoutInflater.from(dialogContext()))
        dialog.setContentView(binding.root)

        dialog.window?.setDimAmount(0.7f)
        binding.buyButton.setOnClickListener {
            onPurchaseClick()
        }
        binding.closeButton.setOnClickListener {
            onCloseClick()
        }
        // The close button stays hidden for 3000 ms; with cancelling and outside touches disabled
        // below, the dialog cannot be left before it appears.
        binding.closeButton.visibility = View.INVISIBLE
        binding.closeButton.postDelayed(
            {
                showCloseButton()
            }, 3000
        )
        fragment().isCancelable = false
        fragment().dialog?.setCanceledOnTouchOutside(false)
        // These window settings use safe calls, so they apply only if the fragment already holds a
        // dialog at this point.
        val windows = fragment().dialog?.window
        windows?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // 调整偏移量，使对话框贴在屏幕底部
            val layoutParams = it.attributes
            layoutParams.y = 0 // 底部
            it.attributes = layoutParams
        }
    }

    private fun showCloseButton() {
        binding.closeButton.visibility = View.VISIBLE
    }

    /**
     * Returns 50 when no product details are loaded, and 0 when the offer is missing or has only
     * one pricing phase.
     */
    private fun calculateDiscountPercent(productId: String) : Int {
        val skuDetailBean = productDetails?.let {
            SkuDetailBean.jsonToSkuDetail(it.toString())
        } ?: return 50
        val detail = skuDetailBean.findSkuOfferDetailByPlanIdAndOfferId(productId, "winback-week-250616")
        if (detail != null) {
            val discountedPrice: Long
            val originalPrice: Long
            if (detail.pricingPhases.size == 1) {
                return 0
            } else {
                // Phase 0 is taken as the discounted price and phase 1 as the full price, both in
                // micros.
                discountedPrice = (detail.pricingPhases[0] as PricingPhases).priceAmountMicros
                originalPrice = (detail.pricingPhases[1] as PricingPhases).priceAmountMicros
            }
            KLog.e("---BillingCouponDialogV2 ","isQuarterly ${isQuarterly}")
            KLog.w("---BillingCouponDialogV2","(originalPrice ${originalPrice} - discountedPrice ${discountedPrice}):${(originalPrice - discountedPrice)}")
            // 折扣百分比
            var discountPercent = (originalPrice - discountedPrice) * 100 / originalPrice
            // 以 9 结尾的百分比向上取整
            if (discountPercent % 10 == 9L && discountPercent < 100){
                // Integer division truncates, so 10,000,000 full and 5,050,000 discounted gives
                // 49, which is raised to 50 here.
                discountPercent += 1
            }
            // Clamps the result to 0..100; 9,990,000 full and 1,990,000 discounted gives 80
            // unchanged.
            return Math.max(0.0, Math.min(100.0, discountPercent.toDouble())).toInt()
        } else {
            return 0
        }
    }


    /**
     * Clearing the callbacks and cancelling the job first stops the coroutine from writing to this
     * dialog's views after it closes.
     */
    override fun dismiss() {
        cancelPayDowntimeJob()
        super.dismiss()
    }

    private fun onCloseClick() {
        // The cancel callback fires before dismissing, so it runs while the dialog is still open.
        dialogCallback()?.onCancel()
        dismiss()
    }

    private fun onPurchaseClick() {
        purchase(isQuarterly)
        dismiss()
    }

    /**
     * Analytics events are logged even when productDetails is null, but onBuy is called only when
     * it is set; the third onBuy argument is always empty.
     */
    fun purchase(isQuarterly: Boolean) {
        if (isQuarterly) {
            SparrowAnalytics.getInstance().collectEvent(
                if (SaveUtils.isTransBusinessBoolean()) "wb_Purchase" else "wa_Purchase",
                "Quarterly"
            )
            if (isPersonalCenter()) {
                SparrowAnalytics.getInstance().collectEvent(
                    "Personal_Center_Purchase",
                    "Quarterly"
                )
            }
            productDetails?.let {
                dialogCallback()?.onBuy(
                    it.productId,
                    quarterToken,
                    ""
                )
            }
        } else {
            SparrowAnalytics.getInstance().collectEvent(
                if (SaveUtils.isTransBusinessBoolean()) "wb_Purchase" else "wa_Purchase",
                "monthly"
            )
            if (isPersonalCenter()) {
                SparrowAnalytics.getInstance().collectEvent(
                    "Personal_Center_Purchase",
                    "monthly"
                )
            }
            productDetails?.let {
                dialogCallback()?.onBuy(
                    it.productId,
                    monthToken,
                    ""
                )
            }
        }
    }

    override fun show(fragmentManager: FragmentManager, tag: String) {
        // Without both offer tokens nothing is shown, and the countdown is never started.
        if (monthToken.isEmpty() || quarterToken.isEmpty()){
            KLog.e("---BillingCouponDialogV2 ","monthToken $monthToken || quarterToken $quarterToken")
            return
        }
        super.show(fragmentManager, tag)
        // Registering the callback here starts the countdown only after the dialog has been shown.
        addCallback(countdownCallback)
        // Uses the plan id that matches isQuarterly, so a 50 result reads "50%OFF".
        binding.discountText
            .text = calculateDiscountPercent(if(isQuarterly) "region-d-quarter" else "region-d-month").toString() + "%OFF"
    }

    // 倒计时回调
    private val countdownCallback: (String, String, String) -> Unit = {
            hour, sec, second ->

        // 更新 UI
        binding.hourText.text = hour
        binding.minuteText.text = sec
        binding.secondText.text = second
    }

    /**
     * countdownCallback is a single stored lambda, so the contains check keeps it from being added
     * twice.
     */
    private val callbacks = mutableSetOf<(String, String, String) -> Unit>() // 使用集合存储回调
    // 添加回调到集合
    fun addCallback( callback: (String, String, String) -> Unit) {
        // Called on every add; an active job is returned unchanged rather than restarted.
        startPayDowntimeJob()
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    private fun cancelPayDowntimeJob() {
        callbacks.clear()
        payDowntimeJob?.cancel()
    }

    // 让它倒计时，页面需要自己注册
    fun startPayDowntimeJob(
    ): Job? {
        if (payDowntimeJob != null && payDowntimeJob!!.isActive) {
            return payDowntimeJob
        }
        // startTime is a var captured by the coroutine, so resetting it inside the loop restarts
        // the 300000 ms cycle.
        var startTime = System.currentTimeMillis()
        val timeOut = 300000L
        payDowntimeJob =
            GlobalScope.launch(Dispatchers.Default) {
                while (isActive) {
                    val currentTime = System.currentTimeMillis()
                    val remainingTime = timeOut - (currentTime - startTime)
                    // Resetting startTime makes the next tick count down from the full 300000 ms
                    // again.
                    if (remainingTime <= 0) {
                        // 倒计时结束后重新开始
                        startTime = System.currentTimeMillis()
                    }

                    // 转换为时、分、秒、毫秒
                    val hours = (remainingTime / 1000 / 3600).toInt()
                    // For 125,400 ms remaining: hours 0, minutes 2, seconds 5, and the last value
                    // is the tenths digit, 4.
                    val minutes = ((remainingTime / 1000 % 3600) / 60).toInt()
                    val seconds = (remainingTime / 1000 % 60).toInt()
                    val milliseconds = (remainingTime / 100 % 10).toInt()

                    // Listeners run on the main thread because countdownCallback writes to views.
                    withContext(Dispatchers.Main) {
                        callbacks.forEach { listener ->
                            if (hours == 0) {
                                // With remaining time at most 300000 ms, hours is normally 0, so
                                // listeners get minutes, seconds and tenths, for example "02",
                                // "05", "04" in the hour, minute and second text fields.
                                listener(String.format("%02d", minutes),
                                    String.format("%02d", seconds),
                                    String.format("%02d", milliseconds))
                            } else {
                                listener(String.format("%02d", hours),
                                    String.format("%02d", minutes),
                                    String.format("%02d", seconds))
                            }
                        }
                    }
                    // 每 120 毫秒更新一次
                    delay(120)
                }
            }
        return payDowntimeJob
    }

    override fun updateSkuDetails(
        pricePercent: List<PricePercent>,
        skuDetailMap: HashMap<String, ProductDetails>,
        recommendQuarterly: Boolean,
        weekBackMonth: Boolean,
        weekBackYear: Boolean,
        type: Int
    ) {
        isQuarterly = recommendQuarterly
        // Only the first product in the map is used; elementAt(0) throws on an empty map.
        productDetails = skuDetailMap.values.elementAt(0)
        KLog.e("---skuDetails ", productDetails)
        // The product's toString output is parsed by SkuDetailBean, and both offers are looked up
        // under the same offer id.
        val skuDetailBean = SkuDetailBean.jsonToSkuDetail(productDetails.toString())
        val detailMonth1 =
            skuDetailBean.findSkuOfferDetailByPlanIdAndOfferId("region-d-month", "winback-week-250616")
        detailMonth1?.let {
            // If an offer is not found, its token keeps its earlier value, which is empty at
            // first.
            monthToken = it.offerIdToken
        }
        val detailQuarter1 =
            skuDetailBean.findSkuOfferDetailByPlanIdAndOfferId("region-d-quarter", "winback-week-250616")
        detailQuarter1?.let {
            quarterToken = it.offerIdToken
        }
    }
}
