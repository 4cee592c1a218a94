/*
 * Builds a bottom-anchored, full-screen purchase dialog and fills it with a price and, when a
 * discount applies, a struck-through original price and a percent badge. Both constructors inflate
 * the layout and wire the clicks through dialogCreate, which leaves a spinning loader until
 * showPrice or showErrorView replaces it. Each button reports to the OnDialogButtonClickListener
 * and then dismisses, so a callback set with setOnDismissListener runs after the button callback.
 * showPrice takes its discount from the year sku config in EventManager, or, when its trial_tip is
 * "-1", from the PricePercent list or a stored A/B percentage, and it falls back to showErrorView
 * on any exception.
 */
package com.cydalin.wutsapper.billing

import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.billingclient.api.SkuDetails
import com.cydalin.wutsapper.billing.event.EventManager

import java.io.File
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.jessyan.autosize.utils.ScreenUtils

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.CircleProgressBar

class BillingV1Dialog {

    /**
     * Created in dialogCreate, which both constructors call, so it is set before any public method
     * can run.
     */
    lateinit var mDialog: Dialog
    var showTryBtn = true
    lateinit var onDialogButtonClickListener: OnDialogButtonClickListener
    lateinit var context: Context
    /**
     * Set only when the cached advert image was loaded; showPrice then keeps the percent badge
     * INVISIBLE in the sku config branch.
     */
    var hasEventImage = false

    /**
     * Leaves showTryBtn at its default of true.
     */
    constructor(context: Context, listener: OnDialogButtonClickListener) {
        this.context = context
        this.onDialogButtonClickListener = listener
        dialogCreate()
    }

    constructor(context: Context, listener: OnDialogButtonClickListener, showTry: Boolean) {
        this.showTryBtn = showTry
        this.context = context
        this.onDialogButtonClickListener = listener
        dialogCreate()
    }


    /**
     * The start state hides the original price, keeps the badge INVISIBLE so it still holds its
     * layout space, and runs the loader in indeterminate mode until a price or an error is shown.
     */
    private fun dialogCreate() {
        mDialog = Dialog(context, R.style.WutsapperBottomDialog)
        viewRoot = LayoutInflater.from(context).inflate(R.layout.wutsapper_dialog_layout_billing_v1, null)

        mDialog.setContentView(viewRoot)
        mDialog.setCanceledOnTouchOutside(true)
        viewRoot.findViewById<RelativeLayout>(R.id.view_origin_price).visibility = View.GONE
        viewRoot.findViewById<RelativeLayout>(R.id.llPpercent).visibility = View.INVISIBLE
        viewRoot.findViewById<CircleProgressBar>(R.id.pb_loading).apply {
            visibility = View.VISIBLE
            setIntermediateMode(true)
        }

        val advertPath = UIUtils.getContext().cacheDir.path + "/advert.png"
        val file = File(advertPath)
        // A file of 10 bytes or fewer is treated as absent, and the default image stays in place.
        if (file.exists() && file.length() > 10) {
            hasEventImage = true
            viewRoot.findViewById<ImageView>(R.id.ivDrag).setImageBitmap(
                FileUtils.getBitmapByFile(
                    advertPath,
                    ScreenUtils.getScreenSize(context)[0],
                    UIUtils.dip2Px(200)
                )
            )
        }

        viewRoot.findViewById<Button>(R.id.btn_free).visibility = View.GONE
        KLog.e("Billing", "showBillingDailog--isBillingAvaliable is true")
        // Each click handler calls the listener before dismiss, so the callback runs while the
        // dialog is still showing.
        viewRoot.findViewById<ImageView>(R.id.ll_drag).setOnClickListener {
            onDialogButtonClickListener.onCancel()
            mDialog.dismiss()
        }
        viewRoot.findViewById<Button>(R.id.btn_free).setOnClickListener {
            onDialogButtonClickListener.onFree()
            mDialog.dismiss()
        }
        viewRoot.findViewById<TextView>(R.id.btnLogin).setOnClickListener {
            onDialogButtonClickListener.onLogin()
            mDialog.dismiss()
        }
        viewRoot.findViewById<Button>(R.id.btn_buy).setOnClickListener {
            onDialogButtonClickListener.onBuy()
            mDialog.dismiss()
        }
        viewRoot.findViewById<View>(R.id.dialog_main_view).setOnClickListener {
            onDialogButtonClickListener.onCancel()
            mDialog.dismiss()
        }
        // Swallows clicks so they don't reach the dismissing background
        viewRoot.findViewById<View>(R.id.viewSpace).setOnClickListener { }
        viewRoot.findViewById<TextView>(R.id.btnLogin).apply {
            this.paint.apply {
                // Assigning flags replaces every paint flag, so only the underline bit is left
                // set.
                flags = Paint.UNDERLINE_TEXT_FLAG
            }
        }

        val window = mDialog.window
        window?.setGravity(Gravity.BOTTOM)
        // MATCH_PARENT in both dimensions lets dialog_main_view cover the screen and catch outside
        // taps as onCancel.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val attributes = window?.attributes
        attributes?.y = 0
        // The attributes are written back so the window applies the zero y offset.
        window?.attributes = attributes
        // The login link starts visible only when isHasWsid is set; showPrice may change it later.
        viewRoot.findViewById<TextView>(R.id.btnLogin).visibility =
            if (AppKeyAndIdConfig.getInstance().isHasWsid) View.VISIBLE else View.GONE
    }


