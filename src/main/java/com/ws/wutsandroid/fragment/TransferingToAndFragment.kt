/*
 * Shows transfer progress as a bar plus a percent label, above an intro text whose inline FAQ icon
 * opens a popup. initView stores the bar and label so that setProcess, called from outside, can
 * update them. initData builds the clickable intro text; its click handler creates the popup on
 * first use and reuses it after that. onPause dismisses the popup whenever the fragment leaves the
 * foreground.
 */
package com.ws.wutsandroid.fragment

import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.ws.wutsandroid.R
import kotlinx.android.synthetic.main.fragment_transfering_to_and.*
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.FAQPopupWindows
import mt.cydalin.baselibrary.widget.VerticalImageSpan

class TransferingToAndFragment : BaseFragment() {
    private var mProgress: Int = 0
    /**
     * Null until initView runs. Until then, setProcess only records the value and does not touch
     * any views.
     */
    private var mPbTransfer: ProgressBar? = null
    private  var tvTransPro : TextView? = null

    private var popup: FAQPopupWindows? = null

    override fun initView() {
        mPbTransfer = pb_transfer
        tvTransPro = tv_trans_pro
        KLog.e("TransferPage.TransferingFragment")
    }

    override fun onPause() {
        popup?.dismiss()
        super.onPause()
    }

    override fun layoutId(): Int {
        return R.layout.fragment_transfering_to_and
    }

    override fun initData() {
        // Sets the colour used for the tap highlight on the clickable span, so taps show no
        // visible highlight against a white background.
        tvTransferIntro.highlightColor = Color.WHITE

        val faqImageDrawableSpan:VerticalImageSpan? = UIUtils.getFAQImageDrawableSpan() //获取faq的spannable内容
        tvTransferIntro.text = UIUtils.getFaqTxtSpan(R.string.transfer_data_tip,faqImageDrawableSpan){
            //点击事件
            sendEvent("Click_FAQ_Transferring","")
            // location[1] holds the text view's on-screen y position, which is passed to the popup
            // as a vertical reference.
            val location = IntArray(2)
            tvTransferIntro.getLocationOnScreen(location)
            if(popup == null){
                popup = FAQPopupWindows(requireContext(), UIUtils.getString(R.string.transfer_faq_title),UIUtils.getString(R.string.transfer_faq_detail))
            }
            // Uses the span's measured position when it is known (showX >= 0), shifting it 16dp
            // right and 42dp down. Otherwise it falls back to anchoring the popup on the clicked
            // view. `it!!` throws if the callback passes null.
            if(faqImageDrawableSpan != null && faqImageDrawableSpan.showX >= 0){
                popup?.showPopupWindowByXY(
                    it!!,
                    faqImageDrawableSpan.showX + UIUtils.dip2Px(16),
                    UIUtils.dip2Px(42),
                    location[1],
                    faqImageDrawableSpan.topX
                )
            }else{
                popup?.showPopupWindow(it!!)
            }

        }
        // Without LinkMovementMethod, the clickable span in the text would not receive taps.
        tvTransferIntro.movementMethod = LinkMovementMethod.getInstance()


    }

    override fun lazyLoad(view: View) {
    }

    /**
     * Example: setProcess(42) sets the label to "42%" and the bar to 42. The value is not clamped,
     * and nothing is displayed if the views are not yet bound.
     */
    fun setProcess(process: Int) {
        this.mProgress = process
        if (mPbTransfer != null) {
            tvTransPro!!.text = "%d".format(process) + "%"
            mPbTransfer!!.progress = mProgress
        }
    }

}
