/*
 * Sets up process-wide state at start. Multidex is installed before anything else runs. onCreate
 * then publishes the application through the companion's static references, routes RxJava errors
 * to the log, installs the crash handler, prepares the log and data folders and starts Fresco
 * once. A lifecycle callback object, once registered, counts resumed activities for isBackground
 * and forwards resume and pause to Adjust. All data path getters share one resolver, which depends
 * on external storage and a saved app-type setting, and close or exit requests reach listeners as
 * ExitAppEvent posts on RxBus.
 */
package mt.cydalin.baselibrary

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.multidex.MultiDex
import com.facebook.drawee.backends.pipeline.Fresco
import com.adjust.sdk.Adjust
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import mt.cydalin.baselibrary.bean.ExitAppEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.CrashHandler
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import org.json.JSONException

open class BaseApplication : Application() {
    /**
     * Goes up on each resume and down on each pause in the callbacks below, so two resumes
     * followed by two pauses leave it at 0.
     */
    private var resumedCount: Int = 0
    val activityLifecycleCallbacks: ActivityLifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            KLog.d("initActivity--", activity.componentName.className + "  onActivityCreated")
        }

        override fun onActivityStarted(activity: Activity) {
            Log.d("initActivity--", activity.componentName.className + "  onActivityStarted")
        }

        // Adjust is told about every resume, so its session timing follows whichever activity is
        // in the foreground.
        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
            resumedCount++
            KLog.d("initActivity--", activity.componentName.className + "  onActivityResumed")
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
            resumedCount--
            KLog.d("initActivity--", activity.componentName.className + "  onActivityPaused")
        }

        override fun onActivityStopped(activity: Activity) {
            Log.d("initActivity--", activity.componentName.className + "  onActivityStopped")
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            Log.d("initActivity--", activity.componentName.className + "  onActivitySaveInstanceState")
        }

        override fun onActivityDestroyed(activity: Activity) {
            KLog.d("initActivity--", activity.componentName.className + "  onActivityDestroyed")
        }
    }
    var handler: Handler? = null

    var looper: Looper? = null
    var thread: Thread? = null

    var activityCount = 0

    /**
     * Multidex is installed right after the base context is attached and before onCreate, so
     * classes outside the main dex file can load by the time onCreate runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * The base folder is the parent of the external cache dir, and only when that is null or empty
     * is a folder under the SD card root used. A subfolder is then appended from the saved int: 1
     * gives examplesoft/wb, 2 gives examplesoft/gb, and 0 (the default) or any other value gives
     * examplesoft.
     */
    open fun getWhatsAppDataPath(): String {
        var path = this.getExternalCacheDir()?.parentFile?.getPath()
        // Fallback order: with no package name from UIUtils, one of two fixed media folders is
        // chosen by isIsInMobileTrans; otherwise the Android/data folder named after that package
        // is used.
        if (TextUtils.isEmpty(path)) {
            if (TextUtils.isEmpty(UIUtils.getPackageName())) {
                if (UIUtils.isIsInMobileTrans()) {
                    path = FileUtils.getSDCardDir().path + "/Android/media/com.examplesoft.devicecopy/"
                } else {
                    path = FileUtils.getSDCardDir().path + "/Android/media/com.examplesoft.chatkeeper/"
                }
            } else {
                path = FileUtils.getSDCardDir().path + "/Android/data/" + UIUtils.getPackageName() + "/"
            }
        }
        if (SaveUtils.getInstance(this).getInt("trans_whatsapp_type_int", 0) == 1) {
            return path + "/examplesoft/wb/"
        } else if (SaveUtils.getInstance(this).getInt("trans_whatsapp_type_int", 0) == 2) {
            return path + "/examplesoft/gb/"
        } else {
            return path + "/examplesoft/"
        }
    }

    /** The data folder under the names its callers use. */
    fun getRootPath(): String = getWhatsAppDataPath()

    fun filesDir(): String = getWhatsAppDataPath()

    val dataRootPath: String get() = getWhatsAppDataPath()

    val logRootPath: String get() = getLogDirPath()

    fun getLogRootDir(): String = getLogDirPath()

    /** After the user picks another messaging app: its data folder is made as at start. */
    fun reset() {
        // The path is resolved again because getWhatsAppDataPath reads the saved type on every
        // call, so a newly saved choice changes the folder.
        FileUtils.getAutoFileDir(File(getWhatsAppDataPath()))
    }

    /**
     * Unlike the data folder, the log folder is fixed under the SD card root and ignores both the
     * saved type and the package name.
     */
    open fun getLogDirPath(): String {
        return FileUtils.getSDCardDir().path + "/Android/media/com.examplesoft.chatkeeper/examplesoft/chatkeeper_log/"
    }

    /**
     * The server URL comes from AppKeyAndIdConfig. Automatic tracking covers app start, app end,
     * clicks and screen views, with push tracking and heat maps on and SDK logging off.
     */
    protected fun initSensorsData() {
        val shenCeUrl: String = AppKeyAndIdConfig.getInstance().getShenCeUrl()
        val options: SAConfigOptions = SAConfigOptions(shenCeUrl)
        options.setAutoTrackEventType(
            SensorsAnalyticsAutoTrackEventType.APP_START
                    or SensorsAnalyticsAutoTrackEventType.APP_END
                    or SensorsAnalyticsAutoTrackEventType.APP_CLICK
                    or SensorsAnalyticsAutoTrackEventType.APP_VIEW_SCREEN)
            .enableLog(false)
            .enableTrackPush(true)
            .enableHeatMap(true)
        // sharedInstance is used only after startWithConfigOptions has run; a JSONException from
        // either call is printed and startup goes on.
        try {
            SensorsDataAPI.startWithConfigOptions(this, options)
            SensorsDataAPI.sharedInstance().trackFragmentAppViewScreen()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Also true in the short gap when one activity has paused and the next has not yet resumed.
     */
    fun isBackground(): Boolean {
        return resumedCount == 0
    }

    /**
     * The close event carries the class name plus the flag true, while postExitEvent below posts
     * its string without that flag.
     */
    fun postCloseEvent(closeClassName: String) {
        RxBus.getInstance().post(ExitAppEvent(closeClassName, true))
    }

    fun postExitEvent(no_perission: String) {
        RxBus.getInstance().post(ExitAppEvent(no_perission))
    }

    /**
     * The static references are set first so the later steps can use them, and the RxJava handler
     * is installed before any stream can deliver an error to it.
     */
    override fun onCreate() {
        super.onCreate()
        UIUtils.application = this
        baseInstance = this
        instance = this
        RxJavaPlugins.setErrorHandler { e: Throwable -> KLog.d("err :" + e.localizedMessage) }
        CrashHandler.init(this)
        FileUtils.getAutoFileDir(File(getLogDirPath()))
        FileUtils.getAutoFileDir(File(getWhatsAppDataPath()))
        // Fresco.initialize is called only when Fresco.hasBeenInitialized() returns false.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this)
        }
    }

    /**
     * Both fields point at this application once onCreate has run; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        /**
         * 对外暴露
         */
        lateinit var baseInstance: BaseApplication

        /** The same application for callers that use these names (Java reads the static field). */
        @get:JvmName("instanceValue")
        lateinit var instance: BaseApplication

        /**
         * JvmStatic lets Java call getInstance statically; instance() and getAppContext() return
         * the same object for Kotlin callers.
         */
        @JvmStatic
        fun getInstance(): BaseApplication = baseInstance

        fun instance(): BaseApplication = baseInstance

        fun getAppContext(): BaseApplication = baseInstance
    }

}
