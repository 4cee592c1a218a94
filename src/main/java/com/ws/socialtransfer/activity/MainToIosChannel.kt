/*
 * Drives the home page's start flow for moving a chat backup: it checks the platform level and
 * storage permission, finds the newest crypt12, crypt14 or crypt15 backup file, judges how fresh
 * it is and checks the battery before opening the step page. onGetStart stores the BackupChecker
 * and hands off to backupSetup, while checkStorage splits into the document-tree search
 * (submitAndroid11Flow) or a direct file scan (submitAndroid). The direct scan ends in
 * preNextActivityCheck, which startBackup also reaches; that method picks the rebackup dialog or
 * checkBattery, whose pass leads to toNextPage. The saved backup path and the guide-store size
 * kept in SaveUtils are shared state across these steps, and initDataApi must run before
 * chooseDialog is read.
 */
package com.ws.socialtransfer.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import docfile.CryptDocFile
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.util.AvailableSpace
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.activity.OpenUriPermissionActivity
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import transtype.TransTypeHelper
import dialog.ChooseDialog
import com.ws.socialtransfer.activity.toNextPage as toNextPagePiece

/**
 * Open so that subclasses can replace showNoWhatsAppFileDialog, preNextActivityCheck and
 * startAllStep; the rest of the flow is private and reached through the forwarding members below.
 */
open class MainToIosChannel {

    /**
     * Created only by initDataApi; reading chooseDialog before that throws, because its getter
     * applies !! to this field.
     */
    private var dataApi: ChooseDialog? = null
    internal val logTag :String
    /**
     * Set by onGetStart once its checks pass, and read later by showNoWhatsApp and toNextPage;
     * while it is null, neither of them is held back.
     */
    private var backupChecker : BackupChecker ? =null

    /**
     * Without an explicit tag, the class name is used as the log tag.
     */
    constructor():this("MainToIosChannel")

    constructor(logTag:String) {
        this.logTag = logTag
    }

    fun getLogTag():String {
        return logTag
    }

    // The names the Android 11 pieces (SubmitAndroid11Flow, OnBtnSubmit*, backupSetup) call.
    val tag get() = logTag
    /**
     * These public wrappers let code outside the class reach the private steps on this instance.
     */
    fun callShowNoWhatsApp(activity: IBaseActivity) = showNoWhatsApp(activity)
    fun callFixWutsappSize(activity: IBaseActivity) = fixWutsappSize(activity)
    fun callLaunchUriPermission(activity: IBaseActivity, reqType: String) = launchUriPermission(activity, reqType)
    /**
     * The DocumentFile is wrapped in a CryptDocFile before the freshness check, and a null file
     * stays null.
     */
    fun startBackup(time: Long, activity: IBaseActivity, path: String, file: DocumentFile?) =
        preNextActivityCheck(time, activity, path, file?.let { CryptDocFile(it) })
    // The name MainToIosChannelToNextPage2 calls the dialog by.
    val chooseDialog get() = dataApi!!

    /**
     * Same forwarding as the instance wrappers, but taking the channel as a parameter so callers
     * without an instance method reference can reach the private steps.
     */
    companion object {
        fun callShowNoWhatsApp(channel: MainToIosChannel, activity: IBaseActivity) = channel.showNoWhatsApp(activity)
        fun callLaunchUriPermission(channel: MainToIosChannel, activity: IBaseActivity, reqType: String) =
            channel.launchUriPermission(activity, reqType)
        fun callSubmitAndroid(channel: MainToIosChannel, activity: IBaseActivity) = channel.submitAndroid(activity)
        fun callCheckStorage(channel: MainToIosChannel, activity: IBaseActivity, logEvent: Boolean) =
            channel.checkStorage(activity, logEvent)
    }

    /**
     * Lets the caller tell the flow whether a backup already exists, and whether a given file is
     * one, so the no-file dialog and the step page can be skipped.
     */
    interface BackupChecker {
        fun hasBackup():Boolean
        fun isBackupOf(file: CryptDocFile?) :Boolean
    }

