/*
 * Shows the transfer-failure screen: an image, a failure message, a retry button and a two-colour
 * feedback link. create passes a temporary path through the fragment arguments, and initView reads
 * it back and hands it to PinyinUtil. setFailMsg may arrive before or after the view exists, so it
 * sets the text when the view is present and also stores the message for initView. Both buttons
 * record an analytics event through getResult before acting.
 */
package com.ws.socialtransfer.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.step_childs.TransferActivity
import com.ws.socialtransfer.util.PinyinUtil

import kotlinx.android.synthetic.main.to_ios_fragment_transfer_fail.*

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

class TransferFailFragment : BaseFragment() {

    /**
     * Message kept from setFailMsg so that initView can show it later; while null, the layout's
     * own text stays.
     */
    private var failMessage: String? = null

    private var tmpPath: String? = null

    override fun lazyLoad(view: View) {
    }

    override fun initData() {
    }

    override fun initView() {


        // read the screen info
        val metrics = resources.displayMetrics
        val screenHeight = metrics.heightPixels.toFloat()
        val density = metrics.density
        // Screen height in dp. For example, 1920 px at density 3.0 gives 640 dp, so the image
        // keeps its size, while 1280 px at 2.5 gives 512 dp, which is below 600 and shrinks the
        // image.
        val pxToDpi = screenHeight / density
        if (pxToDpi < 600) {
            // handle the small device
            iv_fail.layoutParams = (iv_fail.layoutParams as LinearLayout.LayoutParams).apply {
                width = UIUtils.dip2Px(192)
                height = UIUtils.dip2Px(192)
            }
        }

        tmpPath = arguments?.getString("tmpPath")
        // A missing argument is passed on as an empty string.
        PinyinUtil.setTmpPath(tmpPath ?: "")
        btn_try_fail.setOnClickListener {
            KLog.e("TransferFailFragment", "Click_Retry")
            getResult("Click_Retry")
            (parentFragment as IBaseFragment.FragmentListener<TransferActivity.TransferPage>).onFragmentCallback(TransferActivity.TransferPage.Failed, "")
        }
        refreshText()
        tv_feedback1_fail.setOnClickListener {
            KLog.e("TransferFailFragment", "Click_Retry")
            getResult("Click_Feedback")
            // Opens the feedback screen through an implicit action built from the app's package
            // name.
            startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
        }
        // Runs only when setFailMsg was called before the view existed; an empty message falls
        // back to the default failure title.
        failMessage?.apply {
            tv_fail_msg.text = if (!TextUtils.isEmpty(this)) this else UIUtils.getString(R.string.transfer_fail_title)
        }
    }

    private fun getResult(resultName: String) {
        // The try flag from SaveUtils picks between the trial and the authorized event chains;
        // both record the button name under the Fail click event.
        val isInternalTest = SaveUtils.getIsTry()
        if (isInternalTest) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Result_Page,
                AppAnalytics.Trial_Completed,
                AppAnalytics.Trial_Completed_Result,
                AppAnalytics.Trial_Completed_Result_Fail,
                AppAnalytics.Trial_Completed_Result_Fail_Click,
                resultName
            )
        } else {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Result_Page,
                AppAnalytics.Authorized_Completed,
                AppAnalytics.Authorized_Completed_Result,
                AppAnalytics.Authorized_Completed_Result_Fail,
                AppAnalytics.Authorized_Completed_Result_Fail_Click,
                resultName
            )
        }
    }

    override fun layoutId() = R.layout.to_ios_fragment_transfer_fail

    fun setFailMsg(msg: String) {
        KLog.d("transfer fail:$msg")
        // The synthetic view lookup gives null before the view is created, so the text is set only
        // once the layout exists, while the message is stored either way.
        if (tv_fail_msg != null) {
            tv_fail_msg.text = if (!TextUtils.isEmpty(msg)) msg else UIUtils.getString(R.string.transfer_fail_title)
        }
        failMessage = msg
    }

    private fun refreshText() {
        val feedbackTxt1 = UIUtils.getString(R.string.transfer_done_feedback1) + " "
        val feedbackTxt2 = UIUtils.getString(R.string.transfer_done_feedback2)
        // For example, parts "A" and "B" give "A B"; the first span covers 0 to 2, including the
        // space, and the second covers 2 to 3.
        val textFeedback = feedbackTxt1 + feedbackTxt2
        val spannableString = SpannableString(textFeedback)
        // requireContext throws when the fragment is detached; the exception is logged and the
        // text is still assigned, possibly without colours.
        try {
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#CC2F3136")),
                0,
                feedbackTxt1.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.color_338DFC)),
                feedbackTxt1.length, feedbackTxt1.length + feedbackTxt2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            KLog.e("e:$e")
        }
        tv_feedback1_fail.text = spannableString
        // LinkMovementMethod lets clickable spans inside the text respond to touches.
        tv_feedback1_fail.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        /**
         * Storing tmpPath in the arguments bundle keeps it across fragment recreation, and
         * initView reads it back.
         */
        fun create(tmpPath: String): TransferFailFragment {
            val fragment = TransferFailFragment()
            fragment.arguments = Bundle().apply {
                putString("tmpPath", tmpPath)
            }
            return fragment
        }
    }
}
