/*
 * Shows the last screen of a transfer as a fragment: a title, a two-colour feedback line, and
 * either a quit button or a trial-to-purchase button, picked by SaveUtils.getIsTry(). When the
 * host passes arguments through setUIArguments, the screen refreshes, marks the transfer status as
 * true, deletes working folders in the background unless tmpPath is empty or contains "tmp/", and
 * logs completion analytics. getResult logs click outcomes under either the trial or the
 * authorized category. onDestroyView logs a return click and resets the transfer status set in
 * setUIArguments.
 */
package com.ws.socialtransfer.activity.step_childs

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity

import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

import runner.ActivityRunner

class TransferDoneActivity : BaseFragment() {
    /**
     * Filled from the "tmpPath" argument in setUIArguments, where its value decides whether the
     * folder cleanup runs.
     */
    private var tmpPath: String? = ""

    /**
     * Picks the analytics category from SaveUtils.getIsTry(). A null or empty result logs nothing
     * in either branch.
     */
    private fun getResult(result: String?) {
        if (SaveUtils.getIsTry()) {
            if (!TextUtils.isEmpty(result)) {
                SparrowAnalytics.getInstance()
                    .collectExperience(
                        AppAnalytics.Result_Page, AppAnalytics.Trial_Completed,
                        AppAnalytics.Trial_Completed_Result_Success_Click, result
                    )
            }

        } else {
            if (!TextUtils.isEmpty(result)) {
                SparrowAnalytics.getInstance()
                    .collectExperience(
                        AppAnalytics.Result_Page, AppAnalytics.Authorized_Completed,
                        AppAnalytics.Authorized_Completed_Result_Success_Click, result
                    )
            }

        }
    }

