package com.cydalin.wutsapper.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cydalin.wutsapper.android.activity.ChooseTransferWayWithFunctionActivity
import com.cydalin.wutsapper.billing.BillConstant
import com.cydalin.wutsapper.billing.BillingManagerFactory
import com.ws.socialtransfer.ToIosApplication
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.config.UserHttpConfig
import mt.cydalin.baselibrary.network_report.ApiConstant
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils

/**
 * The app's Application: sets up what the base library leaves to the app (main-thread handler,
 * lifecycle callbacks, storage root, the keys and ids of res/values/settings.xml) and holds the
 * billing manager that the home and the buy dialogs share.
 */
class MyApplication : BaseApplication() {

    /** Made by startInitTask when the home first starts. */
    var billingManager: BillingManagerFactory? = null

    override fun onCreate() {
        super.onCreate()
        handler = Handler(Looper.getMainLooper())
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        FileUtils.setAppRootPath(FileUtils.getSDCardDir().path)
        initConfig()
        ToIosApplication.initialize()
    }

    private fun initConfig() {
        UserHttpConfig.API_SERVICE_URL = getString(R.string.setting_api_service_url)
        ApiConstant.setAppHost(getString(R.string.setting_report_host))
        AppKeyAndIdConfig.getInstance()
            .initWsid(
                getString(R.string.setting_wsid_app_id), getString(R.string.setting_wsid_api_src),
                getString(R.string.setting_wsid_api_app_key), getString(R.string.setting_wsid_busi_id)
            )
            .initMailInfo(
                getString(R.string.setting_smtp_host), getString(R.string.setting_smtp_port),
                getString(R.string.setting_mail_from), getString(R.string.setting_mail_password),
                getString(R.string.setting_mail_to_test), getString(R.string.setting_mail_to)
            )
            .initAppHomeName(ChooseTransferWayWithFunctionActivity::class.java.simpleName)
            // The Play public key stays empty: no purchase verifies here.
            .initGooglePlay(BillConstant.getSKU_PACKAGE_PRICE(), BillConstant.getSKU_PACKAGE_PRICE(), BillConstant.getSKU_WB(), "")
        // The app chosen on an earlier start keeps its product, as the home's chooser sets it.
        when (SaveUtils.getTransType()) {
            1 -> AppKeyAndIdConfig.getInstance().setSKU_CURRENT_YEARLY(BillConstant.getSKU_WB())
            2 -> AppKeyAndIdConfig.getInstance().setSKU_CURRENT_YEARLY("gb_wutsapper_subscription")
        }
    }

    /** The home's first start: the SDKs that need the user's consent, and billing. */
    fun startInitTask() {
        ToIosApplication.mInstance.initSdks(this)
        if (billingManager == null) {
            billingManager = BillingManagerFactory.newInstance(this)
        }
    }

    /** Before a transfer starts: the purchases are asked for again. */
    fun refreshBilling() {
        billingManager?.queryPurchases()
    }

    companion object {
        @JvmStatic
        fun getInstance(): MyApplication = baseInstance as MyApplication

        @JvmStatic
        fun getContext(): Context = baseInstance

        fun getAppContext(): Context = baseInstance
    }
}
