/*
 * Shows a list of Drive backups and lets the user pick one to continue with. initView shows a
 * loading dialog and asks DownloadHelper to load into the shared view model, and the observer
 * registered in initListener sends each result to showBackupData. The refresh button runs the same
 * load with refreshing set, and that flag switches the footer between a plain refresh button and a
 * status message. Confirming runs onBackupSelected, which ends the screen with RESULT_OK once a
 * backup is marked, and a result from the encrypted-backup guide can start a reload.
 */
package com.cydalin.googlecloud.ui.activity

import android.content.Intent
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import com.cydalin.googlecloud.Cloud2iosStepActivity
import com.cydalin.googlecloud.DriveService
import com.cydalin.googlecloud.R
import com.cydalin.googlecloud.data.WaBackupData
import com.cydalin.googlecloud.progress.DownloadHelper
import com.cydalin.googlecloud.util.BackupTracker
import com.cydalin.googlecloud.util.CloudHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.basevb.BasevbActivity
import mt.cydalin.baselibrary.utils.ModelFactory
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.span.SpanHelperSafety
import mt.cydalin.baselibrary.utils.span.SpanStringHelperSafety
import databinding.BackupJsonBinding
import com.cydalin.googlecloud.data.BackupViewModel
import com.cydalin.googlecloud.ui.adapter.BackupListAdapter

