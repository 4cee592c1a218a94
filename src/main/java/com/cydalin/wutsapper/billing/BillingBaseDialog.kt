/*
 * Base class for billing dialogs that wraps an Android Dialog held in mDialog. The constructor
 * calls dialogCreate, where subclasses can build the dialog, and subclasses fill prices through
 * showPrice. Callers attach an OnDialogButtonClickListener with initListener, then call show.
 * After that, show, dismiss, showErrorView, setOnDismissListener and isShowing all act on the same
 * mDialog.
 */
package com.cydalin.wutsapper.billing

import android.app.Dialog
import android.content.Context
import android.view.View

import com.android.billingclient.api.ProductDetails

import java.util.HashMap

abstract class BillingBaseDialog(var context: Context) {
    /**
     * Must be assigned before show, dismiss, isShowing or setOnDismissListener is used, because
     * reading an unassigned lateinit property throws.
     */
    lateinit var mDialog: Dialog
    lateinit var viewRoot: View
    var onDialogButtonClickListener: OnDialogButtonClickListener? = null
    var isFromUserCenter = false
    var showTryBtn = true
    var hasEventImage = false
    lateinit var addPriceIntroPopupWindows: AddPriceIntroPopupWindows

    open fun getLayoutId(): Int {
        return R.layout.wutsapper_dialog_layout_billing
    }

    init {
        showTryBtn = true
        this.context = context
        dialogCreate()
    }

    open fun dialogCreate() {

    }

    /**
     * Replaces the constructor's context and any earlier listener, and sets whether the try button
     * is shown.
     */
    fun initListener(context: Context, listener: OnDialogButtonClickListener, showTry: Boolean) {
        showTryBtn = showTry;
        this.context = context
        onDialogButtonClickListener = listener
    }

    fun show() {
        mDialog.show()
    }

    fun showErrorView() {
        mDialog.dismiss()
    }

    abstract fun showPrice(
        pricePercent: List<PricePercent>,
        skuDetailMap: HashMap<String, ProductDetails>,
        showUserLoginBtn: Boolean,
        showAddView: Boolean,
        isHadBuyWa: Boolean
    )

    open fun changeItemBackground() {

    }

    fun destroy() {

    }

    fun dismiss() {
        mDialog.dismiss()
    }

    fun setOnDismissListener(function: () -> Unit) {
        // Wraps the callback so the Dialog argument that the platform passes is dropped.
        mDialog.setOnDismissListener {
            function()
        }
    }

    fun fromUserCenterPage() {
        isFromUserCenter = true
    }

    val isShowing: Boolean
        get() = mDialog.isShowing

    interface OnDialogButtonClickListener {
        //点击购买
        fun onBuy(buySku: String)

        //点击登录
        fun onLogin()

        //使用免费
        fun onFree()

        //取消，关闭弹窗
        fun onCancel()
    }
}
