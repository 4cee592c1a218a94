/*
 * Shows a four-page swipeable guide for getting a 64-digit key, then sends the user on to
 * AllStepActivity. initView builds the pages, the indicator bars and the replayable Lottie clips.
 * The next button appears only on the last page and works in two presses, tracked by
 * screenshotClicked: the first opens WhatsApp, and the second either closes the guide or, in
 * backup or parse flows, starts MainToIosChannel. Its BackupChecker callback hands the offered
 * CryptDocFile to goToNextPage. That method parses the backup on the IO dispatcher, saves the path
 * and crypt time, and sets the crypt15 extra and ToIosApplication.enabled from the saved path and
 * the parse result.
 */
package com.ws.socialtransfer.activity

import android.animation.Animator
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import docfile.CryptDocFile
import com.airbnb.lottie.LottieAnimationView
import com.gyf.immersionbar.ImmersionBar
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.base.AppBasevbActivity
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import com.ws.socialtransfer.util.CryptDocChecker
import com.ws.socialtransfer.util.GuideAnimations
import com.ws.socialtransfer.util.GuidePagerAdapter
import databinding.ActivityGuideCrypt1564keyBinding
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
 * All view access goes through the nullable binding with safe calls, so any such call is skipped
 * while binding is null.
 */
class GuideCrypt1564keyActivity : AppBasevbActivity<ActivityGuideCrypt1564keyBinding>() {

    /**
     * Stays false until the first press of the next button, which then sets it. The flag is never
     * reset, so every later press in this activity instance takes the continue branch.
     */
    private var screenshotClicked = false //是否跳到了whatsApp并点击了截屏
    /**
     * Taken from the "fromParse" extra, default 0. Any non-zero value enables the backup lookup on
     * the second press. Values 1 and 2 post a close event for AllStepActivity at different points,
     * and 2 is the only value that starts AllStepActivity when the saved path is not crypt15.
     */
    private var fromParse = 0

    /**
     * One instance per activity; initDataApi is called on it just before each onGetStart.
     */
    private val mainToIosChannel = MainToIosChannel()

    /**
     * Taken from "from_backup". When true, it enables the backup lookup even if fromParse is 0.
     */
    private var fromBackup = false

    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityGuideCrypt1564keyBinding {
        return ActivityGuideCrypt1564keyBinding.inflate(layoutInflater)
    }

    //横线指示点
    private fun getIndicatorDrawable(selected: Boolean): Int {
        return if (selected) R.drawable.shape_inditator_selected else R.drawable.shape_inditator_unselected
    }


    /**
     * Read in initView and passed to AllStepActivity under
     * StepWALoginFragment.mainEnterCrypt15_key.
     */
    private var fromSMSFAQ: Boolean = false


    override fun initData() {
        fromParse = intent.getIntExtra("fromParse", 0)
        fromBackup = intent.getBooleanExtra("from_backup", false)
        // The configured bar is assigned to the inherited immersionBar field and then initialized
        // through that field.
        val immersionBar = ImmersionBar.with(this).statusBarColor(R.color.color_transparent).statusBarDarkFont(true)
            .fitsSystemWindows(true).fullScreen(false).navigationBarColor(android.R.color.white)
        this.immersionBar = immersionBar
        this.immersionBar.init()
    }


    override fun initListener() {
        // The button only becomes visible when onPageSelected reaches the last page.
        binding?.nextButton?.setOnClickListener {
            onNextAction()
        }

    }

    override fun initView() {
        fromSMSFAQ = intent.getBooleanExtra("fromSMSFAQ", false)
        binding?.tutorialView?.setOnClickListener {
            //Sparrow埋点
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Log_In, "Digit64_Key_GenerateGuide", "Click_Tutorial"
            )
            openWithWeb(
                this, R.string.how_to_generate_64_digit_key, "https://youtu.be/Vch4BLRhKZ8"
            )
        }
        binding?.closeButton?.setOnClickListener {
            finish()
        }
        //初始化ViewPager
        updatePageIndicators(0)
        val views = ArrayList<View>()
        val page1View =
            LayoutInflater.from(this).inflate(R.layout.layout_guide_crypt15_retrieve64key_page1, null)
        val page2View =
            LayoutInflater.from(this).inflate(R.layout.layout_guide_crypt15_retrieve64key_page2, null)
        val page3View =
            LayoutInflater.from(this).inflate(R.layout.layout_guide_crypt15_retrieve64key_page3, null)
        val page4View =
            LayoutInflater.from(this).inflate(R.layout.layout_guide_crypt15_retrieve64key_page4, null)

        // In business mode only page 1's title is rewritten, by text replacement in the step-1
        // string. If that string has no "WhatsApp", the title is set unchanged.
        if(SaveUtils.isTransBusinessBoolean()){
            //替换掉title
            val page1Title = getString(R.string.backup_64key_guide_step1)
            val newTitle = page1Title.replace("WhatsApp", "WhatsApp Business")
            page1View.findViewById<TextView>(R.id.tv_title).text = newTitle
        }

