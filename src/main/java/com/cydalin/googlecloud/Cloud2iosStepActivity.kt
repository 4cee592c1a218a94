/*
 * Runs a step-by-step flow that takes a user from a cloud login through picking a backup,
 * downloading it and parsing it, with a two-page pager (login page at index 0, download page at
 * index 1) and a step indicator above it. initData and initView only set anything up when the
 * launch intent carries "fromUser". After that, initView either jumps straight to downloading or
 * runs a login check whose logged-in result opens backup selection. Later steps arrive as StepPage
 * values over RxBus and go through onFragmentCallback. changePage is the only method that moves
 * the pager and redraws the indicator, and currentPage records the last step, so a repeated
 * request for the same step does nothing.
 */
package com.cydalin.googlecloud

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.cydalin.googlecloud.progress.LoginCheckHelper
import com.cydalin.googlecloud.progress.LoginCheckListener
import com.cydalin.googlecloud.progress.LoginStatus
import com.cydalin.googlecloud.ui.activity.BackupJsonActivity
import com.cydalin.googlecloud.ui.activity.WebLoginActivity
import com.cydalin.googlecloud.ui.fragment.CloudLoginFragment
import com.cydalin.googlecloud.ui.fragment.DownloadFragment
import com.cydalin.googlecloud.widget.StepsView
import com.ws.socialtransfer.activity.MainFragmentStateAdapter
import databinding.ActivityCloud2iosStepBinding
import delegate.ColorPropertyFactory
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.basevb.BasevbActivity
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics

/**
 * 谷歌云盘 == > Iphone 分步骤流程
 *   此模块只负责  谷歌云盘登录 ,下载，解析
 */
class Cloud2iosStepActivity: BasevbActivity<ActivityCloud2iosStepBinding>() {

    // 步骤颜色。
    private val doneTxtColorDelegate = ColorPropertyFactory.create<Int>()
    /**
     * The four color properties below are backed by these delegates; initData assigns them and
     * changePage reads them each time it redraws the step indicator.
     */
    private val doneLineColorDelegate = ColorPropertyFactory.create<Int>()
    private val waitTxtColorDelegate = ColorPropertyFactory
        .create<Int>()
    private val waitLineColorDelegate = ColorPropertyFactory
        .create<Int>()

    private var doneTxtColor by doneTxtColorDelegate
    private var doneLineColor by doneLineColorDelegate
    private var waitTxtColor by waitTxtColorDelegate
    private var waitLineColor by waitLineColorDelegate

    /**
     * The channel is created on the first Parse event and rebound to this activity before every
     * startParse call.
     */
    private val cloudToIosChannel: CloudToIosChannel by lazy { CloudToIosChannel() }

    /**
     * These three are assigned only when the intent has "fromUser"; without it initData finishes
     * and initView returns before any of them are set.
     */
    private lateinit var pagerAdapter: MainFragmentStateAdapter
    private lateinit var loginFragment: CloudLoginFragment
    private lateinit var downloadFragment: DownloadFragment

    // 动画部分
    private var progressIcon: ImageView? = null
    /**
     * Because this starts as LoginFragment, changePage(LoginFragment) does nothing until another
     * step has been recorded.
     */
    private var currentPage : StepPage = StepPage.LoginFragment
    /**
     * Holds the login fragment at index 0 and the download fragment at index 1; the
     * recycled-fragment getters replace entries in place by these indexes.
     */
    private val fragments = mutableListOf<IBaseFragment>()

    /**
     * An OK result from BackupJsonActivity moves to the download page and retitles the toolbar;
     * any other result, including cancel, closes the whole activity.
     */
    private val backupJsonCallback = object : ILaunchActivityResultCallback {
        override fun onResult(resultCode: Int, data: Intent?) {
            KLog.d(TAG, "onResult: ${resultCode}")
            if (resultCode == Activity.RESULT_OK) {
                changePage(StepPage.Downloading)
                initToolBarText(getString(R.string.download_backup_title))
            }else{
                finish()
            }
        }
    }

    /**
     * Only an OK result advances. currentPage was set to LoginOnWebActivity before the launch, so
     * changePage(SelectDownloadItem) passes its inequality check and opens backup selection; other
     * results leave the flow where it was.
     */
    private val webLoginCallback = object : ILaunchActivityResultCallback {
        override fun onResult(resultCode: Int, data: Intent?) {
            KLog.d(TAG, "onResult: ${resultCode}")
            if (resultCode == Activity.RESULT_OK) {
                changePage(StepPage.SelectDownloadItem)
            }
        }
    }


