/*
 * Shows a failure screen with a title, a retry button and a two-coloured feedback line. Retry does
 * not navigate itself: it reports TransferActivity.TransferPage.Failed to the parent fragment
 * through its listener. Tapping the feedback line opens an activity by an implicit intent action.
 * initView wires the clicks and initData builds the styled text, so both views must exist before
 * either runs.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.step_childs.TransferActivity

import kotlinx.android.synthetic.main.to_ios_fragment_iostemp_empty.*

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class TempEmptyToAndFragment : BaseFragment() {
    override fun layoutId(): Int {
        return R.layout.to_ios_fragment_iostemp_empty
    }

    override fun initView() {
        tv_fail_title.text = UIUtils.getString(R.string.no_ios_tmp)
        // The cast assumes the parent fragment implements FragmentListener typed with
        // TransferActivity.TransferPage. Otherwise the tap throws ClassCastException.
        btn_retry.setOnClickListener {
            (parentFragment as IBaseFragment.FragmentListener<TransferActivity.TransferPage>).onFragmentCallback(
                TransferActivity.TransferPage.Failed,
                ""
            )
        }
        tv_feedback1_fail.setOnClickListener {
            // The action is the app's package name plus ".action.FEEDBACK". If no activity
            // declares that action, startActivity throws ActivityNotFoundException.
            startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
        }
    }

    override fun lazyLoad(view: View) {
    }

    override fun initData() {
        // The trailing space belongs to span1, so the grey span from 0 to span1.length includes
        // it.
        val span1 = UIUtils.getString(R.string.copy_failed_tips) + " "
        val span2 = UIUtils.getString(R.string.transfer_done_feedback2)
        val span: SpannableString = SpannableString(span1 + span2)
        try {
            span.setSpan(
                ForegroundColorSpan(Color.parseColor("#CC2F3136")),
                0, span1.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // The blue span covers exactly span2, from span1.length to the end, so the separating
            // space is not blue. For example, a 13-character span1 and 8-character span2 give
            // range 13..21.
            span.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.color_338DFC
                    )
                ),
                span1.length, span1.length + span2.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (e: Exception) {
            // If parseColor or getColor fails, the error is only logged. The text is still
            // assigned below, with just the spans applied before the failure.
            e.printStackTrace()
            KLog.e("e:" + e)
        }
        tv_feedback1_fail.text = span
        // Both spans only set colours. The tap on this view is handled by the click listener set
        // in initView.
        tv_feedback1_fail.movementMethod = LinkMovementMethod.getInstance();
    }


}