    /**
     * Late-initialised in dialogCreate; findViewById calls below assume the inflated layout holds
     * every id they use.
     */
    lateinit var viewRoot: View

    interface OnDialogButtonClickListener {
        fun onBuy()
        fun onFree()
        fun onLogin()
        fun onCancel()
    }

    /**
     * Drops the ImageView's reference to the advert bitmap so it can be freed; the dialog itself
     * is not dismissed.
     */
    fun destroy() {
        viewRoot.findViewById<ImageView>(R.id.ivDrag)?.apply {
            this.setImageBitmap(null)
        }
    }

    fun dismiss() {
        mDialog.dismiss()
    }

    fun isShowing(): Boolean {
        return mDialog.isShowing
    }

    fun show() {
        mDialog.show()
    }

    /**
     * Dialog keeps a single dismiss listener, so a second call replaces the first.
     */
    fun setOnDismissListener(function: () -> Unit) {
        mDialog.setOnDismissListener {
            if (viewRoot == null) return@setOnDismissListener
            // The loader's indeterminate animation is stopped before the caller's function runs.
            viewRoot.findViewById<CircleProgressBar>(R.id.pb_loading)?.apply {
                setIntermediateMode(false)
            }
            function()
        }
    }

    /**
     * Used when no discount can be worked out; a null skuDetails leaves tv_price empty because a
     * null text shows as blank.
     */
    fun showErrorView(skuDetails: SkuDetails?) {
        viewRoot.findViewById<RelativeLayout>(R.id.view_origin_price).apply {
            visibility = View.GONE
        }
        viewRoot.findViewById<RelativeLayout>(R.id.llPpercent).apply {
            visibility = View.INVISIBLE
        }
        viewRoot.findViewById<CircleProgressBar>(R.id.pb_loading).apply {
            visibility = View.GONE
            setIntermediateMode(false)
        }
        viewRoot.findViewById<TextView>(R.id.tv_price).text = skuDetails?.c()
    }

