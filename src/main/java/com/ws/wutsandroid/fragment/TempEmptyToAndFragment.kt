/*
 * Shows a failure page with a retry button, a feedback link and a two-part feedback hint. Retry
 * reports TransferPage.Failed to the host activity. The feedback text view opens the feedback
 * screen and also carries the styled text built by refreshText.
 */
package com.ws.wutsandroid.fragment

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ws.wutsandroid.R
import com.ws.wutsandroid.activity.TransferToAndActivity
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * tempEmpty to anroid
 */
class TempEmptyToAndFragment : BaseFragment() {

    override fun layoutId(): Int = R.layout.fragment_to_and_iostemp_empty
    override fun initData() {
    }

    override fun initView() {
        requireView().findViewById<TextView>(R.id.tv_fail_title).setText(UIUtils.getString(R.string.no_ios_tmp))
        // The host activity must implement FragmentListener for TransferPage, or this cast throws
        // when the button is tapped.
        requireView().findViewById<Button>(R.id.btn_retry).setOnClickListener {
            (activity as IBaseFragment.FragmentListener<TransferToAndActivity.TransferPage>).onFragmentCallback(
                TransferToAndActivity.TransferPage.Failed,
                ""
            )
        }

        //反馈
        requireView().findViewById<TextView>(R.id.tv_feedback1_fail).setOnClickListener {
            // This is an implicit intent whose action is the package name plus .action.FEEDBACK,
            // and startActivity throws if nothing handles it.
            startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"));
        }
        refreshText()
    }

    override fun lazyLoad(view: View) {
    }

    private fun refreshText() {
        var content1 = UIUtils.getString(R.string.copy_failed_tips)+" ";
        var content2 = UIUtils.getString(R.string.transfer_done_feedback2);
        val ssb = SpannableString(content1 + content2);
        // If setting a span throws, the error is logged and the text is still set, only without
        // that styling.
        try {
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#CC2F3136")), content1.length,
                content1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Colors content2, starting where content1 ends; with a 10-character tip, content1 is
            // 11 long including the space, so indices 11 to the end are colored.
            ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(this.requireContext(),R.color.color_338DFC)), content1.length,
                content1.length + content2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (e: java.lang.Exception) {
            e.printStackTrace();
            KLog.e("e:" + e)
        }

        requireView().findViewById<TextView>(R.id.tv_feedback1_fail).text = ssb;

        requireView().findViewById<TextView>(R.id.tv_feedback1_fail).movementMethod =(LinkMovementMethod.getInstance())
    }
}
