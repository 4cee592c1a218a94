/*
 * Walks the user through a screenshot-style guide for a crypt15 backup, then checks the backup
 * WhatsApp produced and routes on to AllStepActivity. initData reads the fromParse and from_backup
 * extras, which later pick both the guide images and what the button does. The first onSubmit tap
 * opens WhatsApp. The second tap either closes the screen or starts MainToIosChannel, whose
 * isBackupOf callback passes the found file to toNextPage. toNextPage parses the backup off the
 * main thread, records the saved path and crypt time, and decides from that path whether the next
 * screen is flagged as crypt15.
 */
package com.ws.socialtransfer.activity

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import docfile.CryptDocFile
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import com.ws.socialtransfer.util.CryptDocChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StartAppUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import guide.GuideHelper
import guide.GuideImageProvider

class GuideCrypt14To15Activity : AppBaseActivity() {

    /**
     * Switches the button between its "open WhatsApp" phase and its "check backup" phase. The
     * rebackup dialog resets it to false so the flow starts over.
     */
    private var screenshotClicked: Boolean = false
    /**
     * Taken from the "fromParse" extra, default 0. A value of 2 closes AllStepActivity before
     * routing, and on non-crypt15 paths it is the only value that still opens the next screen. A
     * value of 1 closes it only in the crypt15 branch with no parsed DB. A value of 0 with
     * fromBackup false makes the second tap just finish.
     */
    private var fromParse: Int = 0
    /**
     * Swaps the third image of the first guide list. It also keeps the second tap on the checking
     * path even when fromParse is 0.
     */
    private var fromBackup = false
    private val channel: MainToIosChannel = MainToIosChannel()

    private fun launchWhatsApp() {
        StartAppUtil.startWhatsApp(this)
    }

    /**
     * Runs in step's scope on the main dispatcher, so the UI calls stay on the main thread while
     * parsing is moved to IO with async/await. hadParseDb becomes true only when a phone number is
     * stored and parsing reports success.
     */
    private fun toNextPage(step: BaseActivity, cryptDocFile: CryptDocFile?) {
        val toNext = Intent(step, AllStepActivity::class.java)
        toNext.putExtra("fromUser", true)
        step.launch(Dispatchers.Main) {
            var hadParseDb = false
            // With no stored phone number, all parsing is skipped, so hadParseDb stays false and
            // the hadParseDb_Key extra is never put.
            if (!TextUtils.isEmpty(step.getPhoneNumber())) {
                if (cryptDocFile != null) {
                    val isValid = async(kotlinx.coroutines.Dispatchers.IO) {
                        CryptDocChecker.parseBackupFile(
                            cryptDocFile
                        )
                    }.await()
                    if (isValid) {
                        // The path is rebuilt from the storage dir's backup folder plus the file's
                        // name, and getName() must be non-null or the !! throws. Saving it here is
                        // what the crypt15 check below reads.
                        val path = "${FileUtils.getStorageDir()}/backup/${cryptDocFile.getName()!!}"
                        SaveUtils.saveWutsFilePath(path)
                        toNext.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                        hadParseDb = true
                    }

                    //保存加密时间
                    SaveUtils.setWhatsAppCryptTime(
                        NumberUtils.toLong(
                            cryptDocFile.getCryptTime()
                        )
                    )
                } else {
                    // When no file is given, parsing falls back to the local backup, and the saved
                    // path is left as it was.
                    val isReady = async(kotlinx.coroutines.Dispatchers.IO) {
                        CryptDocChecker.parseLocalBackup()
                    }.await()
                    if (isReady) {
                        toNext.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                        hadParseDb = true
                    }
                }
            }

            // Closing AllStepActivity by its simple name here means the one started below is a
            // fresh instance.
            if (fromParse == 2) {
                //关闭AllStepActivity
                BaseApplication.getInstance()
                    .postCloseEvent(AllStepActivity::class.java.simpleName)
            }
            val enableIosHomeActivity: Boolean
            // Throws if no backup path was saved. A path that doesn't contain "crypt15" is
            // handled as a non-crypt15 backup.
            val backupPath = SaveUtils.getWutsFilePath()!!
            // Example routes: if the path holds "crypt15" and the DB was parsed, isCrypt15 follows
            // whether either key file exists. If it holds "crypt15" but nothing was parsed,
            // isCrypt15 is true anyway. Otherwise the next screen opens only for fromParse 2.
            if (backupPath.contains("crypt15")) {
                step.sendEvent("Crypt15_User", "")
                if (hadParseDb) {
                    // Either key file under getPath64ByteKeyToIos is enough to take the crypt15
                    // route.
                    val decoderSuccessFile = File(FileUtils.getPath64ByteKeyToIos("decoder_success"))
                    val decoderFile = File(FileUtils.getPath64ByteKeyToIos("decoder"))
                    if (decoderSuccessFile.exists() || decoderFile.exists()) {
                        // Move the decoded key to the "decoder" name
                        FileUtils.reName(decoderSuccessFile, FileUtils.getPath64ByteKeyToIos("decoder"))
                        toNext.putExtra("isCrypt15", true)
                        enableIosHomeActivity = true
                        // The shared ToIosApplication.enabled flag is set to the same value as the
                        // isCrypt15 extra in each crypt15 branch.
                        ToIosApplication.enabled = enableIosHomeActivity
                        step.startActivity(toNext)
                        step.finish()
                    } else {
                        toNext.putExtra("isCrypt15", false)
                        enableIosHomeActivity = false
                        ToIosApplication.enabled = enableIosHomeActivity
                        //进步骤页
                        step.startActivity(toNext)
                        step.finish()
                    }
                } else {
                    // fromParse 1 closes AllStepActivity only in this branch, where no DB was
                    // parsed.
                    if (fromParse == 1) {
                        BaseApplication.getInstance()
                            .postCloseEvent(AllStepActivity::class.java.simpleName)
                    }
                    step.mDialog?.dismiss()
                    toNext.putExtra("isCrypt15", true)
                    enableIosHomeActivity = true
                    ToIosApplication.enabled = enableIosHomeActivity
                    step.startActivity(toNext)
                    step.finish()
                }
            } else {
                // No isCrypt15 extra is put on this route, so the next screen gets its default,
                // with enabled forced to false.
                if (fromParse == 2) {
                    ToIosApplication.enabled = false
                    step.startActivity(toNext)
                }
                step.finish()
            }
            // Runs on every route, after step.finish(), and acts on this activity rather than on
            // step.
            dismissLoadingDialog()
        }
    }

