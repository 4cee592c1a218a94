/*
 * Shows a guide for a backup that has no key or password set. The page fills in two HTML step
 * texts, a four-image step carousel with an indicator, and one single image, all bound through
 * GuideHelper. On every resume a coroutine asks CryptType whether the backup is of the 12-or-14
 * type, stores the answer in is12or14Type, and relabels the button on the main thread. The Next
 * button reads that same flag: if it is true, a MainToIosChannel transfer starts; if it is false,
 * WhatsApp opens so the user can back up again. The flag stays false until the first check
 * finishes, so an early tap goes to WhatsApp.
 */
package com.cydalin.wutsapper.android.activity

import android.content.Intent
import android.view.LayoutInflater
import androidx.core.text.HtmlCompat
import com.connection.R
import com.ws.socialtransfer.activity.MainToIosChannel
import databinding.ActivityDisableKeyBinding
import guide.GuideHelper
import guide.GuideImageProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.basevb.BasevbActivity
import mt.cydalin.baselibrary.config.CryptType
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StartAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * 未开启密钥/密码备份的引导页面
 */
class DisableKeyActivity : BasevbActivity<ActivityDisableKeyBinding>() {

    private val tag = "DisableKeyActivity"
    /**
     * The coroutine in initBtnText writes this flag and onNextClick reads it; it holds the result
     * of the last check that finished.
     */
    private var is12or14Type = false

    companion object {
        /**
         * The caller must be usable as a Context and must be able to start activities, because it
         * is passed to both the Intent and startActivity.
         */
        fun start(activity: IBaseActivity) {
            activity.startActivity(Intent(activity, DisableKeyActivity::class.java))
        }
    }

    override fun inflateBinding(inflater: LayoutInflater): ActivityDisableKeyBinding {
        return ActivityDisableKeyBinding.inflate(inflater)
    }

    override fun initListener() {
        binding?.btnNext?.setOnClickListener {
            onNextClick()
        }
    }

    override fun initData() = Unit

    override fun initView() {
        val title = getString(R.string.encrypted_backup_transfer)
        initToolBar(this, title)
        // Reuses the step-2 string with every "2" replaced by "1", so any other "2" in that text
        // changes as well.
        binding?.tvStep1?.text =
            HtmlCompat.fromHtml(UIUtils.getString(R.string.get_key_screenshot_steps2).replace("2", "1"), 2)
        binding?.tvStep2?.text = HtmlCompat.fromHtml(UIUtils.getString(R.string.guide15disable_key_step2), 2)
        // The carousel gets its four images from GuideStepImages and drives the indicator; the
        // single image view gets SingleGuideImage and no indicator.
        GuideHelper.bind(this, binding?.rvGuide, GuideStepImages(), binding?.indicator)
        GuideHelper.bind(this, binding?.ivSingleGuide, SingleGuideImage(), null)

    }

    /**
     * 检查是否是12版或者14版的备份，并据此设置按钮文字
     */
    private fun initBtnText() {
        // launch is called on the activity itself. The button update is then switched to
        // Dispatchers.Main with withContext, so the view is only touched on the UI thread.
        launch {
            is12or14Type = CryptType.is12or14type(this@DisableKeyActivity)
            KLog.e(tag, "init btn text and is12or14type: $is12or14Type")
            withContext(Dispatchers.Main) {
                val btnNext = binding?.btnNext
                if (is12or14Type) {
                    btnNext?.text = getString(R.string.next)
                } else {
                    btnNext?.text = getString(R.string.rebackup)
                }
            }
        }
    }

    /**
     * Uses the cached flag rather than checking again.
     */
    private fun onNextClick() {
        if (is12or14Type) {
            startChannelTransfer()
        } else {
            startWhatsApp()
        }
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, coming back to the page after backing up again checks
        // the type again and updates the button text.
        initBtnText()
    }

    /**
     * 进入传输流程
     */
    private fun startChannelTransfer() {
        SparrowAnalytics.getInstance().collectEvent("Crypt15_No_Key_Password_Click_Next")
        // A new channel is made on each tap, and initDataApi is called before onGetStart, the same
        // order GuideCryptActivity uses.
        val channel = MainToIosChannel()
        channel.initDataApi(this)
        channel.onGetStart(this)
    }

    /**
     * 跳转到whatsapp进行备份
     */
    private fun startWhatsApp() {
        StartAppUtil.startWhatsApp(this)
    }

    /**
     * 只有一张引导图
     */
    inner class SingleGuideImage:GuideImageProvider(1) {
        /**
         * The provider declares a count of 1, and this returns the same image for any position.
         */
        override fun getImageRes(position: Int): Int {
            return R.mipmap.img_guide_crypt15_disable_key_02_01
        }
    }

    /**
     * Declares four images; any position outside 0 to 3 falls back to the step-1 image of the
     * chosen set.
     */
    inner class GuideStepImages:GuideImageProvider(4) {
        override fun getImageRes(position: Int): Int {
            // Read on each lookup, so each image follows the current setting: if it is true the wb
            // set is used, otherwise the standard set.
            if (SaveUtils.isTransBusinessBoolean()) {
                return when (position) {
                    0 -> R.mipmap.wut_img_guide_crypt15_wb_key_step1
                    1 -> R.mipmap.wut_img_guide_crypt15_wb_key_step2
                    2 -> R.mipmap.wut_img_guide_crypt15_wb_key_step3
                    3 -> R.mipmap.wut_img_guide_crypt15_wb_key_step4
                    else -> R.mipmap.wut_img_guide_crypt15_wb_key_step1
                }
            }
            return when (position) {
                0 -> R.mipmap.wut_img_guide_crypt15_key_step1_1
                1 -> R.mipmap.wut_img_guide_crypt15_key_step1_2
                2 -> R.mipmap.wut_img_guide_crypt15_key_step1_3
                3 -> R.mipmap.wut_img_guide_crypt15_key_step1_4
                else -> R.mipmap.wut_img_guide_crypt15_key_step1_1
            }
        }
    }
}
