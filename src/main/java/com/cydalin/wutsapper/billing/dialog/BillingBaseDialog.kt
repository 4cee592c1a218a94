package com.cydalin.wutsapper.billing.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.android.billingclient.api.ProductDetails
import com.cydalin.userinfo.activity.UserCenterActivity
import com.cydalin.wutsapper.billing.AddPriceIntroPopupWindows
import com.cydalin.wutsapper.billing.PricePercent

/**
 * A purchase sheet shown in a BillingFragmentDialog (BillingMonthDialog: the plans; 
 * BillingCouponDialogV2: the win-back discount). The host sets it up with its callback, hands it
 * the products and shows it; the sheet is built on first use by the subclass's
 * buildDialog()/dialogCreate(), which assigns dialogFragment.
 */
abstract class BillingBaseDialog(var context: Context) {

    /**
     * What the sheet reports. onBuy gets the product id, the offer token of the chosen plan (empty
     * for a one-time product) and the plan period tag ("Monthly", "Quarterly", ...).
     */
    interface BillingDialogCallback {
        fun onBuy(buySku: String, token: String, tag: String)
        fun onCancel()
        fun onLogin()
        fun onUnsupportedLogin()
    }

    lateinit var dialogFragment: BillingFragmentDialog
    var callback: BillingDialogCallback? = null
    private var addPriceIntroPopupWindows: AddPriceIntroPopupWindows? = null
    private var created = false
    private var pricesEmpty = true
    private var dismissListener: (() -> Unit)? = null

    /**
     * @param host the screen the sheet is shown for; it replaces the context given at creation
     * @param showTry the old sheets' "try for free" button; these sheets have none
     */
    fun setup(host: Context, callback: BillingDialogCallback, showTry: Boolean) {
        context = host
        this.callback = callback
        prepare()
    }

    fun initDialog(host: Context, callback: BillingDialogCallback, showTry: Boolean) = setup(host, callback, showTry)

    /** Builds the sheet once. */
    fun prepare() {
        if (!created) {
            created = true
            buildDialog()
        }
    }

    /** Subclasses build their sheet here, or in dialogCreate(). */
    open fun buildDialog() = dialogCreate()

    open fun dialogCreate() {}

    /**
     * Hands the sheet the discount list and the products (by product id). The three flags and the
     * number are the caller's state (plan to recommend, what the user already holds), passed on to
     * the subclass as they are.
     */
    fun setProductData(
        pricePercent: List<PricePercent>, skuDetailMap: HashMap<String, ProductDetails>,
        flag1: Boolean, flag2: Boolean, flag3: Boolean, type: Int
    ) {
        prepare()
        pricesEmpty = skuDetailMap.isEmpty()
        updateSkuDetails(pricePercent, skuDetailMap, flag1, flag2, flag3, type)
    }

    fun setupPlans(pricePercent: List<PricePercent>, skuDetailMap: HashMap<String, ProductDetails>, flag1: Boolean, flag2: Boolean, flag3: Boolean, type: Int) =
        setProductData(pricePercent, skuDetailMap, flag1, flag2, flag3, type)

    fun updatePrices(pricePercent: List<PricePercent>, skuDetailMap: HashMap<String, ProductDetails>, flag1: Boolean, flag2: Boolean, flag3: Boolean, type: Int) =
        setProductData(pricePercent, skuDetailMap, flag1, flag2, flag3, type)

    fun setSkuData(pricePercent: List<PricePercent>, skuDetailMap: HashMap<String, ProductDetails>, flag1: Boolean, flag2: Boolean, flag3: Boolean, type: Int) =
        setProductData(pricePercent, skuDetailMap, flag1, flag2, flag3, type)

    /** Subclasses bind the products here, or in onPricesLoaded(). */
    open fun updateSkuDetails(
        pricePercent: List<PricePercent>, skuDetailMap: HashMap<String, ProductDetails>,
        recommendQuarterly: Boolean, weekBackMonth: Boolean, weekBackYear: Boolean, type: Int
    ) = onPricesLoaded(pricePercent, skuDetailMap, recommendQuarterly, weekBackMonth, weekBackYear, type)

    open fun onPricesLoaded(
        pricePercent: List<PricePercent?>, skuDetailMap: HashMap<String, ProductDetails>,
        hasSkuDetail: Boolean, canPremium: Boolean, monthSelected: Boolean, couponPercent: Int
    ) {
    }

    /** True until products were handed over, and again when they could not be shown. */
    fun isPricesEmpty(): Boolean = pricesEmpty

    /** The products could not be shown: the sheet reports no prices and closes. */
    fun showFallback() {
        pricesEmpty = true
        dismiss()
    }

    open fun show(fragmentManager: FragmentManager, tag: String) {
        prepare()
        if (dialogFragment.isAdded) return
        dialogFragment.show(fragmentManager, tag)
        val listener = dismissListener ?: return
        // The fragment gets a new lifecycle each time it is added, so the observer goes with this show.
        dialogFragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listener()
        })
    }

    fun showDialog(fragmentManager: FragmentManager, tag: String) = show(fragmentManager, tag)

    fun showIn(fragmentManager: FragmentManager, tag: String) = show(fragmentManager, tag)

    fun isShowing(): Boolean = ::dialogFragment.isInitialized && dialogFragment.dialog?.isShowing == true

    fun isDialogShowing(): Boolean = isShowing()

    open fun dismiss() {
        if (::dialogFragment.isInitialized && dialogFragment.isAdded) {
            dialogFragment.dismissAllowingStateLoss()
        }
    }

    fun dismissDialog() = dismiss()

    /** The host is going away: the sheet closes and forgets the host's callbacks. */
    fun release() {
        dismiss()
        callback = null
        dismissListener = null
    }

    /** Called each time the sheet closes, whatever closed it. */
    fun setOnDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    fun addPopup(popup: AddPriceIntroPopupWindows) {
        addPriceIntroPopupWindows = popup
    }

    /** Shown from the user center (its purchases are counted apart). */
    fun isPersonalCenter(): Boolean = context is UserCenterActivity

    fun dialogContext(): Context = context

    fun setFragmentDialog(fragment: BillingFragmentDialog) {
        dialogFragment = fragment
    }

    fun fragment(): BillingFragmentDialog = dialogFragment

    fun dialogCallback(): BillingDialogCallback? = callback
}
