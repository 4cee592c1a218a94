/*
 * Shows the transfer step and, on the start action, checks the connection, whether the backup
 * needs a password, and whether there is enough free storage. These checks run in a coroutine. The
 * code then switches to the main thread to open either the password screen or the transfer screen
 * and close this one. When space is short, a dialog lets the user cancel or rerun the same check.
 * A detached device stops the flow.
 */
package com.ws.wutsandroid.activity

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.view.View
import com.ws.wutsandroid.R
import com.ws.wutsandroid.util.SDCardUtil
import com.ws.wutsandroid.widget.PageType
import com.ws.wutsandroid.widget.ToAndroidStepView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import connect.ConnectManagerProvider
import tracking.ActionTracker
import tracking.AnalyticsTracker

/**
 * 开始传输--安卓
 * **/
class StartTransferToAndActivity : AppToAndBaseActivity() {

    override fun initView() {
        val titleBar = UIUtils.getString(R.string.copy_backup)
        initToolBar(this, titleBar)

        val viewStep = findViewById<ToAndroidStepView>(R.id.viewStep)
        viewStep.changePage(PageType.Transfer)
    }

    override fun initData() {
    }

    override fun layoutId(): Int {
        return R.layout.activity_to_and_start_transfer
    }

    override fun onDeviceDetached(device: UsbDevice?) {
        super.onDeviceDetached(device)
        KLog.e(TAG, "mUsbReceiver--DeviceDetachedEvent")
        lostDeviceConnect()
    }

    fun startTrans(view: View) {
        KLog.e("ios" + "_" + "to" + "_" + "android", "startTrans: click")
        AnalyticsTracker.onStartTransferClick()
        checkInToTransfer()
    }

    private fun checkInToTransfer() {
        // isDetachConnect gates the whole check; once it is set, only a toast is shown and nothing
        // is queried.
        if (!isDetachConnect) {
            launch {
                ConnectManagerProvider.get().connectManager().into(TAG)
                val jsBackup = ConnectManagerProvider.get().connectManager()
                val needPassword =
                    jsBackup.isNeedPwd(SaveInstanceUtil.getInstance().keyUuid, SaveInstanceUtil.getInstance().keyId)
                KLog.e("ios" + "_" + "to" + "_" + "android", "startTrans: needPwd--$needPassword")
                val spaceEnough = checkMobileSpaces()
                KLog.e(
                    "ios" + "_" + "to" + "_" + "android",
                    "startTrans: spacesEnough=$spaceEnough"
                )
                // Starting activities and showing dialogs must happen on the main thread, so the
                // results are handled here.
                withContext(Dispatchers.Main) {
                    if (spaceEnough) {
                        ActionTracker.reportNeedPassword(needPassword)
                        // Both branches finish this activity, so pressing back does not return to
                        // the start screen.
                        if (needPassword) {
                            val intent = Intent(applicationContext, BackUpPwdToAndActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            val intent = Intent(applicationContext, TransferToAndActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        tipSpace()
                    }
                }
            }
        } else {
            ToastUtil.getInstance().show(UIUtils.getString(R.string.device_lost_tip))
        }
    }

    private fun checkMobileSpaces(): Boolean {
        // The test is strictly greater, so an available value of exactly 1024*1024*1024 =
        // 1,073,741,824 counts as not enough.
        return SDCardUtil.getAvailableStore() > 1024 * 1024 * 1024
    }

    /**
     * Reopens the connect screen with is_can_connect set to true and closes this one.
     */
    override fun toConnectPage() {
        val intent = Intent(applicationContext, ConnectToAndActivity::class.java)
        intent.putExtra("is_can_connect", true)
        startActivity(intent)
        finish()
    }

    fun tipSpace() {
        KLog.e(TAG, "tipSpace--income")
        val tip = UIUtils.getString(R.string.space_tips)
        val leftText = UIUtils.getString(R.string.cancel)
        val rightText = UIUtils.getString(R.string.try_again)
        showDialog(
            tip, leftText, rightText,
            {
                mDialog?.dismiss()
            },
            {
                // Retry reruns the full check, including the connection call and the password
                // query, not just the space test.
                mDialog?.dismiss()
                checkInToTransfer()
            }
        )
    }
}