    /**
     * If the held fragment has been recycled, a new one takes slot 1 and the list is pushed to the
     * adapter, so startDownload reaches the fragment the pager actually shows.
     */
    private fun getDownloadFragment():DownloadFragment {
        if (downloadFragment.isRecycled){
            KLog.d(TAG,"stepDownloadFragment had bean recreate")
            downloadFragment = DownloadFragment()
            fragments[1] = downloadFragment
            pagerAdapter.updateFragments(fragments)
        }
        return downloadFragment
    }

    /**
     * Same recovery as the download getter, for slot 0.
     */
    private fun getLoginFragment(): CloudLoginFragment{
        if (loginFragment.isRecycled){
            //异常出现的时候，如果fragment 已经被回收了 。
            KLog.d(TAG,"stepWALoginFragment had bean recreate")
            loginFragment = CloudLoginFragment()
            fragments[0] = loginFragment
            pagerAdapter.updateFragments(fragments)
        }
        return loginFragment
    }


    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityCloud2iosStepBinding {
        return ActivityCloud2iosStepBinding.inflate(layoutInflater)
    }

    override fun initData() {
        if (!intent.hasExtra("fromUser")){
            KLog.d(TAG,"initData  finish ,not form user")
            finish()
            return
        }

        // onCreate sets this flag too, before super.onCreate; both paths keep the screen awake
        // during the long download.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        loginFragment = CloudLoginFragment()
        downloadFragment = DownloadFragment()

        fragments.add(loginFragment)
        fragments.add(downloadFragment)

        doneTxtColor = UIUtils.getColor(R.color.color_3AD581)
        doneLineColor = UIUtils.getColor(R.color.wutsapperColorPrimary)
        waitTxtColor = UIUtils.getColor(R.color.color_12121D_alpha_80)
        waitLineColor = UIUtils.getColor(R.color.color_E8E8E8)
    }


    override fun initView() {
        if (!intent.hasExtra("fromUser")){
            return
        }

        initToolBar(this,getString(R.string.google_drive_to_iphone))


        // Four titles are shown, but this activity only drives the indicator through the login and
        // download steps.
        binding?.run {
            stepsView
                .setStepTitles(
                    R.string.login,
                    R.string.download_title,
                    R.string.all_step_step_connect,
                    R.string.all_step_step_transfer
                )
        }

        pagerAdapter = MainFragmentStateAdapter(this@Cloud2iosStepActivity,fragments)
        binding?.run {
            viewPager.adapter = pagerAdapter
            // Swiping is disabled, so the visible page changes only through setCurrentItem in
            // changePage.
            viewPager.isUserInputEnabled = false
        }


        // The toolbar arrow shares handleBack with the system back key.
        mToolbar?.setNavigationOnClickListener {
            onNavigationClick(it)
        }

        progressIcon = getStepsView()?.progress1?.showProgressIcon(progressIcon)
        sendEvent(AppAnalytics.Home_Page,"Start_Decode_Backup")
        sendEvent(AppAnalytics.Home_Action,"Start_Decode_Backup")
        val filePath = SaveUtils.getWutsFilePath()
        // Matches the crypt15 extension, not a "15" elsewhere in the path.
        if (filePath != null && filePath.contains("crypt15")){
            sendEvent("Crypt15_Backup_User","")
        }


        // With next2download, the login check is skipped. Since currentPage is still
        // LoginFragment, this switches to page 1 and starts the download at once.
        if (intent?.getBooleanExtra("next2download",false) == true){
            changePage(StepPage.Downloading)
        }else{
            // The loading dialog is dismissed inside handleLoginStatus whatever status comes back.
            LoginCheckHelper(this,object : LoginCheckListener {
                override fun onStatusChecked(status: LoginStatus) {
                    handleLoginStatus(status)
                }
            }).check()
        }

       // Any StepPage posted on the bus while this activity is alive goes through onPageEvent; the
       // registration ends with the activity's lifecycle.
       RxBus.getInstance().register(StepPage::class.java, bindToLifecycle()) {
            onPageEvent(it)
        }

    }

    override fun initListener() {

    }


    private fun getStepsView(): StepsView? {
        return binding?.stepsView
    }

    // 点击了顶部的返回按钮
    private fun onNavigationClick(view: View) {
        handleBack()
    }


    /**
     * Bus events carry no payload, so an empty string is passed on.
     */
    private fun onPageEvent(stepPage: StepPage){
        onFragmentCallback(stepPage,"")
    }


