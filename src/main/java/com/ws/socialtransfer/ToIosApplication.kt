/*
 * Holds the app-wide singleton and shared static flags, and starts third-party setup. initialize()
 * must run first: it starts TMonitor on the app home directory and then creates the instance that
 * getInstance(), instance and mInstance hand back. initSdks() then registers the AppsFlyer
 * conversion listener when the config enables it, and fills the shared countryList on a coroutine.
 * The ConnectManager is built on first request and reused after that. The companion flags are
 * plain static fields that other screens read and write directly.
 */
package com.ws.socialtransfer

import android.app.Application
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.connection.ConnectManager
import com.google.gson.JsonSyntaxException
import com.ws.transfercommon.bean.CountryInfo
import com.ws.transfercommon.util.CountryComparator
import com.ws.transfercommon.util.CountryListLoader
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import monitor.TMonitor
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import java.util.ArrayList
import java.util.Collections

class ToIosApplication {
    // 使用独立线程删除文件/文件夹
    fun deleteFileFolderInBackground(filePath: String?, from: String) {
        // The call returns before the deletion finishes, and a null path does nothing.
        GlobalExecutorService.execute { deleteFileFolder(filePath, from) }
    }

    private var manager: ConnectManager? = null
    /**
     * The first call builds the manager from the UIUtils context and caches it in manager, and
     * later calls return that same object.
     */
    fun getConnectManager() = manager ?: let {
        manager = ConnectManager(UIUtils.getContext())
        manager!!
    }

    /** For callers that read connectManager as a property. */
    @get:JvmName("connectManagerValue")
    val connectManager: ConnectManager get() = getConnectManager()

    companion object {
        // Set only by initialize(), so reading it, or instance or getInstance(), before that call
        // throws UninitializedPropertyAccessException.
        lateinit var mInstance: ToIosApplication

        /** The instance made by initialize(), for callers that read it as a property. */
        @get:JvmName("instanceValue")
        val instance: ToIosApplication get() = mInstance

        @JvmStatic
        fun getInstance(): ToIosApplication = mInstance

        var foreground = false

        var isDebug = false

        /** Set while a WhatsApp login of an unfinished crypt15 parse goes on; the step pages then show the parse-key title. */
        var isImperfectCrypt15currenUserLogin = false

        /** The backup's time is the same as at the last login, so the phone step may be skipped. */
        var backupUnchanged = false

        private var mInit = false

        @JvmStatic
        fun setMInit(init: Boolean) {
            mInit = init
        }

        @JvmStatic
        fun setBackupFlag(unchanged: Boolean) {
            backupUnchanged = unchanged
        }

        @JvmStatic
        fun canSkipPhoneStep(): Boolean = backupUnchanged

        var enabled = true

        var loaded = false

        // Shared by every caller and empty until the coroutine in initCountryList has loaded and
        // sorted it.
        val countryList = ArrayList<CountryInfo>()

        fun initialize() {
            // TMonitor is started on the app home directory before the instance exists.
            TMonitor.init(FileUtils.getAppHomeDir())
            mInstance = ToIosApplication()
        }

        private fun deleteFileFolder(filePath: String?, from: String) {
            if (filePath != null) {
                KLog.e(from, "deleteFileFolder-- $filePath")
                // When UIUtils reports a debug build, only the two log lines run and the files
                // stay on disk.
                if (!UIUtils.isDebug()) {
                    FileUtils.deleteFolderFile(filePath, true)
                }
                KLog.e(from, "deleteFileFolder end -- $filePath ")
            }
        }

    }


    fun initSdks(application: Application) {
        // AppsFlyer is set up only when the config has it, using the configured key and an
        // AttributionListener.
        if (AppKeyAndIdConfig.getInstance().isHasAppsflyer) {
            AppsFlyerLib.getInstance().init(
                AppKeyAndIdConfig.getInstance().APPSFLYER_SCRET,
                AttributionListener(),
                application
            )
        }

        initCountryList()
    }
    /**
     * Logs each key and value of the conversion or app-open data, or the error text, and does
     * nothing else; a null map logs nothing.
     */
    class AttributionListener : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: Map<String?, Any?>?) {
            conversionData?.forEach {
                KLog.i("conversion_attribute:  ${it.key} = ${it.value}")
            }
        }

        override fun onConversionDataFail(errorMessage: String?) {
            KLog.e("error onAttributionFailure :  $errorMessage")
        }

        override fun onAppOpenAttribution(conversionData: Map<String?, String?>?) {
            conversionData?.forEach {
                KLog.d("onAppOpen_attribute: ${it.key} = ${it.value}")
            }
        }

        override fun onAttributionFailure(errorMessage: String?) {
            KLog.e("error onAttributionFailure :  $errorMessage")
        }

    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun initCountryList() {
        GlobalScope.launch {
            try {
                // The isEmpty check stops a second initSdks call from adding duplicates once the
                // list has been loaded.
                if (countryList.isEmpty()) {
                    countryList.addAll(CountryListLoader.load(UIUtils.getContext()))
                    Collections.sort(countryList, CountryComparator())
                }
            } catch (e: JsonSyntaxException) {
                // If the loader throws JsonSyntaxException, nothing is added, so the list stays
                // empty and only the error is logged.
                KLog.e("initCountryList", "country list init error：$e")
            }
        }
    }
}
