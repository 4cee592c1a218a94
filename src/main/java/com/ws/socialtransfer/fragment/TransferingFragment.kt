/*
 * Shows the progress of an ongoing transfer: a percentage bar, an optional remaining-time
 * estimate, and an intro text with a tappable FAQ icon. `initView` binds the progress views, shows
 * an initial time estimate computed from the stored transfer size, and starts the bar at 1%. From
 * then on, other code is expected to call `showProcess` and `showRemainingTime`. `initData` builds
 * the FAQ span, whose click lazily creates a single popup and reuses it. `onPause` dismisses that
 * popup.
 */
package com.ws.socialtransfer.fragment

import android.graphics.Color
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.ws.socialtransfer.R
import com.ws.socialtransfer.util.PinyinUtil

import kotlinx.android.synthetic.main.to_ios_fragment_transfering.*

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.FAQPopupWindows

class TransferingFragment : BaseFragment() {
    /**
     * Last value shown. `showProcess` keeps it between 1 and 99 for the inputs it clamps.
     */
    private var progress = 0
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var faqPopup: FAQPopupWindows? = null

    override fun initData() {
        tvTransferIntro.setHighlightColor(Color.WHITE)
        val faqImageDrawableSpan = UIUtils.getFAQImageDrawableSpan()
        tvTransferIntro.text = UIUtils.getFaqTxtSpan(
            R.string.transfer_data_tip, faqImageDrawableSpan
        ) { view: View ->
            sendEvent("Click_FAQ_Transferring", "")
            // The text view's on-screen Y coordinate is passed to the popup so it can be placed
            // relative to the intro text.
            val location = IntArray(2)
            tvTransferIntro.getLocationOnScreen(location)
            // Created on the first tap only, then reused for later taps.
            if (faqPopup == null) {
                faqPopup = FAQPopupWindows(
                    requireContext(),
                    UIUtils.getString(R.string.transfer_faq_title),
                    UIUtils.getString(R.string.transfer_faq_detail)
                )
            }
            // Positions the popup next to the FAQ icon when the span has reported a non-negative
            // X. Otherwise it falls back to the popup's default placement.
            if (faqImageDrawableSpan != null && faqImageDrawableSpan.showX >= 0) {
                if (null != faqPopup) {
                    faqPopup!!.showPopupWindowByXY(
                        view,
                        faqImageDrawableSpan.showX + UIUtils.dip2Px(16),
                        UIUtils.dip2Px(42),
                        location[1],
                        faqImageDrawableSpan.topX
                    )
                }
            } else {
                if (null != faqPopup) {
                    faqPopup!!.showPopupWindow(view)
                }
            }
        }
        // Without `LinkMovementMethod`, taps on the clickable span would not reach the click
        // handler.
        tvTransferIntro.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun initView() {
        progressBar = pb_transfer
        progressText = tv_trans_pro
        KLog.e(TAG, "initView: income")
        val language = ToolUtil.getLanguage()
        if (language.startsWith("ar")) {
            // Aligns the time text to the right when the language code starts with "ar".
            tvTransferTime.gravity = Gravity.RIGHT
        }
        // The estimate is shown only when a stored transfer size above zero exists. Otherwise
        // `tvTransferTime` keeps its layout visibility.
        if (SaveUtils.getInstance(UIUtils.getContext()).getTransStore() > 0) {
            val time = PinyinUtil.getTransTimeByTransferSize(
                SaveUtils.getInstance(
                    UIUtils.getContext()
                ).transStore
            ).toInt()
            val transTimeStr = TimeUtil.formatSecondToTimeStr(time.toLong())
            showRemainingTime(
                UIUtils.getString(
                    R.string.remaining_time, transTimeStr
                )
            )
        }
        // Starts the bar at 1%, so it never shows an empty bar before the first real update.
        showProcess(1)
    }

    override fun layoutId(): Int {
        return R.layout.to_ios_fragment_transfering
    }

    override fun lazyLoad(view: View) {}
    override fun onPause() {
        // Dismisses the popup so it does not stay on screen after the fragment pauses.
        if (faqPopup != null) faqPopup!!.dismiss()
        super.onPause()
    }

    /**
     * Clamps the displayed value: 0 becomes 1 and anything at or above 100 becomes 99. For
     * example, 100 is shown as "99%".
     */
    fun showProcess(currentProgress: Int) {
        if (currentProgress == 0) {
            progress = 1
        } else if (currentProgress >= 100) {
            progress = 99
        } else {
            progress = currentProgress
        }
        KLog.e(TAG, "showProcess: $currentProgress")
        // `progressBar` and `progressText` are set together in `initView`, so calls made before
        // that only log and skip the UI update.
        if (progressBar != null) {
            progressText!!.text = "$progress%"
            progressBar!!.progress = progress
            KLog.e(TAG, "handleMessage: PROGRESS_SHOW--tvTransPro--$progress")
        }
    }

    fun showRemainingTime(timeStr: String) {
        KLog.d("getTransTimeByTransferSize  $timeStr")
        // An empty string hides the time view instead of showing a blank line.
        if (tvTransferTime != null && !TextUtils.isEmpty(timeStr)) {
            tvTransferTime.visibility = View.VISIBLE
            tvTransferTime.text = timeStr
        } else {
            tvTransferTime?.visibility = View.GONE
        }
    }

    companion object
}