    override fun layoutId(): Int {
        return R.layout.to_ios_activity_guide_crypt15_screenshot
    }

    override fun initData() {
        // Both extras must be read before initView, because the first guide adapter consults
        // fromBackup on each image lookup.
        fromParse = intent.getIntExtra("fromParse", 0)
        fromBackup = intent.getBooleanExtra("from_backup", false)
    }

    override fun initView() {

        initToolBar(this, getString(R.string.wuts_crypt14_to_15_title))

        findViewById<TextView>(R.id.backup_guide_title).text = getString(R.string.wuts_crypt14_to_15_remind)
        findViewById<Button>(R.id.btnBackup).text = UIUtils.getString(R.string.wuts_crypt14_to_15_btn)

        // List 1 is bound but then hidden, together with its index and step title, so only list
        // 2's steps show. List 1 still receives the scroll calls below.
        GuideHelper.bind(
            this,
            findViewById(R.id.recyclerView1),
            KeyStep1Adapter(),
            findViewById(R.id.recyclerIndex1)
        )
        findViewById<RecyclerView>(R.id.recyclerView1).visibility = View.GONE
        GuideHelper.bind(
            this,
            findViewById(R.id.recyclerView2),
            KeyStep2Adapter(),
            findViewById(R.id.recyclerIndex2)
        )

        findViewById<TextView>(R.id.tvBackupGuideStep1).visibility = View.GONE
        findViewById<View>(R.id.recyclerIndex1).visibility = View.GONE
        findViewById<TextView>(R.id.tvBackupGuideStep2).text = UIUtils.getString(R.string.wuts_crypt14_to_15_step)
        findViewById<TextView>(R.id.tvBackupGuideVideo).setOnClickListener {
            val locale = ToolUtil.getLanguage()
            // A German locale gets the _de video page, and every other language gets the default
            // asset page.
            if (locale.startsWith("de")) {
                openWithWeb(this, R.string.wuts_crypt14_to_15_title, "file:////android_asset/video_crypt15_de.html")
            } else {
                openWithWeb(this, R.string.wuts_crypt14_to_15_title, "file:////android_asset/video_crypt15.html")
            }
        }

        // Scroll both step lists by 50dp in 15px steps, one step every 30ms
        var offset: Int = UIUtils.dip2Px(50)
        launch {
            if (offset <= 0) return@launch
            delay(30)
            // Each pass moves 15px and subtracts 15. For example, 150px from dip2Px(50) takes 10
            // passes, about 300ms. A total that isn't a multiple of 15 overshoots by up to 14px,
            // because the last step is full-size. The scrolls run under withContext(Main) since
            // the coroutine may not be on the main thread.
            while (true) {
                withContext(Dispatchers.Main) {
                    findViewById<RecyclerView>(R.id.recyclerView1).scrollBy(15, 0)
                    findViewById<RecyclerView>(R.id.recyclerView2).scrollBy(15, 0)
                    offset -= 15
                }
                if (offset <= 0) break

                delay(30)
            }
        }

    }

    override fun showSignAction(): Boolean {
        return false
    }

