/*
 * Walks the user through making a WhatsApp backup with a five-page image pager, then hands the
 * backup found on the device to the transfer flow. The first tap on the submit button opens
 * WhatsApp. Later taps check the network and ask MainToIosChannel to look for a backup, and its
 * callback leads either to a no-backup dialog or to toNextPage. toNextPage parses the backup on an
 * IO coroutine and saves its path. It then decides between a crypt15 notice dialog, the key-type
 * chooser, AllStepActivity, or simply closing. State is shared through hasOpenedWhatsApp,
 * chooseDialog (assigned in initData, so that must run before toNextPage reads it) and the global
 * ToIosApplication.enabled flag.
 */
package com.ws.socialtransfer.activity

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import docfile.CryptDocFile
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import com.ws.socialtransfer.util.CryptDocChecker
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import dialog.ChooseDialog
import kotlinx.android.synthetic.main.to_ios_activity_crypt15_close_guide.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StartAppUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import java.io.File

class Crypt15CloseGuideActivity : com.ws.socialtransfer.activity.AppBaseActivity() {

    /**
     * Becomes true after the first onSubmit, which switches the button from opening WhatsApp to
     * checking for the finished backup. Nothing resets it, so every later tap takes the checking
     * path.
     */
    private var hasOpenedWhatsApp = false
    private lateinit var chooseDialog: ChooseDialog  // 判断走的crypt15的64byte加密
    private val toIosChannel = MainToIosChannel()

