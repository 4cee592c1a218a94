/*
 * Shows the final guide screen after a restore, with the step indicator marked done and the step
 * texts and images filled in; transfer type 1 selects an alternate image set. initView fills the
 * static content once. onResume calls refreshInstallBtn each time, so step two and the main button
 * follow whether the target app's package is installed, switching between an install action and a
 * launch action. Pressing back does not close the screen; it posts a RestartAppEvent on RxBus with
 * the configured home name.
 */
package com.ws.wutsandroid.activity

import android.content.Intent
import android.text.Html
import android.view.View

import androidx.core.text.HtmlCompat

import tracking.AnalyticsTracker
import com.ws.wutsandroid.R
import com.ws.wutsandroid.widget.PageType
import com.ws.wutsandroid.widget.ToAndroidStepView

import kotlinx.android.synthetic.main.activity_to_and_guide.*

import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StartAppUtil
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

import runner.ActivityRunner

/**
 * 恢复完成 跳转安装wharsapp
 * 无法回新手指引
 */
class GuideToAndActivity : AppToAndBaseActivity() {

    override fun layoutId(): Int {
        return R.layout.activity_to_and_guide
    }

    override fun showSignAction(): Boolean = false

    override fun initView() {
        initToolBar(this, "")

        to_android_done_title.text = UIUtils.getString(R.string.to_android_done_title)
        btn_install.text = UIUtils.getString(R.string.install_whatsapp)

        // Selecting the restore page before calling done() shows the indicator as completed at the
        // restore stage.
        viewStep.changePage(PageType.Restore)
        viewStep.done()

        // With the navigation icon removed and a listener that only logs, the toolbar gives no way
        // to leave this screen.
        mToolbar?.setNavigationIcon(null)

        mToolbar?.setNavigationOnClickListener {
            KLog.d(TAG, "click")
        }

        KLog.e(TAG,"into guide ")
        AnalyticsTracker.reportIsTry(SaveUtils.getIsTry())
        tv_to_android_done_step2.text = HtmlCompat.fromHtml(UIUtils.getString(R.string.to_android_done_step2), 2)
        val countryCode = SaveInstanceUtil.getInstance().getPhoneCode()
        // The placeholder gets the country code and number joined, e.g. code 44 yields "+44 "
        // followed by the stored phone number.
        val guide_install_two =
            String.format(
                UIUtils.getString(R.string.guide_install_two)!!,
                "+$countryCode ${getPhoneNumber()}"
            )
        tv_to_android_done_step3.text = Html.fromHtml(guide_install_two)
        tv_to_android_done_step4.text = HtmlCompat.fromHtml(UIUtils.getString(R.string.guide_install_three), 2)
        // Only transfer type 1 swaps in the alternate images; refreshInstallBtn may replace the
        // step two image again on resume.
        if (SaveUtils.getTransType() == 1) {
            iv_img_to_android_done_step2.setImageResource(R.mipmap.img_to_android_done_wb_step1)
            iv_img_to_android_done_step3.setImageResource(R.mipmap.img_to_android_done_wb_step2)
            iv_img_to_android_done_step4.setImageResource(R.mipmap.img_to_android_done_wb_step3)
        }

        tvResultTip.text = UIUtils.getString(R.string.guide_whutstips)

        // Both done buttons are hidden, so the install button is the only main action.
        btn_trial_done.visibility = View.GONE
        btn_trans_done.visibility = View.GONE

        tv_video.setOnClickListener {
            openWithWeb(this,
                R.string.video_title,
                "https://download.cydalin.com/mobiletransapp/app/wutsapper-to-android.mp4")
        }
        tv_feedback1.text = HtmlCompat.fromHtml(String.format(
            UIUtils.getString(R.string.data_string_format),
            UIUtils.getString(R.string.restore_tips),
            UIUtils.getString(R.string.transfer_done_feedback2)
        ), 2)

        tv_feedback1.setOnClickListener {
            // The action string is built from the app's own package name; startActivity throws
            // ActivityNotFoundException if no activity handles it.
            val intent = Intent("${UIUtils.getPackageName()}.action.FEEDBACK")
            startActivity(intent)
        }
        ActivityRunner.run(this) {
        }
    }

    override fun initData() {
    }

    /**
     * super is not called, so the activity is not finished here; the screen stays until whatever
     * receives the posted event acts on it.
     */
    override fun onBackPressed() {
        RxBus.getInstance().post(RestartAppEvent(false, AppKeyAndIdConfig.getInstance().getAPP_HOME_NAME()))
    }

    override fun onResume() {
        super.onResume()
        // Running on every resume lets the button change after the user returns from installing
        // the app.
        refreshInstallBtn()
    }

    private fun refreshInstallBtn(){
        val appType = SaveUtils.getTransType()
        // The transfer type picks which package is checked, so both branches below depend on it.
        if (FileUtils.checkAppInstalled(this,TransAppUtil.getAppPackage(appType))) {
            // When installed, step two, its image and the button all switch to the open-app state.
            tv_to_android_done_step2.text = HtmlCompat.fromHtml(UIUtils.getString(R.string.guide_install_tips1_1), 2)
            if (appType == 1) {
                iv_img_to_android_done_step2.setImageResource(R.mipmap.img_to_android_done_wb_step1_1)
            } else {
                iv_img_to_android_done_step2.setImageResource(R.mipmap.img_to_android_done_step2_1)
            }
            btn_install.text = UIUtils.getString(R.string.open_whatsapp)
            btn_install.setOnClickListener {
                UIUtils.launchApp(this, TransAppUtil.getAppPackage())
            }
        } else {
            try {
                // This event is sent on every resume while the package is missing, and the button
                // keeps the install text set in initView.
                sendEvent("Convert_Process", "WhatsApp_Install", "NO")
                btn_install.setOnClickListener {
                    StartAppUtil.startWhatsApp(this@GuideToAndActivity)
                }
            } catch (e: Exception) {
                KLog.e(TAG, "initView: ${e.localizedMessage}")
            }
        }

    }
}
