/*
 * A four-page guide that shows how to get the 64-digit key, then decides whether and how to open
 * AllStepActivity. initData reads the launch extras, and initView builds the pager, the dot
 * indicator and the two animations. The next button shows only on the last page. Its first press
 * opens WhatsApp. A later press either finishes or runs toIosChannel, which hands a CryptDocFile
 * to toNextPage. toNextPage parses the backup off the main thread, then routes by the saved backup
 * path and the key files, setting the isCrypt15 extra and ToIosApplication.enabled to match.
 */
package com.ws.socialtransfer.activity

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.gyf.immersionbar.ImmersionBar
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.base.AppBasevbActivity
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import com.ws.socialtransfer.util.CryptDocChecker
import com.ws.socialtransfer.util.GuideAnimations
import com.ws.socialtransfer.util.GuidePagerAdapter

import docfile.CryptDocFile

import databinding.ActivityGuideCrypt15Retrieve64keyBinding

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StartAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * 获取 crypt 15 的 64 位 key 的引导页
 */
class GuideCrypt15Retrieve64keyActivity :
    AppBasevbActivity<ActivityGuideCrypt15Retrieve64keyBinding>() {

    /**
     * False until the first press of the next button; the flip makes later presses take the
     * continue branch instead of opening WhatsApp again.
     */
    private var keyGenerated = false
    /**
     * Taken from the "fromParse" extra, default 0. Values 1 and 2 each add a close event for
     * AllStepActivity at different points in toNextPage, and only 2 restarts it on the non-crypt15
     * path.
     */
    private var fromParseMode = 0
    private var fromBackup = false
    /**
     * Returns the selected drawable for the active dot and the unselected one for every other dot.
     */
    private fun indicatorDrawable(selected: Boolean) =
        if (selected) R.drawable.shape_inditator_selected else R.drawable.shape_inditator_unselected

    /**
     * Shared by every press of the button; handleNextStep calls initDataApi on it before
     * onGetStart.
     */
    private val toIosChannel = MainToIosChannel()

    private fun openWhatsApp() {
        StartAppUtil.startWhatsApp(this)
    }

    /**
     * Two-phase handler: the first press logs the generate click and opens WhatsApp, and every
     * later press continues.
     */
    private fun handleNextStep() {
        if (!keyGenerated) {
            SparrowAnalytics.getInstance()
                .collectExperience(
                    AppAnalytics.Log_In,
                    "Digit64_Key_GenerateGuide",
                    "Click_Generate_Key"
                )
            sendEvent("Click_Go_Screenshot", "")
            openWhatsApp()
            keyGenerated = true
            // The button label changes to "next" only after WhatsApp has been opened once.
            binding?.nextBtn?.text = UIUtils.getString(R.string.next)
        } else {
            SparrowAnalytics.getInstance()
                .collectExperience(AppAnalytics.Log_In, "Digit64_Key_GenerateGuide", "Click_Next")
            // With mode 0 and no backup flag there is nothing to parse, so the screen just closes.
            if (fromParseMode == 0 && !fromBackup) {
                finish()
            } else {
                toIosChannel.initDataApi(this)
                toIosChannel.onGetStart(
                    this,
                    true,
                    true,
                    object : MainToIosChannel.BackupChecker {
                        // Every file the channel offers is sent to toNextPage and reported as
                        // accepted.
                        override fun isBackupOf(cryptDocFile: CryptDocFile?): Boolean {
                            toNextPage(cryptDocFile)
                            return true
                        }
                        // Always reports no backup.
                        override fun hasBackup() = false
                    }
                )
            }
        }
    }

    /**
     * Exactly one of the four dots is selected; for example, position 2 selects indicator3 only,
     * and any position outside 0–3 leaves all four unselected.
     */
    private fun updateIndicator(position: Int) {
        binding?.indicator1?.setImageResource(indicatorDrawable(position == 0))
        binding?.indicator2?.setImageResource(indicatorDrawable(position == 1))
        binding?.indicator3?.setImageResource(indicatorDrawable(position == 2))
        binding?.indicator4?.setImageResource(indicatorDrawable(position == 3))
    }

    /**
     * Runs in a coroutine on the main thread and awaits each parse on IO. The parse result decides
     * the hadParseDb_Key extra and, for crypt15 paths, which branch starts AllStepActivity.
     */
    private fun toNextPage(
        cryptDocFile: CryptDocFile?
    ) {
        val toIntent = Intent(this, AllStepActivity::class.java)
        toIntent.putExtra("fromUser", true)
        launch(Dispatchers.Main) {
            val hadParseDb =
                if (TextUtils.isEmpty(getPhoneNumber())) {
                    false
                } else if (cryptDocFile != null) {
                    val checkResult = async(Dispatchers.IO) {
                        CryptDocChecker.parseBackupFile(cryptDocFile)
                    }.await()
                    (if (checkResult) {
                        // On success the saved path becomes storage dir + "/backup/" + fileName,
                        // and the crypt15 check below reads this path. A null fileName throws
                        // here.
                        SaveUtils.saveWutsFilePath(
                            FileUtils.getStorageDir() + "/backup/" + cryptDocFile.fileName!!
                        )
                        toIntent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                        true
                    } else {
                        false
                    }).also {
                        // Runs after either outcome, so the crypt time is stored even when parsing
                        // fails.
                        SaveUtils.setWhatsAppCryptTime(NumberUtils.toLong(cryptDocFile.timestamp))
                    }
                } else {
                    // With no file given, the local backup is parsed, and the saved path is left
                    // as it was.
                    async(Dispatchers.IO) {
                        CryptDocChecker.parseLocalBackup()
                    }.await().apply {
                        if (this) {
                            toIntent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                        }
                    }
                }

            // Mode 2 posts the close event for AllStepActivity before any new one is started
            // below.
            if (fromParseMode == 2) {
                BaseApplication.getInstance().postCloseEvent(AllStepActivity::class.java.simpleName)
            }

            // Routes on whether the saved backup path contains "crypt15". The path is updated
            // above only when the crypt check passes; otherwise the path stored earlier decides.
            if (SaveUtils.getWutsFilePath()!!.contains("crypt15")) {
                sendEvent("Crypt15_User", "")
                if (hadParseDb) {
                    // The two key files decide the flags. If neither exists, the flow continues as
                    // non-crypt15 and disabled.
                    val gAidKeyFile = File(FileUtils.getPath64ByteKeyToIos("decoder_success"))
                    val sAidKeyFile = File(FileUtils.getPath64ByteKeyToIos("decoder"))
                    if (!gAidKeyFile.exists() && !sAidKeyFile.exists()) {
                        toIntent.putExtra("isCrypt15", false)
                        ToIosApplication.enabled = false
                        startActivity(toIntent)
                        finish()
                    } else {
                        // At least one key file exists here, and the decoder_success file is
                        // renamed onto the decoder path.
                        FileUtils.reName(
                            gAidKeyFile,
                            FileUtils.getPath64ByteKeyToIos("decoder")
                        )
                        toIntent.putExtra("isCrypt15", true)
                        ToIosApplication.enabled = true
                        startActivity(toIntent)
                        finish()
                    }
                } else {
                    // The parse failed or was skipped, yet the flow still continues as crypt15.
                    // Mode 1 posts its close event only on this path.
                    if (fromParseMode == 1) {
                        BaseApplication.getInstance()
                            .postCloseEvent(AllStepActivity::class.java.simpleName)
                    }
                    mDialog?.dismiss()
                    toIntent.putExtra("isCrypt15", true)
                    ToIosApplication.enabled = true
                    startActivity(toIntent)
                    finish()
                }
            } else {
                // For a non-crypt15 path only mode 2 opens AllStepActivity, and every mode
                // finishes this screen.
                if (fromParseMode == 2) {
                    ToIosApplication.enabled = false
                    startActivity(toIntent)
                }
                finish()
            }
            // Runs after every branch, after finish has already been called.
            dismissLoadingDialog()
        }
    }

    override fun inflateBinding(inflater: LayoutInflater) =
        ActivityGuideCrypt15Retrieve64keyBinding.inflate(inflater)

    /**
     * These extras must be read before any button press, since both handleNextStep and toNextPage
     * branch on them.
     */
    override fun initData() {
        fromParseMode = intent.getIntExtra("fromParse", 0)
        fromBackup = intent.getBooleanExtra("from_backup", false)
        immersionBar =
            ImmersionBar.with(this).statusBarColor(R.color.color_transparent)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .fullScreen(false)
                .navigationBarColor(android.R.color.white)
        immersionBar.init()
    }

    override fun initListener() {
        binding?.nextBtn?.setOnClickListener {
            handleNextStep()
        }
    }

    /**
     * Page order in views fixes the pager positions 0–3 that the indicator and button logic rely
     * on.
     */
    override fun initView() {
        // 教程入口
        binding?.tutorialBtn?.setOnClickListener {
            // Opens the tutorial video and logs the tutorial click.
            openWithWeb(
                this,
                R.string.how_to_retrieve_the_key,
                "https://youtu.be/raDYyVB0y1E"
            )
            SparrowAnalytics.getInstance()
                .collectExperience(
                    AppAnalytics.Log_In,
                    "Digit64_Key_GenerateGuide",
                    "Click_Tutorial"
                )
        }
        // 关闭按钮，结束当前页
        binding?.closeBtn?.setOnClickListener {
            finish()
        }
        // 设置指示器为第一页状态
        updateIndicator(0)
        val views = mutableListOf<View>()
        val page1 = LayoutInflater.from(this)
            .inflate(R.layout.layout_guide_crypt1564key_page1, null)
        val page2 = LayoutInflater.from(this)
            .inflate(R.layout.layout_guide_crypt1564key_page2, null)
        val page3 = LayoutInflater.from(this)
            .inflate(R.layout.layout_guide_crypt1564key_page3, null)
        val page4 = LayoutInflater.from(this)
            .inflate(R.layout.layout_guide_crypt1564key_page4, null)
        // WhatsApp Business 用户替换引导文案
        if (SaveUtils.isTransBusinessBoolean()) {
            // String.replace swaps every "WhatsApp" in the title text, and only the first two
            // pages are changed.
            page1.findViewById<TextView>(R.id.tv_title).text =
                getString(R.string.retrieve_guide_step1).replace("WhatsApp", "WhatsApp Business")
            page2.findViewById<TextView>(R.id.tv_title2).text =
                getString(R.string.new_retrieve_guide_step2).replace("WhatsApp", "WhatsApp Business")
        }
        views.add(page1)
        views.add(page2)
        views.add(page3)
        views.add(page4)
        val adapter = GuidePagerAdapter(views)
        binding?.viewPager?.adapter = adapter
        // 页面变化监听
        binding?.viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The button shows only on position 3, the last page, so the key flow can only start
            // from there.
            override fun onPageSelected(position: Int) {
                // 最后一页显示按钮
                if (position == 3) {
                    binding?.nextBtn?.visibility = View.VISIBLE
                } else {
                    binding?.nextBtn?.visibility = View.GONE
                }
                // 更新指示器
                updateIndicator(position)

            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // 设置引导动画
        val lottie1 = page3.findViewById<LottieAnimationView>(R.id.lottieAnimationView)
        // Both animation and play-button pairs are looked up on page3.
        val play1 = page3.findViewById<ImageView>(R.id.ivPlay)
        lottie1?.setAnimation(GuideAnimations.page2FirstAnim())
        // The listener hides the play button while an animation runs and brings it back with
        // progress reset when the run ends.
        lottie1?.addAnimatorListener(GuidePlayListener1(play1, lottie1))
        play1?.setOnClickListener {
            lottie1?.playAnimation()
        }
        val lottie2 = page3.findViewById<LottieAnimationView>(R.id.lottieAnimationView2)
        val play2 = page3.findViewById<ImageView>(R.id.ivPlay2)
        lottie2?.setAnimation(GuideAnimations.page2SecondAnim())
        lottie2?.addAnimatorListener(GuidePlayListener2(play2, lottie2))
        play2?.setOnClickListener {
            lottie2?.playAnimation()
        }
    }

    override fun showSignAction(): Boolean = false
}