    /**
     * Order matters here: the transfer type is set and the home-page user reported before the size
     * estimate starts, and the dialog is created last, so chooseDialog works from then on.
     */
    fun initDataApi(activity: IBaseActivity) {
        TransTypeHelper.setTransType(SaveUtils.getTransType())
        ToIosDataUploadUtil.reportHomePageUser()
        fixWutsappSize(activity);
        dataApi = ChooseDialog(activity)
        KLog.e(logTag, "initDataApi Done");
    }

    /** The home page's start: onGetStart with its defaults. */
    fun startTransfer(activity: IBaseActivity) = onGetStart(activity)

    /**
     * Each early return leaves backupChecker unchanged, so it is replaced only when the flow
     * actually proceeds. With the defaults, the call comes from the home page and is subject to
     * the double-click guard.
     */
    fun onGetStart(
        activity: IBaseActivity,
        isWxChat: Boolean  = true,
        logEvent: Boolean  = true,
        backupChecker : BackupChecker?  = null
    ) {
        KLog.d("onGetStart");
        // The double-click guard applies only when logEvent is true, so the internal restart after
        // a URI permission grant is never dropped as a repeat.
        if (logEvent && ClickUtil.isFastDoubleClick()) {
            KLog.d("onGetStart isFastDoubleClick");
            return;
        }

        SparrowAnalytics.getInstance()
            .collectExperience(AppAnalytics.Home_Page, "Click_Search");
        try {
            //检测系统版本
            if (ToolUtil.getBuildLevel() < 24) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Home_Page, "Build_Level_Too_Low", "BuildLevel",
                    "" + ToolUtil.getBuildLevel()
                )
                // The single button of the no-support dialog dismisses it and opens the
                // desktop-version web page.
                activity.showDialog(
                    UIUtils.getString(R.string.wutsapper_no_support), "",
                    UIUtils.getString(R.string.ok), null
                ) { view -> onDesktopVersionClick(activity, view) }
                return;
            }

            //检测读写权限
            val hasStoragePermission =
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
            // The flag is true when the read permission is denied. It blocks only below Android 11
            // (R); from R on, the flow continues and storage access is handled later by the
            // folder-grant path.
            if (hasStoragePermission && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                SparrowAnalytics.getInstance()
                    .collectExperience(AppAnalytics.Home_Page, "No_Permission");
                activity.showDialog(
                    UIUtils.getString(R.string.check_permission),
                    UIUtils.getString(R.string.cancel), UIUtils.getString(R.string.ok),
                    { view -> onPermissionCancelClick(activity, view) },
                    { view -> onSettingsClick(activity, view) }
                )
                return;
            }