    /**
     * The steps view is made visible first. Then LoginFragment switches page and forwards the
     * event to the login fragment, LoginOnWebActivity launches the web login, and Parse starts
     * parsing without changing currentPage. Any other step is recorded without moving the pager.
     */
    private fun onFragmentCallback(stepPage: StepPage,any: Any){
        KLog.d(TAG,"onFragmentCallback: ${stepPage.name}")
        val stepsView = getStepsView()
        if (stepsView?.visibility != View.VISIBLE){
            getStepsView()?.visibility = View.VISIBLE
        }
        when(stepPage){
            StepPage.LoginFragment -> {
                initToolBarText(getString(R.string.google_drive_to_iphone))
                changePage(StepPage.LoginFragment)
                getLoginFragment().onFragmentCallback(stepPage,any)
            }
            StepPage.LoginOnWebActivity -> {
                setLaunchUriPermissionCallback(webLoginCallback)
                startActivitylaunch.launch(Intent(this@Cloud2iosStepActivity, WebLoginActivity::class.java))
                currentPage = stepPage
            }
            StepPage.Parse -> {
                // 解析。
                initToolBarText(UIUtils.getString(R.string.title_parse_key))
                cloudToIosChannel.bindActivity(this)
                cloudToIosChannel.startParse(this)
            }
            else -> {
                currentPage = stepPage
            }
        }
    }

    /**
     * The result goes only to the fragment on the currently shown page, picked by the pager index.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        binding?.apply {
            fragments[viewPager.currentItem].onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The shown fragment gets the back event first. If it does not consume it, back from
     * Downloading reopens backup selection, and back from any other step closes the activity.
     */
    private fun handleBack() {
        binding?.apply {
            // 先看选中的fragment 是否消费掉了back 事件。如果没有，才执行自己后面的逻辑。
            if (fragments[viewPager.currentItem].onBackPress()){
                return
            }

            if (currentPage == StepPage.LoginFragment) {
                finish()
            }

            if (currentPage == StepPage.Downloading){
                changePage(StepPage.SelectDownloadItem)
            }else{
                finish()
            }
        }
    }

    /**
     * Example: with currentPage at LoginFragment, changePage(Downloading) shows page 1, redraws
     * the indicator, starts the download and records Downloading, and a second identical call is
     * ignored. SelectDownloadItem launches BackupJsonActivity without moving the pager, but it is
     * still recorded, so the callback's later changePage(Downloading) passes the check.
     */
    private fun changePage(stepPage: StepPage){
        KLog.d(TAG,"changePage: ${stepPage} ${currentPage}")
        if (currentPage != stepPage){
            when(stepPage){
                StepPage.LoginFragment -> {
                    binding?.viewPager?.setCurrentItem(0,false)
                    progressIcon = getStepsView()?.showLoginStep(
                        progressIcon,
                        doneTxtColor,
                        waitTxtColor,
                        doneLineColor,
                        waitLineColor
                    )
                }
                StepPage.SelectDownloadItem -> {
                    setLaunchUriPermissionCallback(backupJsonCallback)
                    startActivitylaunch.launch(Intent(this,BackupJsonActivity::class.java))
                }
                StepPage.Downloading -> {
                    binding?.viewPager?.setCurrentItem(1,false)
                    progressIcon = getStepsView()?.showDownloadStep(
                        progressIcon,
                        doneTxtColor,
                        waitTxtColor,
                        doneLineColor,
                        waitLineColor
                    )
                    getDownloadFragment().also {
                        KLog.d(TAG,"changePage: $it")
                        it.startDownload(this@Cloud2iosStepActivity)
                    }
                }
                else -> {
                }
            }
            currentPage = stepPage
        }
    }



    /**
     * Only code 0 with the logged-in state advances to backup selection; any other status leaves
     * the user on the login page.
     */
    private fun handleLoginStatus(loginStatus: LoginStatus){
        KLog.d(TAG,"initViews: ${loginStatus}")
        dismissLoadingDialog()
        if (loginStatus.code == 0){
            if (loginStatus.state == LoginStatus.loggedInState()){
                changePage(StepPage.SelectDownloadItem)
            }
        }
    }

    override fun onBackPressed() {
        handleBack()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        KLog.d(TAG,"AppVersion: ${UIUtils.versionName}")
    }


    /**
     * The step icon's animation is reset and detached before the activity is torn down.
     */
    override fun onDestroy() {
        progressIcon?.also { imageView ->  // 清除动画，防止内存泄漏。
            imageView.animation?.reset()
            imageView.animation = null
        }
        super.onDestroy()
    }


    companion object{

        /**
         * fromUser 保证是人为启动
         */
        fun start(activity: IBaseActivity,next2download:Boolean = false){
            // Every launch through this method sets "fromUser", the extra that initData and
            // initView require before they set anything up.
            val intent = Intent(activity, Cloud2iosStepActivity::class.java)
            intent.putExtra("fromUser",true)
            intent.putExtra("next2download",next2download)
            activity.startActivity(intent)
        }

    }
}