class BackupJsonActivity : BasevbActivity<BackupJsonBinding>(),
    BackupListAdapter.ViewHolder.BackupItemCallback, ILaunchActivityResultCallback {

    companion object {

        /**
         * The extra key must match the one read in initData; the value decides whether a finished
         * selection also opens Cloud2iosStepActivity.
         */
        fun start(activity: IBaseActivity, next2downloading: Boolean) {
            val intent = Intent(activity, BackupJsonActivity::class.java)
            intent.putExtra("next2download", next2downloading)
            activity.startActivity(intent)
        }
    }

    /**
     * downloadHelper.load gets this same instance, and initListener observes its backupData
     * LiveData.
     */
    private val viewModel by lazy { ModelFactory.get(this, BackupViewModel::class.java) }
    private val downloadHelper by lazy { DownloadHelper(this) }
    /**
     * NONE drops the lazy lock, so this is only safe to touch from one thread; here it is reached
     * only from the confirm click handler.
     */
    private val driveService: DriveService by lazy(LazyThreadSafetyMode.NONE) { DriveService() }
    /**
     * Replaced on every non-empty result, so any earlier check state is dropped; it stays null
     * until the first list arrives.
     */
    private var backupAdapter: BackupListAdapter? = null
    private var nextToDownload = false
    /**
     * Only startDriveRefresh sets this, and nothing here clears it, so every result after a manual
     * refresh uses the status-message layouts.
     */
    private var refreshing = false

    /**
     * There are three outcomes: null data is tracked as "-2", an empty or null list as "-1", and
     * both of these go to showErrorState; otherwise the list is shown.
     */
    private fun showBackupData(data: WaBackupData?) {
        dismissLoadingDialog()
        binding?.refreshIcon?.clearAnimation()
        KLog.e(getTAG(), "observeBackupData: ${data?.backups?.size}")
        val backups = data?.backups
        // The text is set before branching, so a null result shows the read-failed message and an
        // empty list shows the normal placeholder.
        binding?.placeholder?.setText(if (data == null) R.string.drive_backup_read_failed else R.string.drive_backup_placeholder)
        if (data == null) {
            BackupTracker.trackFailed("-2")
            showErrorState()
        } else if (backups.isNullOrEmpty()) {
            BackupTracker.trackFailed("-1")
            showErrorState()
        } else {
            BackupTracker.trackLoaded(backups)
            if (refreshing) {
                binding?.statusIcon?.setImageResource(R.drawable.ic_drive_backup_successful)
                binding?.statusText?.text = getString(R.string.read_successfully)
                binding?.refreshButton?.visibility = View.GONE
                binding?.errorLayout?.visibility = View.VISIBLE
                // Keep the success state visible for a moment before hiding the footer
                launch {
                    delay(2000)
                    withContext(Dispatchers.Main) {
                        binding?.footerView?.visibility = View.GONE
                    }
                }
            } else {
                binding?.footerView?.visibility = View.GONE
            }
            binding?.placeholder?.visibility = View.INVISIBLE
            binding?.backupList?.visibility = View.VISIBLE
            backupAdapter = BackupListAdapter(backups, this@BackupJsonActivity)
            binding?.backupList?.adapter = backupAdapter
            binding?.confirmButton?.isEnabled = true
        }
    }

    /**
     * The spinning icon is stopped by showBackupData when the next result arrives.
     */
    private fun startDriveRefresh() {
        val animation =
            AnimationUtils.loadAnimation(this@BackupJsonActivity, R.anim.drive_refresh_anim)
        binding?.refreshIcon?.startAnimation(animation)
        refreshing = true
        downloadHelper.load(viewModel)
    }

    /**
     * The checks run in order: no selection returns quietly, a repeat of the last backup submits
     * right away, enough storage finishes with the selection, and anything else shows the storage
     * dialog.
     */
    private fun onBackupSelected() {
        BackupTracker.trackSelect()
        val checkedItem = backupAdapter?.checkedItem
        if (checkedItem == null) {
            KLog.e(getTAG(), "initListeners: checkedItem is null")
            return
        }
        // The same backup as last time is already downloaded, so go on directly
        if (checkedItem.isSameOfLastItem(this)) {
            driveService.bind(this@BackupJsonActivity)
            driveService.submitBackup(this@BackupJsonActivity)
            BackupTracker.trackSameItem("SAME_OF_LAST_ITEM")
            return
        }
        // The choice is marked before finish so the caller can read it, and RESULT_OK is set
        // whether or not the next step is opened.
        if (downloadHelper.canDownload(checkedItem)) {
            WaBackupData.markSelected(checkedItem)
            if (nextToDownload) {
                Cloud2iosStepActivity.start(this, true)
            }
            setResult(RESULT_OK)
            finish()
            return
        }
        BackupTracker.trackNoStorage("NO_ENOUGH_STORAGE")
        // The dialog text includes the size of the chosen backup in bold.
        val spanHelper = SpanStringHelperSafety(this, R.string.whuts_storage, checkedItem.size)
        spanHelper.setBold()
        showImageMsgDialog(
            R.drawable.ic_backup_folder_dialog, spanHelper.spanString, getString(R.string.ok), null
        )
    }

    override fun inflateBinding(layoutInflater: LayoutInflater): BackupJsonBinding {
        return BackupJsonBinding.inflate(layoutInflater)
    }

    override fun showCloseEncryptedGuide() {
        // Makes this activity the receiver, so the guide's result reaches onResult.
        setLaunchUriPermissionCallback(this)
        startActivitylaunch.launch(Intent(this, GuideCloseEncryptedActivity::class.java))
    }

    override fun initData() {
        // A missing intent or extra gives false.
        nextToDownload = intent?.getBooleanExtra("next2download", false) ?: false
    }

    override fun initListener() {
        viewModel.backupData().observe(this) { showBackupData(it) }
        binding?.confirmButton?.setOnClickListener { onBackupSelected() }
        binding?.refreshButton?.setOnClickListener { startDriveRefresh() }
        // errorLayout is only made visible on the refreshing paths, so this close action only
        // exists after a manual refresh.
        binding?.errorLayout?.setOnClickListener { finish() }
    }

    override fun initView() {
        initToolBar(this, getString(R.string.choose_backup))
        showLoadingDialog()
        downloadHelper.load(viewModel)
        BackupTracker.trackOpen()
    }

    /**
     * Disabling confirm stops onBackupSelected from running while no list is shown.
     */
    private fun showErrorState() {
        if (refreshing) {
            binding?.statusIcon?.setImageResource(R.drawable.ic_drive_backup_error)
            binding?.statusText?.text = buildFailedString()
            // Without LinkMovementMethod, the click span in the failure text would not respond to
            // taps.
            binding?.statusText?.movementMethod = LinkMovementMethod.getInstance()
            binding?.refreshButton?.visibility = View.GONE
            binding?.errorLayout?.visibility = View.VISIBLE
        } else {
            binding?.refreshButton?.visibility = View.VISIBLE
            binding?.errorLayout?.visibility = View.GONE
        }
        binding?.backupList?.visibility = View.INVISIBLE
        binding?.placeholder?.visibility = View.VISIBLE
        binding?.footerView?.visibility = View.VISIBLE
        binding?.confirmButton?.isEnabled = false
    }

    private fun buildFailedString(): SpannableString {
        val spanHelper = SpanHelperSafety(
            this, R.string.load_drive_json_backup_failed, R.string.load_drive_json_backup_failed_sub_login
        )
        // Tapping the link shows loading, runs CloudHelper.prepare, waits 1000 ms, then opens
        // Cloud2iosStepActivity and closes this screen.
        spanHelper.setColor(R.color.color_338DFC).setClick({
            showLoadingDialog()
            launch {
                CloudHelper.instance.prepare(this@BackupJsonActivity)
                delay(1000)
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    Cloud2iosStepActivity.start(this@BackupJsonActivity)
                    finish()
                }
            }
        })
        return spanHelper.spanString
    }

    /**
     * The result code is ignored; a reload happens only when the returned intent carries
     * reBackupTime set to true.
     */
    override fun onResult(resultCode: Int, data: Intent?) {
        if (data != null) {
            if (data.getBooleanExtra("reBackupTime", false)) {
                downloadHelper.load(viewModel)
            }
        }
    }
}
