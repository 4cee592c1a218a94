/*
 * Shows a four-page swipeable guide with indicator dots, two Lottie clips with play buttons on the
 * third page, and a next button that appears only on the last page. The next button works in two
 * taps: the first opens WhatsApp and relabels the button, and the second either closes the screen
 * or asks MainToIosChannel for a backup file. The file that comes back, or null, goes to
 * startNextActivity. That method parses it on an IO thread, records its path and time, and decides
 * whether AllStepActivity starts and with which isCrypt15 flag. The fromParse and from_backup
 * extras, read in initData, steer both choices.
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
import viewbinding.ActivityGuideBinding
import java.io.File

class GuideCrypt15ScreenShootActivity : AppBasevbActivity<ActivityGuideBinding>() {
    /**
     * Becomes true after the first next-button tap, so every later tap takes the continue branch
     * instead of reopening WhatsApp.
     */
    private var hasOpenedWhatsApp = false
    /**
     * Comes from the fromParse extra and defaults to 0. Value 0 with fromBackup false makes the
     * second tap just finish, while values 1 and 2 post close events in startNextActivity.
     */
    private var fromParse = 0
    private var fromBackup = false
    /**
     * handleNextStep calls initDataApi on this channel before onGetStart.
     */
    private val toIosChannel = MainToIosChannel()

    override fun inflateBinding(inflater: LayoutInflater): ActivityGuideBinding {
        return ActivityGuideBinding.inflate(inflater)
    }

    override fun initData() {
        fromParse = intent.getIntExtra("fromParse", 0)
        fromBackup = intent.getBooleanExtra("from_backup", false)

        // Sets a transparent status bar with dark icons and a white navigation bar; none of it
        // takes effect until init runs.
        immersionBar = ImmersionBar
            .with(this)
            .statusBarColor(R.color.color_transparent)
            .statusBarDarkFont(true)
            .fitsSystemWindows(true)
            .fullScreen(false)
            .navigationBarColor(android.R.color.white)
        immersionBar.init()
    }

    override fun initListener() {
        // Every tap goes through handleNextStep, whose result depends on hasOpenedWhatsApp.
        binding?.nextButton?.setOnClickListener { onNextButtonClick(it) }
    }

    override fun initView() {
        binding?.let { activityGuideBinding ->
            activityGuideBinding.tutorialView.setOnClickListener { onTutorialClick(it) }
            activityGuideBinding.closeButton.setOnClickListener { onCloseClick(it) }
        }

        // 初始化引导页指示器
        updateIndicators(0)

        // 引导页页面列表
        val pageList = ArrayList<View>().apply {
            // The order of these pages fixes pager positions 0 to 3, which onPageSelected and
            // updateIndicators assume. A fifth page would get no selected dot and would keep the
            // next button hidden.
            add(LayoutInflater.from(this@GuideCrypt15ScreenShootActivity).inflate(R.layout.layout_guide_crypt1564key_page1, null))
            add(LayoutInflater.from(this@GuideCrypt15ScreenShootActivity).inflate(R.layout.layout_guide_crypt1564key_page2, null))
            add(LayoutInflater.from(this@GuideCrypt15ScreenShootActivity).inflate(R.layout.layout_guide_crypt1564key_page3, null))
            add(LayoutInflater.from(this@GuideCrypt15ScreenShootActivity).inflate(R.layout.layout_guide_crypt1564key_page4, null))
        }

        // WhatsApp Business 文案替换
        if (SaveUtils.isTransBusinessBoolean()) {
            // Only the titles on pages 0 and 1 are rewritten, and each literal WhatsApp becomes
            // WhatsApp Business; for example, "Open WhatsApp" turns into "Open WhatsApp Business".
            val title1 = getString(R.string.retrieve_guide_step1).replace("WhatsApp", "WhatsApp Business")
            pageList[0].findViewById<TextView>(R.id.tv_title).text = title1

            val title2 = getString(R.string.new_retrieve_guide_step2).replace("WhatsApp", "WhatsApp Business")
            pageList[1].findViewById<TextView>(R.id.tv_title2).text = title2
        }

        // 设置引导页 Pager
        binding?.viewPager?.apply {
            adapter = GuidePagerAdapter(pageList)
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    // Shows the button on position 3 only and hides it again if the user swipes
                    // back.
                    binding?.nextButton?.visibility = if (position == 3) View.VISIBLE else View.GONE
                    updateIndicators(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }
        // Index 2 is the third page, which holds two animation views, each paired with its own
        // play button.
        pageList[2].let { firstPage ->
            val lottieAnimationView = firstPage.findViewById<LottieAnimationView>(R.id.lottieAnimationView)
            val ivPlay1 = firstPage.findViewById<ImageView>(R.id.ivPlay)
            lottieAnimationView?.setAnimation(GuideAnimations.page2FirstAnim())
            // While the clip plays, ivPlay1 is hidden; at the end the clip rewinds to frame zero
            // and the button reappears.
            lottieAnimationView?.addAnimatorListener(AnimationVisibilityListener(ivPlay1, lottieAnimationView))
            ivPlay1?.setOnClickListener { onFirstPlayClick(lottieAnimationView, it) }
            
            // 第二个动画控件初始化
            val lottieAnimationView2 = firstPage.findViewById<LottieAnimationView>(R.id.lottieAnimationView2)
            val ivPlay2 = firstPage.findViewById<ImageView>(R.id.ivPlay2)
            lottieAnimationView2?.setAnimation(GuideAnimations.page2SecondAnim())
            // Pairs the second clip with ivPlay2 the same way, through its own listener.
            lottieAnimationView2?.addAnimatorListener(AnimationVisibilityListener2(ivPlay2, lottieAnimationView2))
            ivPlay2?.setOnClickListener { onSecondPlayClick(lottieAnimationView2, it) }
        }
    }

    override fun showSignAction(): Boolean = false

    private fun getIndicatorDrawable(isSelected: Boolean): Int {
        return if (isSelected) R.drawable.shape_inditator_selected else R.drawable.shape_inditator_unselected
    }

    private fun onNextButtonClick(view: View) {
        handleNextStep()
    }

    private fun onTutorialClick(view: View) {
        // Opens the tutorial link under the how_to_retrieve_the_key title and logs the click in
        // the Log_In category.
        openWithWeb(this, R.string.how_to_retrieve_the_key, "https://youtu.be/raDYyVB0y1E")
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Log_In,
            "Digit64_Key_GenerateGuide",
            "Click_Tutorial"
        )
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onFirstPlayClick(
        lottieAnimationView: LottieAnimationView?,
        view: View
    ) {
        lottieAnimationView?.playAnimation()
    }

    private fun onSecondPlayClick(
        lottieAnimationView: LottieAnimationView?,
        view: View
    ) {
        lottieAnimationView?.playAnimation()
    }

    private fun openWhatsApp() = StartAppUtil.startWhatsApp(this)

    private fun handleNextStep() {
        if (!hasOpenedWhatsApp) {
            sendEvent("Click_Go_Screenshot", "")
            openWhatsApp()
            hasOpenedWhatsApp = true
            binding?.nextButton?.text = UIUtils.getString(R.string.next)
        } else {
            // On a plain entry (fromParse 0 and not from a backup) the screen simply closes;
            // otherwise the channel looks for a backup.
            if (fromParse == 0 && !fromBackup) {
                finish()
            } else {
                toIosChannel.initDataApi(this)
                // isBackupOf hands the offered file, which may be null, to startNextActivity and
                // accepts it; hasBackup always answers false.
                toIosChannel.onGetStart(this, true, true, object : MainToIosChannel.BackupChecker {
                    override fun isBackupOf(cryptDocFile: CryptDocFile?): Boolean {
                        startNextActivity(cryptDocFile)
                        return true
                    }

                    override fun hasBackup(): Boolean = false
                })
            }
        }
    }

    private fun updateIndicators(position: Int) {
        // For positions 0 to 3 exactly one dot is selected; any other position leaves all four
        // unselected.
        binding?.indicator1?.setImageResource(getIndicatorDrawable(position == 0))
        binding?.indicator2?.setImageResource(getIndicatorDrawable(position == 1))
        binding?.indicator3?.setImageResource(getIndicatorDrawable(position == 2))
        binding?.indicator4?.setImageResource(getIndicatorDrawable(position == 3))
    }

    private fun startNextActivity(cryptDocFile: CryptDocFile?) {
        // fromUser is set for every outcome, while the other extras depend on the parse result.
        val intent = Intent(this, AllStepActivity::class.java)
        intent.putExtra("fromUser", true)

        // Runs on the main dispatcher, so parsing can move to IO through async and await, and the
        // UI work resumes here afterwards. The unqualified launch uses the activity as its
        // coroutine scope.
        launch(Dispatchers.Main) {
            var hadParse = false
            // Parsing happens only when a phone number is stored; otherwise hadParse stays false.
            if (!TextUtils.isEmpty(getPhoneNumber())) {
                if (cryptDocFile != null) {
                    hadParse = async(Dispatchers.IO) {
                        CryptDocChecker.parseBackupFile(cryptDocFile)
                    }.await()
                    if (hadParse) {
                        // The saved path is the storage directory plus /backup/ plus the file
                        // name, for example <storage>/backup/msgstore.db.crypt15.
                        val finalPath = FileUtils.getStorageDir() + "/backup/" + cryptDocFile.getFileName()!!
                        SaveUtils.saveWutsFilePath(finalPath)
                        intent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                    }
                    // The modified time is recorded whether or not parsing succeeded.
                    SaveUtils.setWhatsAppCryptTime(NumberUtils.toLong(cryptDocFile.getModifiedTime()))
                } else {
                    // With no file offered, the local backup is parsed instead, and the saved path
                    // is left as it was.
                    hadParse = async(Dispatchers.IO) {
                        CryptDocChecker.parseLocalBackup()
                    }.await()
                    if (hadParse) {
                        intent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                    }
                }
            }

            // For fromParse 2, a close event named after AllStepActivity is posted before the new
            // one is started.
            if (fromParse == 2) {
                BaseApplication.getInstance().postCloseEvent(AllStepActivity::class.java.simpleName)
            }

            // The path read here may have been saved in this run or in an earlier one.
            val localPath = SaveUtils.getWutsFilePath()!!
            // A path containing "crypt15" counts as crypt15.
            if (localPath.contains("crypt15")) {
                // Every crypt15 path starts AllStepActivity; only isCrypt15 and
                // ToIosApplication.enabled vary.
                sendEvent("Crypt15_User", "")
                if (hadParse) {
                    // A parsed crypt15 backup counts as decoded when either the decoder_success
                    // file or the decoder file exists. The decoder_success file is then renamed to
                    // decoder.
                    val decoderSuccessFile = File(FileUtils.getPath64ByteKeyToIos("decoder_success"))
                    val decoderFile = File(FileUtils.getPath64ByteKeyToIos("decoder"))
                    if (decoderSuccessFile.exists() || decoderFile.exists()) {
                        FileUtils.reName(decoderSuccessFile, FileUtils.getPath64ByteKeyToIos("decoder"))
                        intent.putExtra("isCrypt15", true)
                        ToIosApplication.enabled = true
                        startActivity(intent)
                        finish()
                    } else {
                        intent.putExtra("isCrypt15", false)
                        ToIosApplication.enabled = false
                        startActivity(intent)
                        finish()
                    }
                } else {
                    // Unparsed crypt15 users still go on with isCrypt15 true, after a close event
                    // when fromParse is 1 and after mDialog is dismissed.
                    if (fromParse == 1) {
                        BaseApplication.getInstance().postCloseEvent(AllStepActivity::class.java.simpleName)
                    }
                    mDialog?.dismiss()

                    intent.putExtra("isCrypt15", true)
                    ToIosApplication.enabled = true
                    startActivity(intent)
                    finish()
                }
            } else {
                // Outside crypt15, AllStepActivity starts only for fromParse 2, with enabled
                // false; every other value just closes this screen.
                if (fromParse == 2) {
                    ToIosApplication.enabled = false
                    startActivity(intent)
                }
                finish()
            }

            // Runs last in every branch, after startActivity and finish have been called.
            dismissLoadingDialog()
        }
    }
}
