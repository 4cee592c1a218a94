/*
 * Lets the user choose how a Crypt15 backup is decrypted. Choosing key or password sets up
 * billing, tracking and the to-iOS mode, then starts the transfer channel. Choosing neither opens
 * DisableKeyActivity. Each choice logs a Crypt15_Restore_Type event with its own value.
 */
package com.cydalin.wutsapper.android.activity

import android.view.LayoutInflater
import com.connection.R
import com.cydalin.wutsapper.android.MyApplication
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.MainToIosChannel
import databinding.ActivityGuideCryptBinding
import mt.cydalin.baselibrary.basevb.BasevbActivity
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import tracking.TrackingHelper

/**
 * Crypt15的备份文件
 * 加密类型选择
 */
class GuideCryptActivity : BasevbActivity<ActivityGuideCryptBinding>() {

    /**
     * Created once per activity, so repeated taps call initDataApi and onGetStart on the same
     * object.
     */
    private val channel = MainToIosChannel()

    companion object {}

    override fun inflateBinding(inflater: LayoutInflater): ActivityGuideCryptBinding {
        return ActivityGuideCryptBinding.inflate(inflater)
    }

    override fun initListener() {
        binding?.btnKeyOrPassword?.setOnClickListener { startKeyOrPasswordFlow() }
        binding?.btnNoKeyPassword?.setOnClickListener { openDisableKeyPage() }
    }

    private fun openDisableKeyPage() {
        SparrowAnalytics.getInstance().collectEvent("Crypt15_Restore_Type", "No_Key_Password")
        DisableKeyActivity.start(this)
    }

    /**
     * 选择密钥或密码解密方式后进入传输流程
     */
    private fun startKeyOrPasswordFlow() {
        SparrowAnalytics.getInstance().collectEvent("Crypt15_Restore_Type", "Key_or_Password")
        MyApplication.getInstance().refreshBilling()

        // These settings are all applied before the channel is initialised and started.
        ToIosApplication.enabled = false

        TrackingHelper.setTracking(true)
        SaveUtils.setIsToIos(true)
        channel.initDataApi(this)
        channel.onGetStart(this)
    }

    override fun initData() = Unit

    override fun initView() {
        val title = getString(R.string.encrypted_backup_transfer)
        initToolBar(this, title)
        // Logged each time the view is set up.
        SparrowAnalytics.getInstance().collectEvent("Crypt15_Backup_Guide")
    }

}