    override fun layoutId(): Int = R.layout.to_ios_activity_crypt15_close_guide

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.crypt15_guide))
        sendEvent(AppAnalytics.Backup_WhatsApp, AppAnalytics.Crypt_Path, AppAnalytics.Crypt15)

        btnBackup.text = UIUtils.getString(R.string.backup_str)
        // With five pages, a limit of 5 keeps every page laid out, so findViewByPosition in
        // updateIndicators can reach the neighbours of the selected page.
        viewPager2.offscreenPageLimit = 5
        viewPager2.adapter = LeadImageAdapter()
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateIndicators(position)
            }
        })
        // Applies the first page's step text, label highlight and padding immediately instead of
        // relying on a page-selected callback for the initial page.
        updateIndicators(0)
    }

    override fun initData() {
        chooseDialog = ChooseDialog(this)
    }

    private fun openWhatsApp() {
        StartAppUtil.startWhatsApp(this)
    }

    /**
     * Two-phase handler: the first call only launches WhatsApp and relabels the button to the
     * completed text. Later calls stop when the network check reports an error, and otherwise
     * start the backup lookup.
     */
    fun onSubmit(view: View) {
        if (!hasOpenedWhatsApp) {
            openWhatsApp()
            hasOpenedWhatsApp = true
            btnBackup.text = UIUtils.getString(R.string.backup_completed)
        } else {
            if (NetUtils.isNetworkErrThenShowMsg(this)) return
            toIosChannel.initDataApi(this)
            // A backup reported by hasBackup shows the no-backup dialog. A file delivered through
            // isBackupOf goes to toNextPage with parseCrypt15 left false, so a crypt15 path first
            // shows the notice dialog. Both callbacks return true.
            toIosChannel.onGetStart(this, true, true, object : MainToIosChannel.BackupChecker {
                override fun hasBackup(): Boolean {
                    showNoWhatsApp()
                    return true
                }

                override fun isBackupOf(cryptDocFile: CryptDocFile?): Boolean {
                    toNextPage(this@Crypt15CloseGuideActivity, cryptDocFile)
                    return true
                }

            })
        }
    }

    /**
     * ViewPager2's first child is its internal RecyclerView. Padding on it, with clipToPadding
     * off, leaves room for neighbouring pages to peek in, and padding on the item views sets their
     * gaps. Example in a left-to-right language at index 2: the RecyclerView gets 0 left and 100dp
     * right, page 2 gets 16dp left, and pages 3 and 4 get 8dp left. Arabic mirrors every
     * left/right value.
     */
    private fun updateIndicators(index: Int) {
        val childView = viewPager2.getChildAt(0)
        if (childView is RecyclerView) {
            // The last page has no next neighbour, so the wide 100dp gap moves to the leading side
            // and only 16dp stays on the trailing side.
            if (index == 4) {
                childView.setPadding(
                    if (ToolUtil.getLanguage().startsWith("ar"))
                        UIUtils.dip2Px(16)
                    else
                        UIUtils.dip2Px(100),
                    0,
                    if (ToolUtil.getLanguage().startsWith("ar"))
                        UIUtils.dip2Px(100)
                    else
                        UIUtils.dip2Px(16),
                    0
                )
                (childView.layoutManager as LinearLayoutManager).findViewByPosition(index)
                    ?.apply {
                        setPadding(
                            if (ToolUtil.getLanguage().startsWith("ar"))
                                0
                            else
                                UIUtils.dip2Px(8),
                            0,
                            if (ToolUtil.getLanguage().startsWith("ar"))
                                UIUtils.dip2Px(8)
                            else
                                0,
                            0
                        )
                    }
            } else {
                // Every page before the last reserves 100dp on the trailing side so the following
                // pages show beside it.
                childView.setPadding(
                    if (ToolUtil.getLanguage().startsWith("ar"))
                        UIUtils.dip2Px(100)
                    else
                        0,
                    0,
                    if (ToolUtil.getLanguage().startsWith("ar"))
                        0
                    else
                        UIUtils.dip2Px(100),
                    0
                )
                val layoutManager = childView.layoutManager as LinearLayoutManager

                layoutManager.findViewByPosition(index)?.apply {
                    setPadding(
                        if (ToolUtil.getLanguage().startsWith("ar"))
                            0
                        else
                            UIUtils.dip2Px(16),
                        0,
                        if (ToolUtil.getLanguage().startsWith("ar"))
                            UIUtils.dip2Px(16)
                        else
                            0,
                        0
                    )
                }
                // findViewByPosition returns null for positions that are not laid out or not
                // present, so ?.apply skips them; for example, index 3 has no position 5.
                layoutManager.findViewByPosition(index + 1)?.apply {
                    setPadding(
                        if (ToolUtil.getLanguage().startsWith("ar"))
                            0
                        else
                            UIUtils.dip2Px(8),
                        0,
                        if (ToolUtil.getLanguage().startsWith("ar"))
                            UIUtils.dip2Px(8)
                        else
                            0,
                        0
                    )
                }
                layoutManager.findViewByPosition(index + 2)?.apply {
                    setPadding(
                        if (ToolUtil.getLanguage().startsWith("ar"))
                            0
                        else
                            UIUtils.dip2Px(8),
                        0,
                        if (ToolUtil.getLanguage().startsWith("ar"))
                            UIUtils.dip2Px(8)
                        else
                            0,
                        0
                    )
                }
            }
            childView.clipToPadding = false           // 通过修改child的padding确保两边的item可以完整展示出来
        }

        // Exactly one label is selected and coloured with the enable colour; the other four get
        // the dimmed colour.
        vPage1.isSelected = index == 0
        vPage2.isSelected = index == 1
        vPage3.isSelected = index == 2
        vPage4.isSelected = index == 3
        vPage5.isSelected = index == 4

        vPage1.setTextColor(UIUtils.getColor(if (index == 0) R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99))
        vPage2.setTextColor(UIUtils.getColor(if (index == 1) R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99))
        vPage3.setTextColor(UIUtils.getColor(if (index == 2) R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99))
        vPage4.setTextColor(UIUtils.getColor(if (index == 3) R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99))
        vPage5.setTextColor(UIUtils.getColor(if (index == 4) R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99))

        // The step strings are parsed as HTML. The last page uses the crypt15-specific step text,
        // and any other index falls back to step 1.
        tvBackupGuideStep.text = HtmlCompat.fromHtml(
            UIUtils.getString(
                when (index) {
                    0 -> R.string.backup_guide_step1
                    1 -> R.string.backup_guide_step2
                    2 -> R.string.backup_guide_step3
                    3 -> R.string.backup_guide_step4
                    4 -> R.string.backup_guide_step5_for_crypt15
                    else -> R.string.backup_guide_step1
                }
            ),
            HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
        )

    }

    /**
     * Runs on Dispatchers.Main so the dialog work happens on the UI thread whatever thread the
     * caller is on. It records the no-backup analytics events and shows a dialog whose cancel text
     * is empty. Its confirm action reopens WhatsApp. Any exception is logged and swallowed.
     */
    private fun showNoWhatsApp() {
        launch(Dispatchers.Main) {
            try {
                dismissLoadingDialog()
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Home_Page,
                    AppAnalytics.Backup_Done,
                    AppAnalytics.Backup_Type,
                    AppAnalytics.Backup_Type_NO_Backup
                )
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.Click_Completed,
                    AppAnalytics.If_Have_Backup,
                    "No"
                )
                this@Crypt15CloseGuideActivity.showBackupDialog(
                    UIUtils.getString(R.string.no_whatsapp_file)!!,
                    "",
                    UIUtils.getString(R.string.backup_str),
                    null
                ) {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                    }
                    openWhatsApp()
                }
            } catch (e: Exception) {
                KLog.e(TAG, "showNoWhatsApp: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Shows the crypt15 support notice. Continue calls toNextPage again with parseCrypt15 true,
     * which skips this notice on the second pass and moves on to key handling. If showing the
     * dialog throws, the no-backup dialog is shown instead.
     */
    private fun showCrypt15WhatsApp(activity: BaseActivity, cryptDocFile: CryptDocFile?) {
        launch(Dispatchers.Main) {
            try {
                dismissLoadingDialog()
                this@Crypt15CloseGuideActivity.showBackupDialog(
                    UIUtils.getString(R.string.crypt15_support_remind)!!,
                    UIUtils.getString(R.string.cancel),
                    UIUtils.getString(R.string.continues),
                    null
                ) {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                    }
                    toNextPage(activity, cryptDocFile, true)
                }
            } catch (e: Exception) {
                KLog.e(TAG, "showNoWhatsApp: ${e.localizedMessage}")
                showNoWhatsApp()
            }
        }
    }

    /**
     * Builds the AllStepActivity intent, parses the backup, then branches on whether the saved
     * path names a crypt15 file and whether the user has already confirmed the crypt15 notice.
     */
    private fun toNextPage(
        activity: BaseActivity,
        cryptDocFile: CryptDocFile? = null,
        parseCrypt15: Boolean = false
    ) {
        val cryptReportStart = Intent(activity, AllStepActivity::class.java).apply {
            putExtra("fromUser", true)
        }
        // Runs in the passed activity's coroutine scope on Main. Parsing is moved to IO with async
        // and awaited, so the UI steps below see its result.
        activity.launch(Dispatchers.Main) {
            var hadParse = false
            if (TextUtils.isEmpty(activity.getPhoneNumber())) {
            } else {
                // Parsing happens only when a phone number is stored; otherwise hadParse stays
                // false.
                if (cryptDocFile != null) {
                    hadParse = async(Dispatchers.IO) {
                        return@async CryptDocChecker.parseBackupFile(cryptDocFile)
                    }.await()
                    if (hadParse) {
                        // The saved path is the storage dir plus "/backup/" plus the file's name.
                        // For example, a file named x.crypt15 gives <storage>/backup/x.crypt15,
                        // and that path matches the crypt15 checks below.
                        val resultPath = FileUtils.getStorageDir() + "/backup/" + cryptDocFile.getFileName()!!
                        SaveUtils.saveWutsFilePath(resultPath)
                        cryptReportStart.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                    }
                    // The crypt time is recorded even when parsing failed.
                    SaveUtils.setWhatsAppCryptTime(NumberUtils.toLong(cryptDocFile.getCryptTime()))
                } else {
                    // Without a file, the local backup is parsed and no path is saved here, so the
                    // check below reads whatever path was saved earlier.
                    hadParse = async(Dispatchers.IO) {
                        return@async CryptDocChecker.parseLocalBackup()
                    }.await()
                    if (hadParse) {
                        cryptReportStart.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                    }
                }
            }
            //上报
            if (SaveUtils.isTransBusiness() == 1) {
                ToIosDataUploadUtil.reportWhatsAppBackup()
            }
            // Decision: a crypt15 path not yet confirmed shows the notice and returns. A confirmed
            // crypt15 path goes to key handling. Any other path just finishes without starting
            // AllStepActivity.
            val wutsFilePath = SaveUtils.getWutsFilePath()!!
            if (wutsFilePath.contains("crypt15") && !parseCrypt15) {
                showCrypt15WhatsApp(activity, cryptDocFile)
                return@launch
            } else {
                if (wutsFilePath.contains("crypt15")) { //是crypt15走chooseDialog
                    // Returns early if the chooser is already visible, so it is not shown twice.
                    if (chooseDialog.isShowing) {
                        return@launch
                    }

                    // After a successful parse, two key files under getPath64ByteKeyToIos decide
                    // the mode. If neither exists, the flow continues with isCrypt15 false and the
                    // global flag off. If either exists, it continues with isCrypt15 true and the
                    // flag on.
                    if (hadParse) {
                        val file_success =
                            File(FileUtils.getPath64ByteKeyToIos("decoder_success"))
                        val file = File(FileUtils.getPath64ByteKeyToIos("decoder"))

                        if (!file_success.exists() && !file.exists()) {
                            cryptReportStart.putExtra("isCrypt15", false)
                            ToIosApplication.enabled = false
                            activity.startActivity(cryptReportStart)
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            // Moves the success file onto the "decoder" path so later steps look
                            // for the key under a single name.
                            FileUtils.reName(
                                file_success,
                                FileUtils.getPath64ByteKeyToIos("decoder")
                            )
                            cryptReportStart.putExtra("isCrypt15", true)
                            ToIosApplication.enabled = true
                            activity.startActivity(cryptReportStart)
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    } else {
                        // The backup was not parsed, so the user picks how the crypt15 backup is
                        // encrypted. The 64-byte-key option continues to AllStepActivity with
                        // isCrypt15 true. The other option opens GuideCrypt15ScreenShootActivity
                        // marked from_backup. Both options set RESULT_OK and finish this screen.
                        chooseDialog.build(
                            UIUtils.getString(R.string.choose_crypt15_encode_type),
                            R.mipmap.wuts_img_encrypted_type_choose,
                            UIUtils.getString(R.string.crypt15_encode_type_64_key),
                            UIUtils.getString(R.string.login_password_hit),
                            {
                                activity.mDialog?.dismiss()

                                cryptReportStart.putExtra("isCrypt15", true)
                                ToIosApplication.enabled = true
                                activity.startActivity(cryptReportStart)
                                chooseDialog.dismiss()
                                setResult(Activity.RESULT_OK)
                                finish()
                            },
                            {
                                activity.mDialog?.dismiss()
                                val intent = Intent(
                                    activity,
                                    GuideCrypt15ScreenShootActivity::class.java
                                ).apply {
                                    putExtra("from_backup", true)
                                }
                                activity.startActivity(intent)
                                chooseDialog.dismiss()
                                setResult(Activity.RESULT_OK)
                                finish()
                            }).show()
                    }
                } else {
                    dismissLoadingDialog()
                    finish()
                }
            }
            // Reached after every branch except the two early returns; the notice path dismisses
            // the loading dialog itself.
            dismissLoadingDialog()
        }
    }

    inner class LeadImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView = view
        val imageView: ImageView = view.findViewById(R.id.ivImageView)
    }

    /**
     * A fixed five-page adapter. The image set depends on SaveUtils.isTransBusiness() being 1, and
     * in both sets position 4 shows the step6 image. Unknown positions fall back to step 1.
     */
    inner class LeadImageAdapter : RecyclerView.Adapter<LeadImageViewHolder>() {

        override fun onBindViewHolder(holder: LeadImageViewHolder, position: Int) {
            holder.imageView.setImageResource(
                (
                        if (SaveUtils.isTransBusiness() == 1)
                            when (position) {
                                0 -> R.mipmap.img_wb_backup_step1
                                1 -> R.mipmap.img_wb_backup_step2
                                2 -> R.mipmap.img_wb_backup_step3
                                3 -> R.mipmap.img_wb_backup_step4
                                4 -> R.mipmap.img_wb_backup_step6
                                else -> R.mipmap.img_wb_backup_step1
                            }
                        else
                            when (position) {
                                0 -> R.mipmap.img_backup_step1
                                1 -> R.mipmap.img_backup_step2
                                2 -> R.mipmap.img_backup_step3
                                3 -> R.mipmap.img_backup_step4
                                4 -> R.mipmap.img_backup_step6
                                else -> R.mipmap.img_backup_step1
                            }
                        )
            )
        }

        /**
         * Inflates with attachToRoot false because the RecyclerView attaches the view itself.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): LeadImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.wutsapper_view_lead_image, parent, false)
            return LeadImageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return 5
        }

    }
}