           // Stored only after the version and permission checks pass, so a refused start keeps
           // the previous checker.
           this.backupChecker = backupChecker

            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Home_Page,
                AppAnalytics.Click_Home_Start, "0",
                "0"
            );
            // backupSetup runs in a coroutine started on the activity, so onGetStart returns
            // before the search is done.
            activity.launch {
                backupSetup(activity, this@MainToIosChannel, isWxChat)
            }
        } catch (e: Exception) {
            // Any exception thrown while starting ends in the same no-backup dialog as an empty
            // search.
            KLog.e(logTag, "onGetkey: " + e.localizedMessage);
            showNoWhatsApp(activity);
        }
    }

    /**
     * Opens OpenUriPermissionActivity with the request type as an extra, and restarts the whole
     * start flow once the user grants access.
     */
    private fun launchUriPermission(activity: IBaseActivity, reqType: String) {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.App_ABTest_Flag,
            "App_ABTest_Flag_A_To_IOS"
        );
        val uriPermissionIntent  =
            android.content.Intent(activity, OpenUriPermissionActivity::class.java)
        uriPermissionIntent.putExtra("reqType", reqType)
        // The callback is registered before the launch so the result reaches it; on RESULT_OK,
        // onGetStart runs again with logEvent true and the current checker, and any other result
        // does nothing.
        activity.setLaunchUriPermissionCallback(object : ILaunchActivityResultCallback {
            override fun onResult(resultCode: Int, data: android.content.Intent?) {
                if (resultCode == Activity.RESULT_OK) {
                    onGetStart(activity, true, true, backupChecker)
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.App_ABTest_Flag,
                        "App_ABTest_Flag_A_To_IOS_Finish"
                    );
                }
            }
        })
        activity.startActivitylaunch.launch(uriPermissionIntent)
    }

    @SensorsDataInstrumented
    private fun onDesktopVersionClick(activity: IBaseActivity, v: View) {
        activity.mDialog?.dismiss();
        activity.openWithWeb(
            activity,
            R.string.desktop_version,
            ToolUtil.getMTHomeUrlByLanguage()
        );
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private fun onPermissionCancelClick(activity: IBaseActivity, v: View) {
        activity.mDialog?.dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private fun onSettingsClick(activity: IBaseActivity, v: View) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package: URI makes the settings intent open this app's own details page, where
            // the permission can be granted.
            val uri: Uri = Uri.parse("package:" + UIUtils.application.getPackageName())
            intent.data = uri
            activity.startActivityForResult(intent, 2020);
        } catch (e: Exception) {
            e.printStackTrace();
        }
        activity.mDialog?.dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Shows the loading dialog only when logEvent is true, reports a non-default storage root,
     * then chooses the search path by storage access.
     */
    private fun checkStorage(activity: IBaseActivity, logEvent: Boolean) {
        if (logEvent) {
            activity.showLoadingDialog();
        }
        // Any storage root other than the usual primary path is reported as an external SD card,
        // together with the path.
        if (FileUtils.getSDCardDir()
                .getPath() != "/storage/emulated/0"
        ) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Backup_WhatsApp,
                AppAnalytics.Backup_Completed_ExternalSD, AppAnalytics.If_External_SD,
                FileUtils.getSDCardDir().path
            );
        }
        SparrowAnalytics.getInstance()
            .collectExperience(AppAnalytics.Home_Page, "Start_To_Find_Backup");
        // android 11适配
        if (!activity.hasStoragePermission()) {
            // Without storage permission, files cannot be listed directly, so the search goes
            // through the granted document folders instead.
            submitAndroid11(activity)
        } else {
            submitAndroid(activity)
        }
    }

    private fun submitAndroid11(activity: IBaseActivity) {
        activity.launch {
            // backupSetup has asked for a folder when none was granted: search the granted ones.
            submitAndroid11Flow(activity, this@MainToIosChannel)
        }
    }

    /**
     * Scans the Databases folders for crypt backups, saves the newest one's path and root, reports
     * which formats exist, then checks the saved file's age on the main thread.
     */
    private fun submitAndroid(activity: IBaseActivity) {
        activity.launch {
            try {
                var hasCrypt12 = false;
                var hasCrypt14 = false;
                var hasCrypt15 = false;
                FileUtils.getStorageDir();
                var lastWutsFile: File? = null;
                FileUtils.createDir(FileUtils.getStorageDir().toString() + "/parsetemp/Databases/");
                FileUtils.createDir(FileUtils.getStorageDir().toString() + "/backup/");
                FileUtils.saveConnLogPath();

                // Each entry is a path string; an empty list skips the whole scan block, leaving
                // any earlier saved path to decide the outcome below.
                val filesAllName: List<String> = FileUtils.getAllDirectory("Databases/");
                val fileList: MutableList<File> = ArrayList<File>()
                if (!SaveUtils.isListEmpty(filesAllName)) {
                    KLog.d(logTag, "onSubmit: filesAllName--$filesAllName");
                    for (file in filesAllName) {
                        val file1: File = File(file);
                        if (file.endsWith("db.crypt12")) {
                            hasCrypt12 = true;
                        }
                        if (file.endsWith("db.crypt14")) {
                            hasCrypt14 = true;
                        }
                        if (file.endsWith("db.crypt15")) {
                            hasCrypt15 = true;
                        }
                        // Keeps the most recently modified file of any name. For example, files
                        // modified at 1000 and 5000 leave the 5000 one here.
                        if (lastWutsFile == null || NumberUtils.toLong(file1.lastModified()) > NumberUtils.toLong(
                                lastWutsFile.lastModified()
                            )
                        ) {
                            lastWutsFile = file1;
                        }

                        // msgstore files are collected separately because they are preferred over
                        // any other newest file.
                        if (file.endsWith("msgstore.db.crypt12") || file.endsWith("msgstore.db.crypt14") || file.endsWith(
                                "msgstore.db.crypt15"
                            )
                        ) {
                            fileList.add(file1);
                        }
                    }
                    if (lastWutsFile == null) {
                        showNoWhatsApp(activity);
                        return@launch
                    }

                    var msgstoreLastFile: File? = null;
                    if (!fileList.isEmpty()) {
                        for (msgstoreDBfile in fileList) {
                            if (msgstoreLastFile == null ||
                                NumberUtils.toLong(
                                    msgstoreDBfile.lastModified()
                                ) > NumberUtils.toLong(msgstoreLastFile.lastModified())
                            ) {
                                msgstoreLastFile = msgstoreDBfile;
                            }
                        }
                    }
                    // When any msgstore file exists, the newest of those replaces the overall
                    // newest file, even if another file is newer.
                    if (msgstoreLastFile != null) {
                        lastWutsFile = msgstoreLastFile;
                    }
                    SaveUtils.saveWutsFilePath(lastWutsFile.path);
                    val parent: File? = lastWutsFile.parentFile
                    // The root is two levels up from the file: for
                    // /x/Databases/msgstore.db.crypt14, the parent is /x/Databases and the saved
                    // root is /x.
                    val realFileRootPath: String? = parent?.parentFile?.path ?: null
                    SaveUtils.saveWutsFileRootPath(realFileRootPath);
                    // The format flags are independent, so a folder holding both crypt12 and
                    // crypt14 reports the combined event and then each single one.
                    if (hasCrypt12 && hasCrypt14) {
                        KLog.e(logTag, "onSubmit: hasCrypt12&&hasCrypt14");
                        SparrowAnalytics.getInstance().collectExperience(
                            AppAnalytics.Backup_WhatsApp,
                            AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path,
                            AppAnalytics.Crypt_And
                        );
                    }
                    if (hasCrypt12) {
                        SparrowAnalytics.getInstance().collectExperience(
                            AppAnalytics.Backup_WhatsApp,
                            AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path,
                            AppAnalytics.Crypt12
                        );
                    }

                    if (hasCrypt14) {
                        KLog.e(logTag, "onSubmit: has only Crypt14");
                        SparrowAnalytics.getInstance().collectExperience(
                            AppAnalytics.Backup_WhatsApp,
                            AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path,
                            AppAnalytics.Crypt14
                        );
                    }

                    if (hasCrypt15) {
                        SparrowAnalytics.getInstance().collectExperience(
                            AppAnalytics.Backup_WhatsApp,
                            AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path,
                            AppAnalytics.Crypt15
                        );
                        //打关键事件，有crypt15用户数据
                        activity.sendEvent("Crypt15_User", "");
                    }
                }

                // A stored guide size of 1 or less is treated as missing, so the size estimate is
                // started again.
                if (SaveUtils.getInstance(UIUtils.getContext())
                        .getGuideStore() <= 1
                ) {
                    KLog.d(logTag, "guideStore size is 0,need fixWutsappSize again.");
                    fixWutsappSize(activity);
                }
                // This is the path just saved by the scan, or one saved by an earlier run,
                // possibly a document URI.
                val path: String? = SaveUtils.getWutsFilePath();
                if (TextUtils.isEmpty(path)) {
                    showNoWhatsApp(activity);
                } else {
                    KLog.e(logTag, "last whatsapp path:$path")
                    var whatsAppFileSize: Long = 0
                    var whatsAppFileTime: Long = 0
                    // Saved paths can be document URIs from the URI permission flow rather than
                    // file paths. If CryptDocFile.fromUri gives null, size and time fall back to 0.
                    if (path!!.startsWith("content:")) {
                        val file: CryptDocFile? =
                            CryptDocFile.fromUri(activity, Uri.parse(path))
                        whatsAppFileSize = NumberUtils.toLong(file?.length() ?: 0L)
                        whatsAppFileTime = NumberUtils.toLong(file?.lastModified() ?: 0L)
                    } else {
                        val file: File = File(path)
                        whatsAppFileSize = NumberUtils.toLong((FileUtils.getFileSize(file) ))
                        whatsAppFileTime = NumberUtils.toLong(file.lastModified())
                        KLog.e(logTag, "last whatsapp time:$whatsAppFileTime")
                    }
                    var margin: Long = 0
                    if (SaveUtils.getInstance(UIUtils.getContext())
                            .getGuideStore() > 0
                    ) {
                        margin = SaveUtils.getInstance(UIUtils.getContext())
                            .getGuideStore() - AvailableSpace.getSize();
                    }
                    // Dialogs are shown from preNextActivityCheck, so it runs on the main thread;
                    // no CryptDocFile is passed on this path.
                    withContext(Dispatchers.Main) {
                        preNextActivityCheck(whatsAppFileTime, activity, path, null)
                    }
                }
            } catch (e: Exception) {
                KLog.e(logTag, "onSubmit: " + e.localizedMessage);
                showNoWhatsApp(activity);
            }
        }
    }

    /**
     * Stays silent when the checker reports an existing backup; otherwise it reports a no-backup
     * result and shows the guide dialog on the main thread.
     */
    private fun showNoWhatsApp(activity: IBaseActivity) {
        if (backupChecker != null && backupChecker!!.hasBackup()) {
            return;
        }
//        show noWhatsapp
        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.Home_Page,
                AppAnalytics.Backup_Done,
                AppAnalytics.Backup_Type,
                AppAnalytics.Backup_Type_NO_Backup
            );
        // The loading dialog is dismissed first, so the no-file dialog does not appear on top of
        // it.
        activity.launch(Dispatchers.Main) {
            activity.dismissLoadingDialog()
            showNoWhatsAppFileDialog(activity)
        }
    }

    /**
     * Its only button dismisses the dialog and opens GuideActivity.
     */
    open fun showNoWhatsAppFileDialog(activity: IBaseActivity) {
        activity.showDialog(
            UIUtils.getString(R.string.no_whatsapp_file)!!,
            "",
            UIUtils.getString(R.string.backup_str),
            null
        ) { view -> onNoWhatsAppFileGuideClick(activity, view) }
    }

    @SensorsDataInstrumented
    private fun onNoWhatsAppFileGuideClick(activity: IBaseActivity, v: View) {
        activity.startActivity(Intent(activity, GuideActivity::class.java));
        activity.mDialog?.dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Estimates the space needed from the backup size and stores it as the guide size; it creates
     * the working folders first and runs in a coroutine, so it returns at once.
     */
    private fun fixWutsappSize(activity: IBaseActivity) {

        activity.launch {
            FileUtils.createDir(FileUtils.getWutsOldDir())
            FileUtils.createDir(FileUtils.getWutsNewDir())
            FileUtils.createDir(FileUtils.getStorageDir().toString() + "/parsetemp/Databases/")
            FileUtils.createDir(FileUtils.getStorageDir().toString() + "/backup/")
            FileUtils.saveConnLogPath()

            var path: String? = SaveUtils.getWutsFilePath()
            if (TextUtils.isEmpty(path)) {
                // With no saved path, the crypt14 msgstore is tried first, and the crypt15 one is
                // used when the crypt14 size is 1 byte or less.
                path = FileUtils.getWutsRealFilePath("Databases/msgstore.db.crypt14")
                val lowSizeFile = FileUtils.getFileSize(path)
                if (lowSizeFile <= 1L) {
                    path = FileUtils.getWutsRealFilePath("Databases/msgstore.db.crypt15")
                }
            }
            if (!TextUtils.isEmpty(path)) {
                var fileSize = 0L
                // Document URIs are sized through DocumentFileHelper, and plain paths through
                // FileUtils.
                if (path!!.startsWith("content://")) {
                    val uri: Uri = Uri.parse(path)
                    fileSize = DocumentFileHelper.getDocumentFileSize(uri)
                } else {
                    val file: File = File(path)
                    fileSize = FileUtils.getFileSize(file)
                }
                KLog.e(
                    logTag,
                    "fileSize--:" + fileSize + "--Sdcard Size--:" + AvailableSpace.getSize()
                );
                // The guide size is six times the backup size; for example, a 200 MB file stores
                // 1200 MB. A size of 0 leaves the earlier value in place.
                if (fileSize > 0) {
                    SaveUtils.getInstance(UIUtils.getContext())
                        .setGuideStore(6 * fileSize);
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Backup_WhatsApp,
                        AppAnalytics.Backup_Completed_Size,
                        AppAnalytics.WhatsApp_Backup_Size,
                        FileUtils.fileLengthFormat(fileSize)
                    );

                }
            }
        }
    }

    /**
     * Shows the backup's time as local date and time; the given listener goes with the rebackup
     * label, and the yes label leads to onReBackupClick with the same file.
     */
    protected fun showReBackupDialog(
        activity: IBaseActivity,
        whatsAppFileTime: Long,
        file: CryptDocFile?,
        listener: View.OnClickListener
    ) {
        KLog.d("showReBackupDialog");
        // The pattern is formatted with Locale.US so the digits stay ASCII whatever the device
        // language.
        val date: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        val date1: String = date.format(whatsAppFileTime);
        val content = String.format(
            UIUtils.getString(R.string.backup_time_log),
            date1
        )
        activity.showBackupDialog(
            content,
            UIUtils.getString(R.string.rebackup),
            UIUtils.getString(R.string.yes),
            listener
        ) { view: View -> onReBackupClick(activity,this,file,view)}
    }

    @SensorsDataInstrumented
    private fun onReBackupClick(activity: IBaseActivity, thisChannel: MainToIosChannel, file: CryptDocFile?, view: View) {
        activity.mDialog?.dismiss();
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Home_Page,
            AppAnalytics.Without_Two_Hour_Page, AppAnalytics.Without_Two_Hour_Page_If_Rebackup,
            "Yes"
        );
        SparrowAnalytics.getInstance()
            .collectExperience(AppAnalytics.Home_Page, "Check_Crypt_Time_Pass");
        if (thisChannel.checkBattery(activity,file)) {
            thisChannel.toNextPage(activity,file);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private fun onGuideClick(activity: IBaseActivity, v: View) {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Home_Page,
            AppAnalytics.Without_Two_Hour_Page, AppAnalytics.Without_Two_Hour_Page_If_Rebackup,
            "No"
        );
        activity.mDialog?.dismiss();
        val intent1: Intent = Intent(activity, GuideActivity::class.java);
        activity.startActivity(intent1);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * The path for a recent enough backup: report it, then continue through the battery check
     * straight to the next page.
     */
    protected fun preNextActivityCheckOnElse(activity: IBaseActivity, file: CryptDocFile?) {
        KLog.d(logTag, "preNextActivityCheckOnElse");
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Home_Page,
            AppAnalytics.Backup_Done, AppAnalytics.Backup_Type,
            AppAnalytics.Backup_Type_Within_Two_Hour
        );
        SparrowAnalytics.getInstance()
            .collectExperience(AppAnalytics.Home_Page, "Check_Crypt_Time_Pass")
        if (checkBattery(activity,file)) {
            toNextPage(activity,file);
        }
    }

    protected open fun preNextActivityCheck(whatsAppFileTime: Long, activity: IBaseActivity, wutsFileRootPath: String, file: CryptDocFile?) {
        // The limit is 2 × 60 × 60 × 1000 = 7,200,000 ms. A file modified three hours ago is
        // 10,800,000 ms old, so it gets the rebackup dialog; a time of 0, as when the file could
        // not be read, also counts as old.
        if (System.currentTimeMillis() - whatsAppFileTime > 2 * 60 * 60 * 1000) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Home_Page,
                AppAnalytics.Backup_Done,
                AppAnalytics.Backup_Type,
                AppAnalytics.Backup_Type_Without_Two_Hour
            );
            KLog.d(logTag, "preNextActivityCheck  over two hour");
            activity.dismissLoadingDialog();
            showReBackupDialog(activity, whatsAppFileTime, file) { view -> onGuideClick(activity, view) }
        } else {
            preNextActivityCheckOnElse(activity,file);
        }
    }

    /**
     * Passing a null receiver with the battery-changed filter returns the last sticky battery
     * intent without registering anything. The level is scaled to percent: level 40 with scale 100
     * gives 40.0.
     */
    private fun checkBattery(activity: IBaseActivity,file: CryptDocFile?) :Boolean {
        val fastChargeThiefIntent = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent ?  =
            activity.registerReceiver(null, fastChargeThiefIntent)
        var batteryLevelPro: Float? = null;
        if (batteryStatus != null) {
            val level: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            batteryLevelPro = level * 100 / scale.toFloat();
        }
        // Below 50 percent, the battery dialog is shown and false is returned; both of its buttons
        // then call toNextPage, so the caller must not.
        if (batteryLevelPro!! < 50) {
            val okCallback: (View) -> Unit = { v:View ->
                SparrowAnalytics.getInstance()
                    .collectExperience(AppAnalytics.Home_Page, "Check_Device_Battery_Pass");
                toNextPage(activity,file);
            }
            activity.dismissLoadingDialog();
            activity.showBatteryDialog(
                { view -> onBatteryOkClick(okCallback, view) },
                { view -> onBatteryCancelClick(okCallback, view) }
            );
            return false;
        } else {
            SparrowAnalytics.getInstance()
                .collectExperience(AppAnalytics.Home_Page, "Check_Device_Battery_Pass");
            return true;
        }
    }

    // Both buttons of the battery dialog continue to the next page
    @SensorsDataInstrumented
    private fun onBatteryOkClick(okCallback: (View) -> Unit, v: View) {
        okCallback(v)
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    @SensorsDataInstrumented
    private fun onBatteryCancelClick(okCallback: (View) -> Unit, v: View) {
        okCallback(v)
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * A hook so that subclasses can change how the step page is opened.
     */
    internal open fun startAllStep(activity: IBaseActivity, allStepIntent: Intent) {
        activity.startActivity(allStepIntent);
    }
    /**
     * Clears the backup flag and dismisses the loading dialog, then opens the step page unless the
     * checker says the file is one it backs up.
     */
    private fun toNextPage(activity: IBaseActivity,file: CryptDocFile?) {
        ToIosApplication.setBackupFlag(false);
        activity.launch {
            activity.dismissLoadingDialog()
        }
        // When isBackupOf is true, nothing else happens here beyond the log line; otherwise an
        // AllStepActivity intent marked fromUser is built.
        if (backupChecker != null && backupChecker!!.isBackupOf(file)) {
            //should backup
            KLog.d(logTag,"toNextPage noBackup")
        } else {
            //backup complete
            KLog.d(logTag,"toNextPage haveBackup")
            val intent = Intent(
                activity,
                AllStepActivity::class.java
            )
            val fromUser = true
            intent.putExtra("fromUser", fromUser)
            // Both pieces run in order inside one coroutine, so the second one, which gets the
            // intent, starts only after the first returns.
            activity.launch {
                // The fuller toNextPage, in its two pieces (MainToIosChannelToNextPage1 and 2).
                toNextPagePiece(activity, file)
                toNextPagePiece(activity, file, intent)
            }
        }
    }
}
