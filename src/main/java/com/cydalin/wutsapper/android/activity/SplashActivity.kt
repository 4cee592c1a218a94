/*
 * Startup screen. On Android 12 and later it installs the system splash screen and keeps it
 * showing. It starts order and SKU fetches and initialises UIUtils. It then syncs the event config
 * and contacts on a background executor. After 1500 ms it opens
 * ChooseTransferWayWithFunctionActivity and finishes. The handler and runnable are fields so that
 * onDestroy can cancel the pending navigation.
 */
package com.cydalin.wutsapper.android.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.connection.R
import com.cydalin.userinfo.mvp.order.OrderPresenter
import com.cydalin.wutsapper.billing.event.EventManager
import com.ws.socialtransfer.activity.AppBaseActivity
import contact.ContactManager
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils

class SplashActivity : AppBaseActivity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held in a field so that this exact instance can be removed in onDestroy, since
     * removeCallbacks matches by identity.
     */
    private val navigateRunnable = Runnable { navigateToChooseTransfer() }

    override fun layoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initData() {
        // Reset each time this screen starts, before the next screen is opened.
        ChooseTransferWayWithFunctionActivity.setSplashDialogShown(false)
        // Runs before the background task below, which reads UIUtils.getContext().
        UIUtils.init(application, 876, "4.7.14.876", ToolUtil.isTestChannel(this))
        // Both calls run off the main thread; the config-update callback ignores its result, and
        // contacts are synced with false.
        GlobalExecutorService.execute {
            EventManager.getInstance(UIUtils.getContext()).updateConfig { }
            ContactManager(UIUtils.getContext()).syncContacts(false)
        }
    }

    override fun initView() {
        // Posted to the main looper, so the navigation runs on the UI thread 1500 ms after setup.
        handler.postDelayed(navigateRunnable, 1500)
    }

    override fun getMenuResId(): Int {
        return 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Handle the splash screen transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // installSplashScreen has to be called before super.onCreate. A keep condition that
            // always returns true holds the system splash over this activity until it is replaced.
            val splashScreen = installSplashScreen()
            super.onCreate(savedInstanceState)
            splashScreen.setKeepOnScreenCondition { true }
        } else {
            super.onCreate(savedInstanceState)
        }
        // 启动时同步用户订单和商品信息
        val orderPresenter = OrderPresenter(lifecycle(), null)
        orderPresenter.getUserOrderList()
        orderPresenter.getWsidSkuInfo()

    }

    override fun onDestroy() {
        // Cancels the pending navigation if the splash is destroyed within the 1500 ms, so a
        // destroyed screen does not start the next one.
        handler.removeCallbacks(navigateRunnable)
        super.onDestroy()
    }

    private fun navigateToChooseTransfer() {
        startActivity(Intent(applicationContext, ChooseTransferWayWithFunctionActivity::class.java))
        // Finishing removes the splash from the back stack, so pressing Back on the next screen
        // does not return here.
        finish()
    }

}