    /**
     * Works as a two-phase handler driven by screenshotClicked. The first call opens WhatsApp and
     * relabels the button. Later calls finish or check the backup depending on fromParse and
     * fromBackup.
     */
    fun onSubmit(view: View) {
        if (!screenshotClicked) {
            sendEvent("Click_Go_Screenshot", "")
            launchWhatsApp()
            screenshotClicked = true
            findViewById<Button>(R.id.btnBackup).text = UIUtils.getString(R.string.take_screenshot_finish)
        } else {
            if (fromParse == 0 && !fromBackup) {
                finish()
            } else {
                // initDataApi is called before onGetStart on each check, using this activity as
                // the context.
                channel.initDataApi(this)
                channel.onGetStart(this, true, true, object : MainToIosChannel.BackupChecker {
                    // Reporting no existing backup leaves the channel to look for one and hand it
                    // to isBackupOf.
                    override fun hasBackup(): Boolean {
                        return false
                    }

                    override fun isBackupOf(cryptDocFile: CryptDocFile?): Boolean {
                        // Only the file name of the saved path is checked, ignoring case, while
                        // toNextPage tests the full path case-sensitively. The !! throws if no
                        // path has been saved.
                        val path = SaveUtils.getWutsFilePath()!!
                        if (File(path).name.contains("crypt15", ignoreCase = true)) {
                            toNextPage(this@GuideCrypt14To15Activity, cryptDocFile)
                        } else {
                            // Not a crypt15 backup: ask the user to back up again
                            showDialog(
                                getString(R.string.wuts_crypt14_to_15_error),
                                "",
                                getString(R.string.rebackup),
                                null
                            ) {
                                // After screenshotClicked is reset, calling onSubmit at once
                                // re-runs the first phase: WhatsApp opens again and the button
                                // text changes back.
                                mDialog?.dismiss()
                                screenshotClicked = false
                                onSubmit(it)
                            }
                        }
                        // Returns true on both the crypt15 and the rebackup route.
                        return true
                    }

                })
            }
        }
    }


    /**
     * Supplies four images. isTransBusinessBoolean picks the wb set on every lookup, so a change
     * to that setting shows on the next bind. Any index outside 0..3 falls back to the first
     * image. With fromBackup set, index 2 uses the same change_to_64 image in both sets.
     */
    inner class KeyStep1Adapter : GuideImageProvider(4) {
        override fun getImageRes(index: Int): Int {
            return if (SaveUtils.isTransBusinessBoolean()) {
                when (index) {
                    0 -> R.mipmap.wut_img_guide_crypt15_wb_key_step1
                    1 -> R.mipmap.wut_img_guide_crypt15_wb_key_step2
                    2 -> if (fromBackup)
                        R.mipmap.wut_img_guide_crypt15_key_step1_3_change_to_64
                    else
                        R.mipmap.wut_img_guide_crypt15_wb_key_step3
                    3 -> R.mipmap.wut_img_guide_crypt15_wb_key_step4
                    else -> R.mipmap.wut_img_guide_crypt15_wb_key_step1
                }
            } else {
                when (index) {
                    0 -> R.mipmap.wut_img_guide_crypt15_key_step1_1
                    1 -> R.mipmap.wut_img_guide_crypt15_key_step1_2
                    2 -> if (fromBackup)
                        R.mipmap.wut_img_guide_crypt15_key_step1_3_change_to_64
                    else
                        R.mipmap.wut_img_guide_crypt15_key_step1_3
                    3 -> R.mipmap.wut_img_guide_crypt15_key_step1_4
                    else -> R.mipmap.wut_img_guide_crypt15_key_step1_1
                }
            }
        }
    }

    /**
     * Has the same four-image shape and wb switch as the first adapter, but doesn't depend on
     * fromBackup, and out-of-range indexes fall back to step2_1.
     */
    inner class KeyStep2Adapter : GuideImageProvider(4) {
        override fun getImageRes(index: Int): Int {
            return if (SaveUtils.isTransBusinessBoolean()) {
                when (index) {
                    0 -> R.mipmap.wut_img_guide_crypt15_wb_key_step2_1
                    1 -> R.mipmap.wut_img_guide_crypt15_wb_key_step2_2
                    2 -> R.mipmap.wut_img_guide_crypt15_wb_key_step2_3_1
                    3 -> R.mipmap.wut_img_guide_crypt15_wb_key_step2_4_1
                    else -> R.mipmap.wut_img_guide_crypt15_wb_key_step2_1
                }
            } else {
                when (index) {
                    0 -> R.mipmap.wut_img_guide_crypt15_key_step2_1
                    1 -> R.mipmap.wut_img_guide_crypt15_key_step2_2
                    2 -> R.mipmap.wut_img_guide_crypt15_key_step2_3_1
                    3 -> R.mipmap.wut_img_guide_crypt15_key_step2_4_1
                    else -> R.mipmap.wut_img_guide_crypt15_key_step2_1
                }
            }
        }
    }

}
