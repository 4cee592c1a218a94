/*
 * Builds and drives a bottom-sheet purchase dialog that offers up to four yearly subscription
 * choices and reports the chosen SKU back to a listener. The constructor inflates the layout,
 * wires the buttons, and links the four check boxes so that at most one is selected and, once one
 * is selected, one stays selected. The caller then calls showPrice with store SKU details, which
 * picks which rows are shown for the current mode and fills each row's price, struck-through
 * original price and discount label. When Buy is pressed, the checked box decides the SKU, an
 * upload call records the purchase context, and the dialog closes after the listener's onBuy.
 * fromUserCenterPage must be called before showPrice for the user-center layout and upload to
 * apply.
 */
package com.cydalin.wutsapper.billing

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.billingclient.api.SkuDetails
import com.cydalin.wutsapper.billing.event.EventManager

import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.jessyan.autosize.utils.ScreenUtils

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Owns one Dialog and its inflated root view for its whole life; every view lookup below goes
 * through viewRoot, so the layout must contain all the ids used here or the lookups fail at
 * runtime.
 */
class BillingDialog @JvmOverloads constructor(
    context: Context,
    listener: OnDialogButtonClickListener,
    showTry: Boolean = true
) {
    var context: Context = context
    var onDialogButtonClickListener: OnDialogButtonClickListener = listener
    var showTryBtn: Boolean = showTry
    /**
     * Created in init and never replaced, so show, dismiss and isShowing all act on the same
     * window.
     */
    lateinit var mDialog: Dialog
    lateinit var viewRoot: View
    /**
     * Switches both the rows chosen in showPrice and the upload call made on Buy; it is set only
     * through fromUserCenterPage.
     */
    var isFromUserCenter = false
    /**
     * Set to true only when the cached advert image is found and decoded into the header view in
     * init.
     */
    var hasEventImage = false

    init {
        mDialog = Dialog(context, R.style.WutsapperBottomDialog)
        viewRoot = LayoutInflater.from(context).inflate(R.layout.wutsapper_dialog_layout_billing, null)
        //设置对话框布局
        mDialog.setContentView(viewRoot)
        mDialog.setCanceledOnTouchOutside(true)
        // The advert image is read from a fixed file in the app cache directory; a file of 10
        // bytes or fewer is treated as absent and the header keeps its layout default.
        val advertPath = UIUtils.getContext().cacheDir.path + "/advert.png"
        val advertFile = File(advertPath)
        if (advertFile.exists() && advertFile.length() > 10) {
            hasEventImage = true
            // Decodes at the screen width and 200 dp height, so the bitmap is sized for the header
            // rather than the file's full resolution.
            viewRoot.findViewById<ImageView>(R.id.ivDrag).setImageBitmap(FileUtils.getBitmapByFile(advertPath,
                ScreenUtils.getScreenSize(context)[0], UIUtils.dip2Px(200)))
        }
        // The free button is hidden here and nothing in this class shows it again, so onFree is
        // reached only if the layout or another caller makes it visible.
        viewRoot.findViewById<Button>(R.id.btn_free).visibility = View.GONE
        KLog.e("Billing", "showBillingDailog--isBillingAvaliable is true")
        setGradient(viewRoot.findViewById(R.id.btn_buy))
        // Every listener callback is followed by dismiss, so the listener must not expect the
        // dialog to still be showing after it returns.
        viewRoot.findViewById<Button>(R.id.btn_free).setOnClickListener {
            onDialogButtonClickListener.onFree()
            mDialog.dismiss()
        }
        viewRoot.findViewById<TextView>(R.id.btnLogin).setOnClickListener {
            onDialogButtonClickListener.onLogin()
            mDialog.dismiss()
        }
        viewRoot.findViewById<Button>(R.id.btn_buy).setOnClickListener {
            // The first checked box wins in this order: package, Wa, Wb, then the add-only box,
            // whose SKU is read from the tag that showBuyAddOnlyView stores on it.
            var buySku = when {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked -> {
                    "wa_wb_wutsapper_annual_subscription"
                }
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked -> {
                    AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY()
                }
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked -> {
                    AppKeyAndIdConfig.getInstance().getSKU_WB_GOLD_YEARLY()
                }
                viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked -> {
                    viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).tag as String
                }
                else -> {
                    ""
                }
            }
            // An empty SKU means no box is checked, for example when showPrice has not run yet, so
            // the user gets a toast and the dialog stays open.
            if (TextUtils.isEmpty(buySku)) {
                ToastUtil.getInstance().show(this.context.getString(R.string.billing_sku_choose_empty))
                return@setOnClickListener
            }
            // Picks one of five upload calls by context; the boolean passed tells whether the
            // chosen SKU is the add-on or package item for that context.
            if (isFromUserCenter) {
                BillingDataUploadUtil.dialogBuyFromUserCenterUpload(buySku)
            } else {
                // A non-empty tag on the add-only box means showPrice ran in add mode, so the
                // add-from uploads are used; otherwise the buy-from uploads are used.
                if (viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).tag != null
                    && !TextUtils.isEmpty(viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).tag.toString())
                ) {
                    if (SaveUtils.isTransBusiness()) {
                        BillingDataUploadUtil.dialogAddFromWbUpload(buySku.startsWith("wb_add_wa"))
                    } else {
                        BillingDataUploadUtil.dialogAddFromWaUpload(buySku.startsWith("wa_add_wb"))
                    }
                } else {
                    if (SaveUtils.isTransBusiness()) {
                        BillingDataUploadUtil.dialogBuyFromWbUpload(buySku.contains("wa_wb"))
                    } else {
                        BillingDataUploadUtil.dialogBuyFromWaUpload(buySku.contains("wa_wb"))
                    }
                }
            }
            // onBuy runs after the upload call, so the upload sees the same SKU the listener
            // receives.
            onDialogButtonClickListener.onBuy(buySku)
            mDialog.dismiss()
        }
        // The transparent background view acts as a tap-outside area that reports onCancel before
        // closing.
        viewRoot.findViewById<View>(R.id.viewTransBg).setOnClickListener {
            onDialogButtonClickListener.onCancel()
            mDialog.dismiss()
        }
        // The four check box listeners form one rule set: checking a box clears the other three,
        // and unchecking a box while the other three are all clear checks it again. Because a
        // newly checked box is already set when the others fire their unchecked callbacks, those
        // callbacks see it checked and do not re-check themselves. A selection stays exclusive and
        // never goes back to empty once one box is set.
        viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = false
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = false
            } else {
                // This branch is what turns a tap on an already checked box back into checked,
                // since CheckBox toggles on each click.
                if (!viewRoot.findViewById<CheckBox>(R.id.cbCheckWaWb).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked
                    && !viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked
                ) {
                    viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = true
                }
            }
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
        }
        // Tapping a row only sets its box to checked; the box listener then clears the others, and
        // tapping an already selected row changes nothing.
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
        // Replaces the text's paint flags with underline only, so any other flags set on that
        // paint are dropped.
        viewRoot.findViewById<TextView>(R.id.btnLogin).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        //使用window对象，设置属性在布局的下面
        val dialogWindow = mDialog.window
        // Anchors the window to the bottom and stretches it to the full screen, so the transparent
        // background view fills the area around the sheet.
        dialogWindow?.setGravity(Gravity.BOTTOM)
        dialogWindow?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
        // The attributes are read, changed and written back because Window only applies a new y
        // offset on assignment.
        val p = dialogWindow?.attributes //获取对话框当前的参数值
        p?.y = 0 //新位置Y坐标
        dialogWindow?.attributes = p
        // The login link starts INVISIBLE rather than GONE, keeping its layout space; showPrice
        // may change it later.
        viewRoot.findViewById<TextView>(R.id.btnLogin).visibility =
            if (!AppKeyAndIdConfig.getInstance().isHasWsid) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Paints the text with a horizontal two-color gradient. The gradient length is the text size
     * times the number of characters, for example 14 px text of 5 characters gives a 70 px span,
     * and CLAMP keeps the end color beyond it.
     */
    private fun setGradient(tv: TextView) {
        val paint = tv.paint
        val height = paint.textSize * (tv.text.length)
        val radial = LinearGradient(
            0f,
            0f,
            height,
            0f,
            Color.parseColor("#FFC88B53"),
            Color.parseColor("#FF7F2F17"),
            Shader.TileMode.CLAMP
        )
        val paint1 = tv.paint
        paint1.shader = radial
        tv.invalidate()
    }

    /**
     * Paints the text with a vertical gradient spanning the text size plus 8 dp; REPEAT restarts
     * the colors below that height.
     */
    private fun setGradientPrice(tv: TextView) {
        val textPaint: TextPaint = tv.paint
        val height: Float = textPaint.textSize + UIUtils.dip2Px(8)
        KLog.d("--------------------$height")
        val radial = LinearGradient(
            0f,
            0f,
            0f,
            height,
            Color.parseColor("#FF9314"),
            Color.parseColor("#FF614B"),
            Shader.TileMode.REPEAT
        )
        textPaint.shader = radial
        tv.invalidate()
    }

    /**
     * Fills the add-only row. isAddWb picks which add SKU is used, its price is shown with a
     * fallback when the store has no entry, and the SKU name is stored as the box's tag so the Buy
     * handler can read it.
     */
    private fun showBuyAddOnlyView(skuDetailMap: HashMap<String, SkuDetails>, isAddWb: Boolean) {
        val skuString =
            if (isAddWb) "wb_add_wa_wutsapper_subscription" else "wa_add_wb_wutsapper_subscription"
        val skuDetail = skuDetailMap[skuString]
        val price = skuDetail?.price ?: "$19.99"
        viewRoot.findViewById<TextView>(R.id.tvPriceAddOnlyWaWb).text = getFormatPrice(price)
        viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).tag = skuString
        // Without store details for the add SKU the row is hidden, although its tag is still set
        // above.
        if (skuDetail == null) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.GONE
        }
        val skuDetailsPackage = skuDetailMap["wa_wb_wutsapper_annual_subscription"]
        viewRoot.findViewById<TextView>(R.id.tvOriginPriceAddOnlyWaWb).text =
            getFormatPrice(skuDetail?.price ?: "$39.99")
        // Strike-through replaces the other paint flags on this view, marking the text as the
        // former price.
        viewRoot.findViewById<TextView>(R.id.tvOriginPriceAddOnlyWaWb).paint.isAntiAlias = true
        viewRoot.findViewById<TextView>(R.id.tvOriginPriceAddOnlyWaWb).paint.flags =
            Paint.STRIKE_THRU_TEXT_FLAG
        KLog.e("success: priceStr--$price--skuDetailsPackage--$skuDetailsPackage")
    }

    /**
     * Fills the package row and derives an original price by treating the store price as half of
     * it.
     */
    private fun showBuyWaAndWbView(skuDetailMap: HashMap<String, SkuDetails>) {
        val skuDetail = skuDetailMap["wa_wb_wutsapper_annual_subscription"]
        val priceStr = skuDetail?.price ?: "$ 39.99"
        viewRoot.findViewById<TextView>(R.id.tv_price_wawb).text = getFormatPrice(priceStr)
        if (skuDetail == null) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.GONE
        }
        // With a 0.5 ratio, a store price of 39.99 divided by 0.5 gives an original price of
        // 79.98.
        val percent = 50 / 100f
        val priceNum = UIUtils.getPriceNum(priceStr)
        // Removing the numeric part from the store price leaves the currency text, which is put
        // back on the left or right of the computed number.
        var unitPrice = priceStr.replace(priceNum, "")
        if (priceStr.contains(",")
        ) {
            // When the store price uses a comma, the numeric part is matched with its dot turned
            // into a comma, so the currency text is still separated correctly.
            unitPrice = priceStr.replace(priceNum.replace(".", ","), "")
        }

        val doublePrice = UIUtils.getDouble(priceNum)
        // isStartWithNumber keeps the currency on the same side as in the store string, such as
        // 79.98 followed by the symbol or the symbol followed by 79.98.
        var originPrice = if (ToolUtil.isStartWithNumber(priceStr)) {
            String.format(Locale.US, "%.2f", doublePrice / percent) + unitPrice
        } else {
            unitPrice + String.format(Locale.US, "%.2f", doublePrice / percent)
        }
        KLog.e("success: percent--$percent--priceNum--$priceNum--unitPrice--$unitPrice--doublePrice--$doublePrice--originPrice--$originPrice")
        viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).paint.isAntiAlias = true
        viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).paint.flags =
            Paint.STRIKE_THRU_TEXT_FLAG
        // For comma prices every dot in the result becomes a comma, so the original price uses the
        // same decimal mark as the store price.
        if (priceStr.contains(",")) {
            originPrice = originPrice.replace(".", ",")
            viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).text = getFormatPrice(originPrice)
        } else {
            viewRoot.findViewById<TextView>(R.id.tv_origin_price_wawb).text = getFormatPrice(originPrice)
        }
    }

    /**
     * Fills the Wa row. The struck-through price and discount label come either from the event SKU
     * settings or, when those are disabled, from the stored A/B value and the percent list.
     */
    private fun showBuyWaView(
        pricePercent: List<PricePercent>,
        skuDetailMap: HashMap<String, SkuDetails>
    ) {
        val skuDetail = skuDetailMap[AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()]
        if (skuDetail == null) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility = View.GONE
        }
        GlobalScope.launch {
            KLog.d("showBuyWaView--skuDetail--$skuDetail")
        }
        // The loop keeps the last item whose old_value is 1, so with several matches the later one
        // is used.
        var percentItem: PricePercent? = null
        for (item: PricePercent in pricePercent) {
            if (item.old_value == 1) {
                percentItem = item
            }
        }
        val priceStr = skuDetail?.price ?: "$ 18.99"
        val bean = EventManager.getInstance(context).yearSku
        // A trial_tip of "-1" turns off the event settings; any other value makes sku_off the
        // ratio of sale price to original price.
        if (bean.trial_tip != "-1") {
            val tianTest: Double = bean.sku_off
            if (!TextUtils.isEmpty(bean.button_text)) {
                viewRoot.findViewById<Button>(R.id.btn_buy).text = bean.button_text
            }
            // A ratio below 0.01 hides the discount label, which also keeps the division below
            // away from zero.
            if (tianTest < 0.01) {
                viewRoot.findViewById<TextView>(R.id.tvPercentWa).visibility = View.GONE
            } else {
                viewRoot.findViewById<TextView>(R.id.tvPercentWa).visibility = View.VISIBLE
                val priceNum = UIUtils.getPriceNum(priceStr)
                var unitPrice = priceStr.replace(priceNum, "")
                if (priceStr.contains(",")
                ) {
                    unitPrice = priceStr.replace(priceNum.replace(".", ","), "")
                }
                val doublePrice = UIUtils.getDouble(priceNum)
                // With sku_off 0.5 and a price of 18.99, the original price is 18.99 / 0.5 =
                // 37.98.
                val t = doublePrice / tianTest
                val str = String.format(Locale.US, "%.2f", t)
                KLog.e("showPrice", "showPriceTest: $str")
                var origin_price_wa =
                    String.format(Locale.US, "%.2f", doublePrice / tianTest)
                origin_price_wa =
                    if (ToolUtil.isStartWithNumber(priceStr)) origin_price_wa + unitPrice  else unitPrice + origin_price_wa
                KLog.e("success: percent--$tianTest--priceNum--$priceNum--unitPrice--$unitPrice--doublePrice--$doublePrice")

                viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).paint.isAntiAlias = true
                viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).paint.flags =
                    Paint.STRIKE_THRU_TEXT_FLAG
                if (priceStr.contains(",")) {
                    val temp = origin_price_wa.replace(".", ",")
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).text = temp
                } else {
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).text = origin_price_wa
                }
                // With sku_off 0.5 the label is (1 - 0.5) * 100 = 50, giving "50%"; the cast to
                // Int truncates, and this branch adds no off text.
                val percent = ((1 - tianTest) * 100).toInt().toString() + "%"
                viewRoot.findViewById<TextView>(R.id.tvPercentWa).text = percent
            }

        } else {
            // temp holds the matched item's percent, or 100 when no item matched, and is used only
            // to decide whether to hide the label.
            var temp = 100
            if (percentItem != null) {
                temp = percentItem.percent
            }
            // The stored A/B percent is the share of the original price that is paid; -1 means no
            // value is stored.
            var intPrice = SaveUtils.getInstance(context).getInt("ab_test_off_percent", -1)
            run percentBlock@{
                // The label is hidden only when the list gives 0 or 100 and no stored value is at
                // least 1; a stored value of 1 or more always shows it.
                if (temp == 0 || temp == 100) {
                    if (intPrice < 1) {
                        viewRoot.findViewById<TextView>(R.id.tvPercentWa).visibility = View.GONE
                        return@percentBlock
                    }
                }
                viewRoot.findViewById<TextView>(R.id.tvPercentWa).visibility = View.VISIBLE
                //有其中一个有值
                //当上面测试值没有时采用后台的值，后台没有值时 采用默认的1
                if (intPrice < 1) {
                    // Without a stored value the list item's percent is used, for example 60 gives
                    // a 0.6 ratio, an original price of 18.99 / 0.6 = 31.65, and a "40% off"
                    // label.
                    intPrice = if (percentItem != null) percentItem.percent else 100
                }
                val percent = intPrice / 100f
                //为了获取货币类型，将其分割出来
                val priceNum = UIUtils.getPriceNum(priceStr)
                var unitPrice = priceStr.replace(priceNum, "")
                if (priceStr.contains(",")
                ) {
                    unitPrice = priceStr.replace(priceNum.replace(".", ","), "")
                }
                val doublePrice = UIUtils.getDouble(priceNum)
                val originPrice =
                    if (ToolUtil.isStartWithNumber(priceStr)) String.format(
                        Locale.US,
                        "%.2f",
                        doublePrice / percent
                    ) + unitPrice else unitPrice + String.format(
                        Locale.US,
                        "%.2f",
                        doublePrice / percent
                    )
                KLog.e("success: percent--$percent--priceNum--$priceNum--unitPrice--$unitPrice--doublePrice--$doublePrice--originPrice--$originPrice")

                viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).paint.isAntiAlias = true
                viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).paint.flags =
                    Paint.STRIKE_THRU_TEXT_FLAG
                if (priceStr.contains(",")) {
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).text =
                        getFormatPrice(originPrice.replace(".", ","))
                } else {
                    viewRoot.findViewById<TextView>(R.id.tv_origin_price_wa).text =
                        getFormatPrice(originPrice)
                }

                // The label shows the complement of the paid share, so a stored value of 75 gives
                // "25% off".
                val percentStr =
                    (100 - intPrice).toString() + "% " + UIUtils.getString(R.string.off)//已优惠
                viewRoot.findViewById<TextView>(R.id.tvPercentWa).text = percentStr
            }
        }
        // The sale price is set in both branches, with a fallback when the store has no details
        // for this SKU.
        viewRoot.findViewById<TextView>(R.id.tv_price_wa).text =
            getFormatPrice(skuDetail?.price ?: "$18.99")
    }

    /**
     * Fills the Wb row with a fixed 0.75 ratio, so a store price of 29.99 gives an original price
     * of 29.99 / 0.75 = 39.99 and the label always reads 25% off.
     */
    private fun showBuyWbView(skuDetailMap: HashMap<String, SkuDetails>) {
        val skuDetail = skuDetailMap[AppKeyAndIdConfig.getInstance().getSKU_WB_GOLD_YEARLY()]
        val priceStr = skuDetail?.price ?: "$ 29.99"
        viewRoot.findViewById<TextView>(R.id.tv_price_wb).text = getFormatPrice(priceStr)
        if (skuDetail == null) {
            viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility = View.GONE
        }
        val percent = 75 / 100f
        val priceNum = UIUtils.getPriceNum(priceStr)
        var unitPrice = priceStr.replace(priceNum, "")
        if (priceStr.contains(",")
        ) {
            unitPrice = priceStr.replace(priceNum.replace(".", ","), "")
        }

        val doublePrice = UIUtils.getDouble(priceNum)
        var originPrice = if (ToolUtil.isStartWithNumber(priceStr)) {
            String.format(Locale.US, "%.2f", doublePrice / percent) + unitPrice
        } else {
            unitPrice + String.format(Locale.US, "%.2f", doublePrice / percent)
        }
        KLog.e("success: percent--$percent--priceNum--$priceNum--unitPrice--$unitPrice--doublePrice--$doublePrice--originPrice--$originPrice")
        viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).paint.isAntiAlias = true
        viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).paint.flags =
            Paint.STRIKE_THRU_TEXT_FLAG
        if (priceStr.contains(",")) {
            originPrice = originPrice.replace(".", ",")
            viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).text = getFormatPrice(originPrice)
        } else {
            viewRoot.findViewById<TextView>(R.id.tv_origin_price_wb).text = getFormatPrice(originPrice)
        }
        viewRoot.findViewById<TextView>(R.id.tvPercentWb).text = 25.toString() + "% " + UIUtils.getString(R.string.off)
    }

    /**
     * Adds a space between a leading currency symbol and the amount, so "$18.99" becomes "$
     * 18.99". Strings that already contain a space, start with a digit or contain no digit are
     * returned unchanged.
     */
    private fun getFormatPrice(priceStr: String): String {
        if (priceStr.contains(" ")) return priceStr
        // Each single character is tested, so the pattern matches exactly when that character is a
        // digit.
        val pattern: Pattern = Pattern.compile("[0-9]*")
        var firDigitIdx = 0
        run secLoop@{
            for (i in priceStr.indices) {
                val matcher = pattern.matcher("" + priceStr[i])
                if (matcher.matches()) {
                    firDigitIdx = i
                    return@secLoop
                }
            }
        }
        // When no digit is found the index stays 0, the head is empty and the original string is
        // returned.
        val priceHead = priceStr.substring(0, firDigitIdx)
        val priceFoot = priceStr.substring(firDigitIdx, priceStr.length)
        return if (TextUtils.isEmpty(priceHead)) priceStr else "$priceHead $priceFoot"
    }

    fun show() {
        this.mDialog.show()
    }

    fun dismiss() {
        mDialog.dismiss()
    }

    fun isShowing(): Boolean {
        return mDialog.isShowing
    }

    /**
     * Any failure while filling prices closes the dialog rather than showing partly filled rows.
     */
    fun showErrorView() {
        mDialog.dismiss()
    }

    /**
     * Each callback runs right before the dialog dismisses itself.
     */
    interface OnDialogButtonClickListener {
        fun onBuy(buySku: String)

        fun onFree()

        /**
         * 点击退出
         */
        fun onCancel()

        fun onLogin()
    }

    /**
     * Must run after construction and before show for the rows to be correct; showAddView picks
     * add mode, and isHadBuyWa picks which single row sits next to the add-only row.
     */
    @SuppressLint("SetTextI18n")
    fun showPrice(
        pricePercent: List<PricePercent>, skuDetailMap: HashMap<String, SkuDetails>, showUserLoginBtn: Boolean,
        showAddView: Boolean, isHadBuyWa: Boolean
    ) {
        try {
            // Without the flag the login link is hidden; with it the next check decides, so the
            // showUserLoginBtn and isHadBuyWa result here is overridden when the flag is set.
            viewRoot.findViewById<TextView>(R.id.btnLogin).visibility = if (!AppKeyAndIdConfig.getInstance().isHasWsid) View.INVISIBLE else {
                if (showUserLoginBtn || isHadBuyWa) View.INVISIBLE else View.VISIBLE }
            // With the flag set, the link shows unless isTransBusiness is true, and debug builds
            // always show it.
            if (AppKeyAndIdConfig.getInstance().isHasWsid) {
                viewRoot.findViewById<TextView>(R.id.btnLogin).visibility = if (!SaveUtils.isTransBusiness()
                    || UIUtils.isDebug()) View.VISIBLE else View.INVISIBLE
            }
            //显示WA  WB
            var canShowWa = false
            var canShowWb = false
            var canShowPackage = false
            var canShowWaWbAdd = false
            // In standard mode a user-center dialog shows both single rows with Wa preselected;
            // otherwise isTransBusiness picks Wb or Wa, and the package row is always shown.
            if (!showAddView) {
                canShowWa = isFromUserCenter || !SaveUtils.isTransBusiness()
                canShowWb = if (isFromUserCenter) true else SaveUtils.isTransBusiness()
                canShowPackage = true
                canShowWaWbAdd = false
                // These assignments go through the box listeners, so checking one box here also
                // clears the other three.
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWa).isChecked = isFromUserCenter || !SaveUtils.isTransBusiness()
                viewRoot.findViewById<CheckBox>(R.id.cbCheckWb).isChecked = if(isFromUserCenter) false else SaveUtils.isTransBusiness()
                viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility =
                    if(isFromUserCenter) View.VISIBLE else if (SaveUtils.isTransBusiness()) View.GONE else View.VISIBLE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.GONE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility =
                    if(isFromUserCenter) View.VISIBLE else if (SaveUtils.isTransBusiness()) View.VISIBLE else View.GONE
                viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.VISIBLE

                viewRoot.findViewById<RelativeLayout>(R.id.viewWa).setBackgroundResource(R.mipmap.wuts_bill_item_bg)
                viewRoot.findViewById<RelativeLayout>(R.id.viewWb).setBackgroundResource(R.mipmap.wuts_bill_item_bg)
                viewRoot.findViewById<LinearLayout>(R.id.viewIntro).visibility = View.GONE
            } else {
                // Inside this else showAddView is always true, so the two branches cover every
                // case: with Wa already bought, Wb and the add-only row are shown; otherwise Wa
                // and the add-only row are shown.
                if (showAddView && isHadBuyWa) {
                    canShowWa = false
                    canShowWb = true
                    canShowPackage = false
                    canShowWaWbAdd = true
                    viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = true
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility = View.GONE
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.VISIBLE
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility = View.VISIBLE
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.GONE
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWb).setBackgroundResource(R.mipmap.wuts_bg_buy_dialog_dark)
                    viewRoot.findViewById<LinearLayout>(R.id.viewIntro).visibility = View.VISIBLE
                    viewRoot.findViewById<TextView>(R.id.btnLogin).visibility = View.INVISIBLE
                } else if (showAddView && !isHadBuyWa) {
                    canShowWa = true
                    canShowWb = false
                    canShowPackage = false
                    canShowWaWbAdd = true
                    viewRoot.findViewById<CheckBox>(R.id.cbAddOnlyCheck).isChecked = true
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWa).visibility = View.VISIBLE
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWbAddOnly).visibility = View.VISIBLE
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWb).visibility = View.GONE
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWaAndWb).visibility = View.GONE
                    viewRoot.findViewById<RelativeLayout>(R.id.viewWa).setBackgroundResource(R.mipmap.wuts_bg_buy_dialog_dark)
                    viewRoot.findViewById<LinearLayout>(R.id.viewIntro).visibility = View.VISIBLE
                }
            }
            // Rows are filled only for the products chosen above, so hidden rows keep their layout
            // text.
            if (canShowWa) {
                showBuyWaView(pricePercent, skuDetailMap)
            }
            if (canShowWb) {
                showBuyWbView(skuDetailMap)
            }
            if (canShowPackage) {
                showBuyWaAndWbView(skuDetailMap)
            }
            if (canShowWaWbAdd) {
                showBuyAddOnlyView(skuDetailMap, isHadBuyWa)
            }
            // The gradient is applied in every mode, including when the add-only row is hidden.
            setGradientPrice(viewRoot.findViewById(R.id.tvPriceAddOnlyWaWb))
            // Runs after the fill calls because showBuyWaView and showBuyWbView may make the
            // discount labels visible, and add mode hides them again.
            if (canShowWaWbAdd) {
                viewRoot.findViewById<TextView>(R.id.tvPercentWa).visibility = View.GONE
                viewRoot.findViewById<TextView>(R.id.tvPercentWb).visibility = View.GONE
            }
        } catch (e: Exception) {
            showErrorView()
        }
    }

    /**
     * Replaces any dismiss listener already set on the dialog and runs the lambda on every
     * dismissal, including those made from the button handlers.
     */
    fun setOnDismissListener(function: () -> Unit) {
        mDialog.setOnDismissListener { function.invoke() }
    }

    /**
     * Call before showPrice and before the user can press Buy, since both read this flag.
     */
    fun fromUserCenterPage() {
        isFromUserCenter = true
    }

    /**
     * Clears the header image so the view drops its reference to the decoded advert bitmap; the
     * dialog itself is not dismissed here.
     */
    fun destroy() {
        viewRoot.findViewById<ImageView>(R.id.ivDrag)?.setImageBitmap(null)
    }

}