        // Insertion order is page order. Indexes 0 to 3 must match updatePageIndicators and the
        // position == 3 check.
        views.add(page1View)
        views.add(page2View)
        views.add(page3View)
        views.add(page4View)
        val adapter = GuidePagerAdapter(views)
        binding?.viewPager?.adapter = adapter
        //监听页面变化
        binding?.viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                //最后一页显示按钮
                if (position == 3) {
                    binding?.nextButton?.visibility = View.VISIBLE
                } else {
                    binding?.nextButton?.visibility = View.GONE
                }
                updatePageIndicators(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })


//        第二页户的动画播放
        val page2FirstAnimationView: LottieAnimationView? =
            page2View.findViewById<LottieAnimationView?>(R.id.lottieAnimationView)
        val page2FirstPlayButton = page2View.findViewById<ImageView?>(R.id.ivPlay)
        page2FirstAnimationView?.setAnimation(GuideAnimations.page2FirstAnim())
        page2FirstAnimationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                page2FirstPlayButton?.visibility = View.INVISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                // Rewinding to 0 makes the view show the first frame instead of the last.
                page2FirstAnimationView?.progress = 0f
                page2FirstPlayButton?.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        page2FirstPlayButton?.setOnClickListener {
            page2FirstAnimationView?.playAnimation()
        }


        val page2SecondAnimationView: LottieAnimationView? =
            page2View.findViewById<LottieAnimationView?>(R.id.lottieAnimationView2)
        val page2SecondPlayButton = page2View.findViewById<ImageView?>(R.id.ivPlay2)
        page2SecondAnimationView?.setAnimation(GuideAnimations.page2SecondAnim())
        page2SecondAnimationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                page2SecondPlayButton?.visibility = View.INVISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                page2SecondAnimationView?.progress = 0f
                page2SecondPlayButton?.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        page2SecondPlayButton?.setOnClickListener {
            page2SecondAnimationView?.playAnimation()
        }

        //        第4页的动画播放
        val page4FirstAnimationView: LottieAnimationView? =
            page4View.findViewById<LottieAnimationView?>(R.id.lottieAnimationView41)
        val page4FirstPlayButton = page4View.findViewById<ImageView?>(R.id.ivPlay41)
        page4FirstAnimationView?.setAnimation(GuideAnimations.page4FirstAnim())
        page4FirstAnimationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                page4FirstPlayButton?.visibility = View.INVISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                page4FirstAnimationView?.progress = 0f
                page4FirstPlayButton?.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        page4FirstPlayButton?.setOnClickListener {
            page4FirstAnimationView?.playAnimation()
        }

        val page4SecondAnimationView: LottieAnimationView? =
            page4View.findViewById<LottieAnimationView?>(R.id.lottieAnimationView42)
        val page4SecondPlayButton = page4View.findViewById<ImageView?>(R.id.ivPlay42)
        page4SecondAnimationView?.setAnimation(GuideAnimations.page4SecondAnim())
        page4SecondAnimationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                page4SecondPlayButton?.visibility = View.INVISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                page4SecondAnimationView?.progress = 0f
                page4SecondPlayButton?.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        page4SecondPlayButton?.setOnClickListener {
            page4SecondAnimationView?.playAnimation()
        }
    }

    /**
     * 打开 WhatsApp
     */
    private fun openWhatsApp() {
        StartAppUtil.startWhatsApp(this@GuideCrypt1564keyActivity)
    }

    /**
     * 下一步
     */
    private fun onNextAction() {
        // First press: log the action, open WhatsApp and arm the second stage.
        if (!screenshotClicked) {
            //打开whatsApp
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Log_In, "Digit64_Key_GenerateGuide", "Click_Generate_Key"
            )

            // This event is sent in addition to the Sparrow record above.
            sendEvent("Click_Go_Screenshot", "")
            openWhatsApp()
            screenshotClicked = true
            // The label changes only after WhatsApp has been opened, so the next press reads as
            // continuing.
            binding?.nextButton?.text = UIUtils.getString(R.string.next)
        } else {
            //埋点
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Log_In, "Digit64_Key_GenerateGuide", "Click_Next"
            )

            // With no backup or parse context, the second press just closes the guide.
            if (fromBackup || fromParse != 0) {
                mainToIosChannel.initDataApi(this)
                mainToIosChannel.onGetStart(
                    this,
                    true,
                    true,
                    object : MainToIosChannel.BackupChecker {
                        // hasBackup always answers false. isBackupOf passes every offered file,
                        // including null, to goToNextPage and accepts it.
                        override fun hasBackup(): Boolean {
                            return false
                        }

                        override fun isBackupOf(cryptDocFile: CryptDocFile?): Boolean {
                            goToNextPage(cryptDocFile)
                            return true
                        }
                    })
            } else {
                finish()
            }
        }
    }


    /**
     * All four bars are set on each call, so for positions 0 to 3 exactly one is selected; any
     * other position leaves all of them unselected.
     */
    private fun updatePageIndicators(position: Int) {
        binding?.indicator1?.setImageResource(getIndicatorDrawable(position == 0))
        binding?.indicator2?.setImageResource(getIndicatorDrawable(position == 1))
        binding?.indicator3?.setImageResource(getIndicatorDrawable(position == 2))
        binding?.indicator4?.setImageResource(getIndicatorDrawable(position == 3))
    }

    /**
     * Builds the AllStepActivity intent, runs parsing inside a Main-dispatcher coroutine, and
     * decides which flags to attach before starting that activity and finishing this one.
     */
    private fun goToNextPage(cryptDocFile: CryptDocFile?) {
        val intent = Intent(this, AllStepActivity::class.java)
        intent.putExtra("fromUser", true)//标记是用户触发转移的
        intent.putExtra(StepWALoginFragment.mainEnterCrypt15_key, fromSMSFAQ)
        // Parsing is awaited on Dispatchers.IO so the main thread is not blocked. Intent changes
        // and startActivity happen back on Main.
        launch(Dispatchers.Main) {
            var hasParseDB = false
            val phoneNum = getPhoneNumber()
            // With an empty phone number nothing is parsed, so hasParseDB stays false and only the
            // branches below decide.
            if (!TextUtils.isEmpty(phoneNum)) {
                if (cryptDocFile != null) {
                    hasParseDB = async(Dispatchers.IO) {
                        CryptDocChecker.parseBackupFile(
                            cryptDocFile
                        )
                    }.await()
                    if (hasParseDB) {
                        // The path is the storage dir plus "/backup/" plus the file name. A file
                        // named a.crypt15 gives <storage>/backup/a.crypt15, which makes the
                        // crypt15 check below match.
                        val newWutsPath = FileUtils.getStorageDir() + "/backup/" + cryptDocFile.fileName!!
                        SaveUtils.saveWutsFilePath(newWutsPath)
                        intent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                    }
                    // The crypt time is saved whether or not parsing succeeded.
                    SaveUtils.setWhatsAppCryptTime(NumberUtils.toLong(cryptDocFile.cryptTime))
                } else {
                    // With no file offered, the local backup is parsed. The saved path is not
                    // updated here, so the check below uses whatever path was stored earlier.
                    hasParseDB = async(Dispatchers.IO) {
                        CryptDocChecker.parseLocalBackup()
                    }.await()
                    if (hasParseDB) {
                        intent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                    }
                }
            }

            // fromParse 2 posts the close event before any branching. fromParse 1 posts it only in
            // the unparsed crypt15 branch.
            if (fromParse == 2) {
                BaseApplication.getInstance()
                    .postCloseEvent(AllStepActivity::class.java.simpleName)
            }
            val wutsFilePath = SaveUtils.getWutsFilePath()!!
            // The crypt15 path is picked only by whether the saved file path contains "crypt15".
            if (wutsFilePath.contains("crypt15")) {
                sendEvent("Crypt15_User", "")
                // After a successful parse, the crypt15 flag depends on whether either decoder
                // file exists.
                if (hasParseDB) {
                    val crypt15DatabasePath =
                        FileUtils.getPath64ByteKeyToIos("decoder_success")
                    val drcryptedPath = FileUtils.getPath64ByteKeyToIos("decoder")
                    val decoderFile = File(crypt15DatabasePath)
                    val decoderFile2 = File(drcryptedPath)
                    if (decoderFile.exists() || decoderFile2.exists()) {
                        // The decoder_success file is moved to the plain decoder path before
                        // starting the next screen.
                        FileUtils.reName(
                            decoderFile, FileUtils.getPath64ByteKeyToIos("decoder")
                        )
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

                    // Without a parse result, crypt15 users still go on with the flag set to true
                    // and enabled switched on.
                    if (fromParse == 1) {
                        BaseApplication.getInstance()
                            .postCloseEvent(AllStepActivity::class.java.simpleName)
                    }
                    // The dialog is dismissed here before leaving; every branch also reaches
                    // dismissLoadingDialog below.
                    mDialog?.dismiss()
                    intent.putExtra("isCrypt15", true)
                    ToIosApplication.enabled = true
                    startActivity(intent)
                    finish()
                }
            } else {
                // For a path that is not crypt15, AllStepActivity is started only when fromParse
                // is 2. Otherwise the guide just closes.
                if (fromParse == 2) {
                    ToIosApplication.enabled = false
                    startActivity(intent)
                }
                finish()
            }
            // Runs after startActivity and finish in every branch, because finish does not stop
            // the coroutine body.
            dismissLoadingDialog()
        }
    }

    override fun showSignAction(): Boolean {
        return false
    }
}