    fun showPrice(pricePercent: List<PricePercent>, skuDetails: SkuDetails?, showUserLoginBtn: Boolean) {
        try {
            // Without isHasWsid the login link is always hidden; with it, its visibility depends
            // on the isTransBusiness and isDebug checks.
            if (AppKeyAndIdConfig.getInstance().isHasWsid) {
                viewRoot.findViewById<TextView>(R.id.btnLogin).visibility = if (showUserLoginBtn) View.GONE else View.VISIBLE
                viewRoot.findViewById<TextView>(R.id.btnLogin).visibility =
                    if (!SaveUtils.isTransBusiness() || UIUtils.isDebug()) View.VISIBLE else View.GONE
            } else {
                viewRoot.findViewById<TextView>(R.id.btnLogin).visibility = View.GONE
            }
            // The analytics event runs on GlobalScope, apart from the view updates below, and is
            // skipped when skuDetails is null.
            GlobalScope.launch {
                skuDetails?.let { skuDetailsNotNull ->
                    val bundle = Bundle()
                    bundle.putString("fb_currency", skuDetailsNotNull.e()) // 货币(大写)
                    bundle.putString("fb_content_type", "product")    // 类型
                    bundle.putString("fb_content_id", skuDetailsNotNull.f())
                    // The raw value is scaled down by one million; 4990000 becomes 4.99.
                    val priceMoney = skuDetailsNotNull.d() / 1000000.0
                    AppFlyerEventHelper.getLogger()?.logEvent("fb_mobile_content_view", NumberUtils.toDouble(priceMoney), bundle)
                }
            }
            var percent: Int? = null
            // Only entries whose old_value is 1 count, and the last such entry wins; an empty list
            // leaves percent null.
            pricePercent.forEach {
                if (it.old_value == 1)
                    percent = it.percent
            }
            // A null skuDetails gives an empty price, which hides view_price.
            val price: String = skuDetails?.c() ?: ""
            viewRoot.findViewById<RelativeLayout>(R.id.view_price).apply {
                visibility = if (TextUtils.isEmpty(price)) View.GONE else View.VISIBLE
            }
            val skuBean = EventManager.getInstance(context).yearSku
            // Any trial_tip other than "-1" makes the year sku config drive the discount, text and
            // badge.
            if (skuBean.trial_tip != "-1") {
                viewRoot.findViewById<RelativeLayout>(R.id.llPpercent).visibility = if (hasEventImage) View.INVISIBLE else View.VISIBLE
                val skuPrecent = skuBean.sku_off
                if (!TextUtils.isEmpty(skuBean.button_text)) {
                    viewRoot.findViewById<Button>(R.id.btn_buy).text = skuBean.button_text
                }
                // An sku_off below 0.01 hides the original price, which also keeps the division
                // below away from tiny divisors.
                if (skuPrecent < 0.01) {
                    viewRoot.findViewById<RelativeLayout>(R.id.view_origin_price).visibility = View.GONE
                } else {
                    viewRoot.findViewById<RelativeLayout>(R.id.view_origin_price).visibility = View.VISIBLE
                    val priceNum = UIUtils.getPriceNum(price)
                    val unitPrice: String
                    // A comma in the price marks a comma-decimal format, so the number is matched
                    // with a comma before it is cut out. For example, if price is "4,99 €" and
                    // getPriceNum returns "4.99", removing "4,99" leaves unitPrice " €".
                    unitPrice = if (price.contains(",")) {
                        val realNum = priceNum.replace(".", ",")
                        price.replace(realNum, "")
                    } else {
                        price.replace(priceNum, "")
                    }
                    val priceValue = UIUtils.getDouble(priceNum)
                    // The original price is the paid price divided by sku_off; 4.99 / 0.5 gives
                    // 9.98.
                    val doublePrice = priceValue / skuPrecent
                    KLog.e("showPrice", "showPriceTest: ${String.format(Locale.US, "%.2f", doublePrice)}")
                    var prince = String.format(Locale.US, "%.2f", doublePrice)
                    // The unit goes after the number when the price string starts with a digit,
                    // else before it, matching the store's order.
                    if (ToolUtil.isStartWithNumber(price)) prince = "$prince$unitPrice"
                    else prince = "$unitPrice$prince"
                    KLog.e("success: percent--$skuPrecent--priceNum--$priceNum--unitPrice--$unitPrice--doublePrice--$priceValue")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price).apply {
                        paint.apply {
                            isAntiAlias = true
                            flags = Paint.STRIKE_THRU_TEXT_FLAG
                        }
                    }
                    if (price.contains(",")) {
                        // String.format with Locale.US always gives a dot, so it is turned back
                        // into a comma to match the price; "9.98 €" becomes "9,98 €".
                        prince = prince.replace(".", ",")
                        viewRoot.findViewById<TextView>(R.id.tv_origin_price).text = prince
                    } else {
                        viewRoot.findViewById<TextView>(R.id.tv_origin_price).text = prince
                    }

                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_Util1).apply {
                        paint.apply {
                            isAntiAlias = true
                            flags = Paint.STRIKE_THRU_TEXT_FLAG
                        }
                    }

                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_Util).apply {
                        paint.apply {
                            isAntiAlias = true
                            flags = Paint.STRIKE_THRU_TEXT_FLAG
                        }
                    }
                    // The badge shows the share taken off; sku_off 0.5 gives "50%".
                    viewRoot.findViewById<TextView>(R.id.tv_percent).text = "${((1 - skuPrecent) * 100).toInt()}%"
                }
            } else {
                // The stored A/B percentage is read only outside the isTransBusiness mode; the
                // default of -1 turns it off.
                var off_percent = -1
                if (!SaveUtils.isTransBusiness()) {
                    off_percent = SaveUtils.getInstance(context).getInt("ab_test_off_percent", -1)
                }
                // && binds tighter than ||, so a usable list percent (not null, 0 or 100) or any
                // off_percent of 1 or more shows the discount.
                if (percent != null && percent != 0 && percent != 100 || off_percent >= 1) {
                    viewRoot.findViewById<RelativeLayout>(R.id.view_origin_price).visibility = View.VISIBLE
                    viewRoot.findViewById<RelativeLayout>(R.id.llPpercent).visibility = View.VISIBLE

                    // A stored off_percent takes priority over the list value.
                    val percent = if (off_percent >= 1) {
                        off_percent
                    } else {
                        percent ?: 100
                    }
                    // The percent is the share still paid; 70 gives 0.7, so 4.99 / 0.7 shows an
                    // original price of "7.13".
                    val skuPrecent = percent / 100.0f
                    val priceNum = UIUtils.getPriceNum(price)
                    val unitPrice: String
                    unitPrice = if (price.contains(",")) {
                        val realNum = priceNum.replace(".", ",")
                        price.replace(realNum, "")
                    } else {
                        price.replace(priceNum, "")
                    }
                    val priceValue = UIUtils.getDouble(priceNum)
                    val doublePrice = priceValue / skuPrecent
                    KLog.e("showPrice", "showPriceTest: ${String.format(Locale.US, "%.2f", doublePrice)}")
                    var prince = String.format(Locale.US, "%.2f", doublePrice)
                    if (ToolUtil.isStartWithNumber(price)) prince = "$prince$unitPrice"
                    else prince = "$unitPrice$prince"
                    KLog.e("success: percent--$skuPrecent--priceNum--$priceNum--unitPrice--$unitPrice--doublePrice--$priceValue")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price).apply {
                        paint.apply {
                            isAntiAlias = true
                            flags = Paint.STRIKE_THRU_TEXT_FLAG
                        }
                        if (price.contains(",")) {
                            prince = prince.replace(".", ",")
                            viewRoot.findViewById<TextView>(R.id.tv_origin_price).text = prince
                        } else {
                            viewRoot.findViewById<TextView>(R.id.tv_origin_price).text = prince
                        }
                    }
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_Util1).apply {
                        paint.apply {
                            isAntiAlias = true
                            flags = Paint.STRIKE_THRU_TEXT_FLAG
                        }
                    }

                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_Util).apply {
                        paint.apply {
                            isAntiAlias = true
                            flags = Paint.STRIKE_THRU_TEXT_FLAG
                        }
                    }
                    // With a percent of 70 the badge reads "30%".
                    viewRoot.findViewById<TextView>(R.id.tv_percent).text = "${100 - percent}%"
                } else {
                    // Without a usable percent both the original price and the badge are removed
                    // from the layout.
                    viewRoot.findViewById<RelativeLayout>(R.id.view_origin_price).visibility = View.GONE
                    viewRoot.findViewById<RelativeLayout>(R.id.llPpercent).visibility = View.GONE
                }
            }



            // The loader stops only after the layout above succeeded; on an exception
            // showErrorView stops it instead.
            viewRoot.findViewById<CircleProgressBar>(R.id.pb_loading).apply {
                visibility = View.GONE
                setIntermediateMode(false)
            }
            viewRoot.findViewById<TextView>(R.id.tv_price).text =
                price
        } catch (e: Exception) {
            // Any failure in parsing or layout drops to the plain price with no discount shown.
            showErrorView(skuDetails)
        }
    }


}
