/*
 * Runs the start flow for moving an iOS backup onto this device, from checking the OS level and
 * storage access to choosing the next screen. onGetStart gates on the build level and a saved
 * permission flag. It then creates working directories on a coroutine and hands over to
 * checkBackup on the main dispatcher. checkBackup makes sure a directory grant exists, scans the
 * iosback folders for the newest usable backup and stores its path. It then opens billing, shows a
 * backup dialog, or runs checkBattery before opening the connect page. A successful permission
 * result re-enters onGetStart, so the whole chain reruns with the new grant.
 */
package com.ws.wutsandroid.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import business.TransBusinessHelper
import com.ws.wutsandroid.R
import com.ws.wutsandroid.billing.BillingToAndActivity
import com.ws.wutsandroid.util.CheckBackupCallBack
import com.ws.wutsandroid.util.SDCardUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.activity.OpenUriPermissionActivity
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * Holds no fields, so each call works only from its arguments, values kept by SaveUtils and files
 * on disk.
 */
class MainToAndChannel {

    companion object {
        const val TAG = "MainToAndChannel"
    }

    /**
     * Records the A experience flag, then opens OpenUriPermissionActivity with reqType
     * "app_new_uri". The callback is set before the launch so this request's result reaches it.
     * Only RESULT_OK restarts onGetStart; any other result code ends the flow silently.
     */
    private fun callUriPermissionIntent(activity: IBaseActivity) {
        //记录AB版本
        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.App_ABTest_Flag,
                AppAnalytics.App_ABTest_Flag_A
            )
        val intent = Intent(activity, OpenUriPermissionActivity::class.java)
        intent.putExtra("reqType", "app_new_uri")
        activity.setLaunchUriPermissionCallback(object : ILaunchActivityResultCallback {
            override fun onResult(resultCode: Int, data: Intent?) {
                if (resultCode == Activity.RESULT_OK) {
                    onGetStart(activity)
                }
            }
        })
        activity.startActivitylaunch.launch(intent)
    }

    /**
     * Returns true when the charge is at least 50 percent. Below that it shows the battery dialog
     * and returns false. That dialog's handler still moves on, to toConnectPage or
     * back.toNext(autoConnect), so a low battery warns rather than blocks.
     */
    fun checkBattery(
        activity: IBaseActivity,
        autoConnect: Boolean,
        back: CheckBackupCallBack? = null
    ): Boolean {
        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything; a null result is treated as a full battery.
        val batteryStatus = activity.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val batteryPct = if (batteryStatus != null) {
            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Dividing the Int product by a Float gives a fractional percentage, e.g. level 7,
            // scale 16 gives 700 / 16.0 = 43.75, which falls under 50.
            level * 100 / scale.toFloat()
        } else {
            100f
        }
        DataAnalyticsUtil.sendEvent(
            "Home_Page",
            "Charge_Enough",
            if (batteryPct < 50) "Not_Enough" else "Enough"
        )
        if (batteryPct < 50) {
            activity.showBatteryDialog({ v ->
                if (back == null) {
                    toConnectPage(activity)
                } else {
                    back.toNext(autoConnect)
                }
            })
            return false
        }
        return true
    }

    /**
     * Passes when storage permission is held or either the WhatsApp or the media document URI is
     * available. Only when all three are missing does it launch the permission request and return
     * false. checkBackup then stops, and the flow resumes through that request's callback.
     */
    private fun checkDirPermission(activity: IBaseActivity):Boolean {

        return if (!activity.hasStoragePermission()) {
            val cryWhatsAppFile = DocumentFileHelper.getNewWhatsAppUri(activity)

            val cryMediaFile = DocumentFileHelper.getAndroidMediaUri(activity)

            if (cryWhatsAppFile == null && cryMediaFile == null) {
                callUriPermissionIntent(activity)
                false
            } else {
                true
            }
        } else {
            true
        }

    }
    /**
     * Gathers candidate backup folders from two iosback directories, plus a third under
     * Android/media when storage permission is held. It keeps the one whose data file was modified
     * last, saves its name, and returns the path to that data file. It returns "" when no
     * candidate exists.
     */
    private fun checkHasBackupData(activity: IBaseActivity): String? {
        val fileNames: MutableList<String> = ArrayList()

        val oldBakDirTemp: MutableList<String> = findBackupByDir(
            BaseApplication.getInstance().getWhatsAppDataPath() + "iosback/")

        val newBakDirTemp: MutableList<String> = findBackupByDir(FileUtils.getToAndStorageRunFilesDir() + "iosback/")

        fileNames.addAll(oldBakDirTemp)
        fileNames.addAll(newBakDirTemp)

        if (activity.hasStoragePermission()) {
            val tmpDir: String = FileUtils.getToAndStorageRunFilesDir()

            // Rewrites the run-files path into its Android/media counterpart so backups stored
            // there are also scanned.
            val tmpDir1: String = tmpDir.replace("/wutstoandroid/",
                "/Android/media/com.cydalin.wutsapper.android/wutstoandroid/")

            val contrastDir = findBackupByDir(tmpDir1 + "iosback/")
            fileNames.addAll(contrastDir)
        }


        // Starts as "" rather than null, so with no candidates the method returns "". checkBackup
        // treats "" as no backup through TextUtils.isEmpty.
        var pathStr: String? = ""

        if (fileNames.isNotEmpty()) {
            for (path in fileNames) {
                val dataPath = "/" + WBNameHelper.getIosDataName()
                // The first candidate is taken as is; later ones may replace it in scan order: old
                // dir, new dir, then media dir.
                if (TextUtils.isEmpty(pathStr)) {
                    pathStr = path + dataPath

                } else {
                    val oldFile = File(pathStr)
                    val newFile = File(path + dataPath)
                    val mess1 = "oldFile:backup dir " + oldFile.path + "  " + NumberUtils.toLong(oldFile.lastModified()) + " "
                    KLog.d(TAG, mess1)
                    val mess2 = "newFile:backup dir " + newFile.path + "  " + NumberUtils.toLong(newFile.lastModified()) + " "
                    KLog.d(TAG, mess2)
                    // A later candidate wins only if both data files exist and its time is
                    // strictly greater, e.g. 1000 vs 2000 picks the second. On equal times the
                    // earlier-listed one stays.
                    if (oldFile.exists() && newFile.exists() && NumberUtils.toLong(oldFile.lastModified()) < NumberUtils.toLong(newFile.lastModified())) {
                        pathStr = path + dataPath
                    }
                }
            }
            val tmpPath = File(pathStr)
            val parentTmp = tmpPath.parentFile
            var name: String?
            name = if (parentTmp?.parentFile?.name == null && pathStr!!.contains("/")) {
                val path = pathStr.substring(0, pathStr.lastIndexOf("/"))
                val pathPrt = path.substring(0, pathStr.lastIndexOf("/"))
                File(pathPrt).name
            } else {
                parentTmp?.parentFile?.name
            }
            // Stores the chosen name with a true flag. findBackupByDir's fallback expects a saved
            // value of the form flag,name when a directory is empty.
            SaveUtils.saveTransResult(true, name)
        }
        KLog.d(TAG, "last:backup dir $pathStr")

        return pathStr
    }

    /**
     * Lists subfolders of pathDir and keeps those holding both the iOS data file and Manifest.db
     * with positive sizes. If pathDir is missing or empty, it instead tries the single folder
     * named in the saved trans result. The fallback therefore adds at most one entry.
     */
    private fun findBackupByDir(pathDir: String): MutableList<String> {
        val dataList = mutableListOf<String>()
        val pathRoot = File(pathDir)
        KLog.d(TAG, "check Backup Dir = $pathDir")
        if(pathRoot.listFiles() == null || pathRoot.listFiles().isEmpty()) {
            val userResult = SaveUtils.readTransResult()
            KLog.d(TAG, "user local data:$userResult")
            var iosBackDir:String? = null
            // An empty saved value or one without a comma yields an empty list. Only the first two
            // comma-separated parts are read.
            if (!TextUtils.isEmpty(userResult) && userResult!!.contains(",")) {
                val result = userResult.split(",")
                val isFull = result[0]
                val fullBackupName = result[1]
                val iosDataPath = pathDir + fullBackupName + "/" + WBNameHelper.getIosDataName()
                val manifestDb = pathDir + fullBackupName + "/Manifest.db"
                KLog.d(TAG, "manifestDb = $manifestDb")
                KLog.d(TAG, "iosBackDir = $iosDataPath")
                val iosBackDirSize = FileUtils.getFileSize(iosDataPath)
                val manifestDbSize = FileUtils.getFileSize(manifestDb)
                KLog.d(TAG, "iosBackDirSize = $iosBackDirSize")
                KLog.d(TAG, "manifestDbSize = $manifestDbSize")
                // Needs both files non-empty and the flag exactly "true", e.g. "true,ABC" adds
                // pathDir + "ABC". "false,ABC" adds nothing.
                if (iosBackDirSize > 0 && manifestDbSize > 0 && isFull == "true") {
                    iosBackDir = pathDir + fullBackupName
                }
                if (null != iosBackDir) {
                    dataList.add(iosBackDir)
                }

            }
        }else{
            val listFile = pathRoot.listFiles()
            if (listFile != null) {
                for (item in listFile) {
                    if (item.isDirectory) {
                        val iosBackDir: String = item.path + "/" + WBNameHelper.getIosDataName()
                        val manifestDb: String = item.path + "/Manifest.db"
                        KLog.d(TAG, "manifestDb = $manifestDb")
                        KLog.d(TAG, "iosBackDir = $iosBackDir")
                        val iosBackDirSize = FileUtils.getFileSize(iosBackDir)
                        val manifestDbSize = FileUtils.getFileSize(manifestDb)
                        KLog.d(TAG, "iosBackDirSize = $iosBackDirSize")
                        KLog.d(TAG, "manifestDbSize = $manifestDbSize")
                        // A size of zero or less skips the folder. Plain files in pathDir are
                        // ignored by the isDirectory check.
                        if (iosBackDirSize <= 0 || manifestDbSize <= 0) {
                            continue
                        }
                        val path = item.path
                        dataList.add(path)
                    }
                }
            }
        }


        return dataList
    }

    /**
     * Resource lookup wrapper used by onGetStart for the dialog button label.
     */
    private fun getString(id: Int): String {
        return UIUtils.getString(id)
    }

    /**
     * Opens BillingToAndActivity with no extras and no result handling.
     */
    fun toBillPage(activity: IBaseActivity) {
        activity.apply {
            startActivity(Intent(activity, BillingToAndActivity::class.java))
        }
    }

    /**
     * Clears the saved trans status to false before opening the transfer-type screen with
     * is_can_connect set to true.
     */
    fun toConnectPage(activity: IBaseActivity){
        SaveUtils.saveTransStatus(false)
        val intent = Intent(activity, ToAndSelectTransTypeActivity::class.java)
        intent.putExtra("is_can_connect",true)
        activity.startActivity(intent)
    }

    /**
     * Maps the saved business type to an experience label. 1 and 2 get their own labels, and every
     * other value, including 0, gets the WA label.
     */
    private fun wbUserUpload() {

        if (SaveUtils.isTransBusiness() == 1) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Home_Page,
                "To_Android_WB_User"
            )
        } else if (SaveUtils.isTransBusiness() == 2) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Home_Page,
                "To_Android_GB_User"
            )
        } else {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Home_Page,
                "To_Android_WA_User"
            )
        }
    }

    /**
     * Stops at once, without calling back, when the directory grant is still being requested.
     * Inside the coroutine there are three outcomes. A backup modified within two hours with a
     * callback given goes to billing. Any other backup shows the backup dialog. No backup
     * recreates the iosback folders and continues with autoConnect false.
     */
    fun checkBackup(activity: IBaseActivity, back: CheckBackupCallBack? = null){
        if (!checkDirPermission(activity)) {
            return
        }
        // UI calls below are wrapped in withContext(Dispatchers.Main) so they run on the main
        // thread whatever dispatcher this block starts on.
        activity.launch {
            try {
                FileUtils.saveConnLogPath()
                FileUtils.reNameNewDir()

                val pathStr: String? = checkHasBackupData(activity)

                //log reports data
                DataAnalyticsUtil.sendEvent(
                    "Home_Page", "Judgment_Backup",
                        if (!TextUtils.isEmpty(pathStr)) "Have_Backup" else "No_Have_Backup"
                )
                if (!TextUtils.isEmpty(pathStr)) {
                    SaveUtils.saveToAndroidIosBackupPath(pathStr)
                    // The timestamp is the chosen data file's modification time, used both for the
                    // two-hour test and for the dialog text.
                    val timestamp = NumberUtils.toLong(File(pathStr).lastModified())
                    val currentTime = System.currentTimeMillis()
                    var isTwoHour = false
                    // 1000 * 3600 * 2 = 7,200,000 ms, which fits in an Int. A backup modified 90
                    // minutes ago (5,400,000 ms) passes, and exactly two hours also passes.
                    if ((currentTime - timestamp) <= (1000 * 3600 * 2)) {
                        isTwoHour = true
                    }
                    // With no callback the dialog is always shown, even for a fresh backup.
                    if (isTwoHour && back != null) {
                        toBillPage(activity)
                        return@launch
                    }

                    // Locale.US keeps the digits and pattern fixed regardless of the device
                    // language.
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    val dateString: String = formatter.format(timestamp)
                    val two: String = String.format(
                        UIUtils.getString(R.string.backup_time_log),
                        dateString
                    )
                    withContext(Dispatchers.Main) {
                        activity.dismissLoadingDialog()
                    val dialogCancel = UIUtils.getString(R.string.rebackup)
                    val dialogOk = UIUtils.getString(R.string.yes)
                    // One handler continues with autoConnect true, the other opens billing. Which
                    // handler belongs to which label is decided by showBackupDialog.
                    activity.showBackupDialog(two, dialogCancel, dialogOk,
                        { v ->
                            if (null != activity.mDialog) {
                                activity.mDialog?.dismiss()
                            }
                            if (back == null) {
                                // back is null on this branch, so checkBattery's own low-battery
                                // handler opens the connect page. When the charge is enough, the
                                // call here does it instead, so the page opens once on either
                                // path.
                                if (checkBattery(activity, true,back)) {
                                    toConnectPage(activity)
                                }
                            } else {
                                back.toNext(true)
                            }
                        },
                        { v ->
                            if (null != activity.mDialog) {
                                activity.mDialog?.dismiss()
                            }
                            toBillPage(activity)
                        }
                    )
                    }
                    return@launch
                } else {
                    // Recreates both scanned iosback folders so later scans and transfers have
                    // them in place.
                    FileUtils.createDir(BaseApplication.getInstance().getWhatsAppDataPath() + "iosback/")
                    FileUtils.createDir(FileUtils.getToAndStorageRunFilesDir() + "iosback/")
                    withContext(Dispatchers.Main) {

                        activity.dismissLoadingDialog()
                        if (back == null) {
                            if (checkBattery(activity, false,back)) {
                                toConnectPage(activity)
                            }
                        } else {
                            back.toNext(false)

                        }
                    }
                    return@launch
                }
            } catch (e: Exception) {
                KLog.e(TAG, "checkBackup: ${e.localizedMessage}")
                withContext(Dispatchers.Main) {
                    activity.dismissLoadingDialog()
                }
            }
        }

    }

    /**
     * Returns at once; the work runs on GlobalExecutorService and nothing waits for it. It sets
     * the business type from the saved value and reports the device brand, model, system version,
     * total and free storage, and language. It also sends the user-type label and copies the
     * media_pre assets into the run-files directory.
     */
    fun initDataApi(activity: Activity) {

        GlobalExecutorService.execute {
            //设置业务类型
            TransBusinessHelper.setTransBusiness(SaveUtils.isTransBusiness())
            DataAnalyticsUtil.sendEventMore(
                "User_Info",
                "Android_Device_Brand",
                ToolUtil.getPhoneBrand(),
                "Android_Device_Model",
                ToolUtil.getPhoneModel(),
                "Android_Device_System_Version",
                ToolUtil.getBuildVersion(),
                "Android_Device_Capacity",
                FileUtils.fileLengthFormat(SDCardUtil.getTotalMemory()),
                "Android_Device_Remaining_Capacity",
                FileUtils.fileLengthFormat(SDCardUtil.getAvailableStore()),
                "Android_Device_Language",
                ToolUtil.getDeviceDefaultLanguage()
            )
            wbUserUpload()


            FileUtils.copyAssetsDirToSDCard(activity, "media_pre", FileUtils.getToAndStorageRunFilesDir())

            FileUtils.getAutoFileDir(File(FileUtils.getToAndStorageRunFilesDir() + "/tmpfiles"))
        }
    }

    /**
     * Has three branches. Below build level 24 it shows an unsupported dialog with a desktop link.
     * Below SDK 30 without the saved permission_granted flag it offers the app settings screen.
     * Otherwise it prepares the old and new directories and starts checkBackup. Exceptions are
     * logged and end the flow.
     */
    fun onGetStart(activity: IBaseActivity) {
        try {
            if (ToolUtil.getBuildLevel() < 24) {

                val tx = UIUtils.getString(R.string.wutsapper_no_support)
                activity.showDialog(tx,"", getString(R.string.ok),null
                    , { v ->
                        if (null != activity.mDialog) {
                            activity.mDialog?.dismiss()
                        }

                        DataAnalyticsUtil.sendEvent("Home_Page", "Click_Desktop", "")
                        activity.openWithWeb(
                            activity,
                            R.string.desktop_version,
                            "https://desktop.example/"
                        )
                    })

            } else {
                // On SDK 30 and above the saved flag is not consulted and the flow goes straight
                // to directory creation.
                if (!SaveUtils.getInstance(activity).getBoolean("permission_granted", false)
                    && Build.VERSION.SDK_INT < 30
                ) {
                    val tx = UIUtils.getString(R.string.check_permission)
                    activity.showDialog(tx, UIUtils.getString(R.string.cancel),
                        UIUtils.getString(R.string.ok)
                        , { v ->
                            if (null != activity.mDialog) {
                                activity.mDialog?.dismiss()
                            }

                        }

                    ) { v ->

                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.parse("package:" + UIUtils.application.packageName)
                        // Opens the settings screen with request code 2020; this class does not
                        // read that result.
                        activity.startActivityForResult(intent, 2020)
                        if (null != activity.mDialog) {
                            activity.mDialog?.dismiss()
                        }

                    }
                } else {
                    // Each directory and its Databases subfolder are created before checkBackup
                    // runs, so the later scan and transfers find them.
                    activity.launch {
                        FileUtils.createDir(FileUtils.getWutsOldDir())
                        FileUtils.createDir(FileUtils.getWutsOldDir() + "Databases/")
                        FileUtils.createDir(FileUtils.getWutsNewDir())
                        FileUtils.createDir(FileUtils.getWutsNewDir() + "Databases/")
                        withContext(Dispatchers.Main) {
                            // Called without a callback, so an existing backup always shows the
                            // dialog and the connect page is reached through toConnectPage.
                            checkBackup(activity)
                        }

                    }
                }
            }
        } catch (e: Exception) {
            KLog.e(TAG, "onGetkey: ${e.localizedMessage}")
        }
    }
}