    /**
     * Builds "feedback1 feedback2" with the first part in a fixed dark colour and the second in
     * R.color.color_338DFC. A tap anywhere on the TextView starts an implicit intent whose action
     * is the package name plus ".action.FEEDBACK".
     */
    private fun refreshText() {
        val content1 = UIUtils.getString(R.string.transfer_done_feedback1) + " "
        val content2 = UIUtils.getString(R.string.transfer_done_feedback2)
        val spannableString = SpannableString(content1 + content2)
        try {
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#CC2F3136")),
                0, content1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Colors content2 only. content1's length includes the appended space, so the space
            // is not blue.
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.color_338DFC)),
                content1.length, content1.length + content2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            requireView().findViewById<TextView>(R.id.tv_feedback1).setOnClickListener {
                startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
            }
        } catch (e: Exception) {
            // If a span or the listener setup throws, the error is only logged and the text is
            // still set below, possibly without colours or the click handler.
            e.printStackTrace()
            KLog.e("e:$e")
        }
        requireView().findViewById<TextView>(R.id.tv_feedback1).text = spannableString
        requireView().findViewById<TextView>(R.id.tv_feedback1).movementMethod =
            LinkMovementMethod.getInstance()

    }

    private fun refreshUI() {
        //UI逻辑：试用时只显示引导购买的按钮，否则只显示退出按钮。
        requireView().findViewById<Button>(R.id.btn_trans_done)
            ?.setVisibility(if (SaveUtils.getIsTry()) View.GONE else View.VISIBLE)
        requireView().findViewById<Button>(R.id.btn_trial_done)
            ?.setVisibility(if (SaveUtils.getIsTry()) View.VISIBLE else View.GONE)
        requireView().findViewById<TextView>(R.id.tv_trans_title)
            ?.setText(if (SaveUtils.getIsTry()) UIUtils.getString(R.string.trial_transfer_suceess) else UIUtils.getString(R.string.transfer_suceess))
    }

    /**
     * Both buttons get listeners here whatever their visibility; refreshUI then hides one, so only
     * the listener of the visible button can run.
     */
    override fun initView() {
        requireView().findViewById<TextView>(R.id.tv_done_title)
            .setText(UIUtils.getString(R.string.wuts_transfer_done_iphone_lead_tips))
        refreshText()
        requireView().findViewById<Button>(R.id.btn_trans_done).setOnClickListener {
            // The double-click guard stops a quick second tap from logging "Click_Quit" twice or
            // finishing twice.
            if (!ClickUtil.isFastDoubleClick()) {
                getResult("Click_Quit")
                //当前就是退出功能
                activity?.finish()
            }
        }
        requireView().findViewById<Button>(R.id.btn_trial_done).setOnClickListener {
            if (!ClickUtil.isFastDoubleClick()) {
                //跳转购买页面
                SaveUtils.getInstance(UIUtils.getContext()).putBoolean(
                    "redirect buy", true
                )
                toNextPage(AllStepActivity.StepPage.Billing, Bundle())
            }
        }

        refreshUI()
    }

    override fun layoutId(): Int {
        return R.layout.to_ios_fragment_transfer_done
    }

    override fun initData() {
    }
    /**
     * Finishes the host activity only when the gold yearly SKU ends with "_number" and the
     * transfer type is not 1; for example "x_number" with type 2 finishes. The superclass result
     * is returned in every case.
     */
    override fun onBackPress(): Boolean {
        val sku: String = AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()
        if (sku.endsWith("_number") && SaveUtils.getTransType() != 1) {
            activity?.finish()
        }
        return super.onBackPress()
    }
    override fun onDestroyView() {
        // Logs the return click and clears the transfer status, undoing saveTransStatus(true) from
        // setUIArguments.
        getResult("Click_Return")
        SaveUtils.saveTransStatus(false)
        super.onDestroyView()
    }

    override fun setUIArguments(arguments: Bundle?) {
        super.setUIArguments(arguments)
        KLog.e(
            "TransferDoneActivity",
            "initView: isFree -- " + SaveUtils.getIsTry() + " tmpPath-- " + arguments?.getString("tmpPath")
        )
        // requireView() throws if the fragment's view does not exist yet, so arguments must arrive
        // after view creation because refreshUI reads views.
        requireView()
        refreshUI()
        tmpPath = arguments?.getString("tmpPath")
        SaveUtils.saveTransStatus(true)
        // Cleanup is skipped for an empty path or any path containing "tmp/". "/data/tmp/a" is
        // only logged, while "/sdcard/work" is deleted below.
        if (TextUtils.isEmpty(tmpPath) || tmpPath!!.contains("tmp") && tmpPath!!.contains(
                "tmp/"
            )
        ) {
            KLog.e(
                "TransferDoneActivity",
                "initView:tmpPath-- " + tmpPath
            )
        } else {
            // Deletes the transfer folder plus two folders under the WhatsApp data path in the
            // background, and clears the need-merge flag between these deletions.
            ToIosApplication.getInstance().deleteFileFolderInBackground(
                tmpPath,
                TAG
            )
            ToIosApplication.getInstance().deleteFileFolderInBackground(
                BaseApplication.getInstance().getWhatsAppDataPath() + "/wss_app/",
                TAG
            )
            SaveUtils.saveNeedMergeIosData(false)
            ToIosApplication.getInstance().deleteFileFolderInBackground(
                BaseApplication.getInstance().getWhatsAppDataPath() + "iosback_merge/",
                TAG
            )
        }
        getResult("")
        // The completion-success event goes to the trial or the authorized category, matching the
        // button shown by refreshUI.
        if (SaveUtils.getIsTry()) {
            SparrowAnalytics.getInstance()
                .collectExperience(
                    AppAnalytics.Result_Page, AppAnalytics.Trial_Completed,
                    AppAnalytics.Trial_Completed_Result,
                    AppAnalytics.Trial_Completed_Result_Success
                )
        } else {
            SparrowAnalytics.getInstance()
                .collectExperience(
                    AppAnalytics.Result_Page, AppAnalytics.Authorized_Completed,
                    AppAnalytics.Authorized_Completed_Result,
                    AppAnalytics.Authorized_Completed_Result_Success
                )
        }

        // These three judgment events always carry the fixed values "Installed", "Closed" and
        // "Enough". This method checks none of those conditions.
        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.Authorize_Judgment, AppAnalytics.Start_Judgment_WhatsApp,
                AppAnalytics.If_Install_WhatsApp, "Installed"
            )
        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.Authorize_Judgment, AppAnalytics.Start_Judgment_FindMy,
                AppAnalytics.If_ClosedFindMy, "Closed"
            )
        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.Authorize_Judgment, AppAnalytics.Start_Judgment_Capacity,
                AppAnalytics.iOS_Capacity_Judgment, "Enough"
            )
        ActivityRunner.run(activity) {
        }
    }

    override fun lazyLoad(view: View) {
    }

}
