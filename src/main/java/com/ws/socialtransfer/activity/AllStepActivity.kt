/*
 * Runs a four-stage wizard (login, subscription payment, device connection, transfer) inside a
 * ViewPager2 that the user cannot swipe, with a step header whose colours, icons and pulsing
 * highlight follow the current stage. Fragments and the activity move the wizard by calling
 * onFragmentCallback with a StepPage. That call records currentStepPage, sets the toolbar title,
 * switches the PageType (which moves the pager and repaints the header) and forwards the page to
 * the fragment for that stage, first recreating the fragment if it reports itself recycled. Back
 * presses go to the visible fragment first, then step back through the wizard based on
 * currentPageType and currentStepPage. initView hands the list built in initData to the adapter,
 * and the header painters read colours set in initData, so initData must have filled both first.
 * For launches carrying the "fromUser" extra, a USB broadcast receiver reposts permission, attach
 * and detach broadcasts as RxBus events from background threads.
 */
package com.ws.socialtransfer.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.step_home.StepConnectFragment
import com.ws.socialtransfer.activity.step_home.StepPayFragment
import com.ws.socialtransfer.activity.step_home.StepTransferFragment
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import com.ws.socialtransfer.bean.events.ShowStepTitleEvent

import kotlin.properties.Delegates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.events.DeviceAttachedEvent
import mt.cydalin.baselibrary.bean.events.DeviceDetachedEvent
import mt.cydalin.baselibrary.bean.events.DevicePermissionEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StackUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.TransTypeUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * Serves as the FragmentListener for its step fragments, so each fragment reports navigation by
 * passing a StepPage and a payload back to onFragmentCallback.
 */
class AllStepActivity : AppBaseActivity(), IBaseFragment.FragmentListener<AllStepActivity.StepPage> {


    /**
     * Built in initView from the fragments list; the ensure* helpers push a changed list into it
     * through updateFragments.
     */
    private lateinit var mainFragmentStateAdapter: MainFragmentStateAdapter
    /**
     * The four step fragments sit at pager positions 0 to 3 in this order, which matches the list
     * slots the ensure* helpers overwrite and the setCurrentItem index in each show*Page method.
     */
    private lateinit var stepWALoginFragment: StepWALoginFragment
    private lateinit var stepPayFragment: StepPayFragment
    private lateinit var stepConnectFragment: StepConnectFragment
    private lateinit var stepTransferFragment: StepTransferFragment
    /**
     * The one view whose pulse animation is running; animation(), the TransferDone branch and
     * onDestroy stop it, so at most one step highlight pulses at a time.
     */
    private var animatedView: ImageView?= null
    /**
     * Starts as Login, so the first switch to Login does not call showLoginPage; initView starts
     * the login highlight pulse itself instead.
     */
    private var currentPageType = PageType.Login
    /**
     * Last page routed through onFragmentCallback, InitTitle excluded; handleBackPress,
     * onTransferDoneNext and onResume branch on it.
     */
    private var currentStepPage = StepPage.Phone

    private val fragments: MutableList<IBaseFragment> = mutableListOf()

    /**
     * InitTitle is not a real page: onFragmentCallback treats it as a request to set the toolbar
     * text from the payload and returns before changing any state.
     */
    enum class StepPage {
        Phone, Key,ParseKey, TwoStep ,Billing,
        ConnectSelect,OTGConnect,Desktop,
        StartTransfer, Transferring,TransferDone,InitTitle,
        //忘记密码页
        ForgetPassWord
    }

    /**
     * Returned by showSignAction; entering ConnectSelect turns it off, and going back from
     * ConnectSelect to Billing turns it on, each time followed by invalidateOptionsMenu so the
     * menu is rebuilt.
     */
    private var signActionEnabled = true
    /**
     * Read once when the activity object is constructed; handleBackPress uses this cached value,
     * while onTransferDoneNext reads SaveUtils.getTransType() again.
     */
    private val transType = SaveUtils.getTransType()
    /**
     * Records whether registerReceiver ran, because initView returns before registering when the
     * "fromUser" extra is missing, and unregisterReceiver throws IllegalArgumentException for a
     * receiver that was never registered.
     */
    private var usbReceiverRegistered = false

    override fun showSignAction(): Boolean {
        return signActionEnabled
    }

    override fun layoutId(): Int = R.layout.to_ios_activity_all_step

    override fun onResume() {
        super.onResume()
        //已有订单时重新进入订阅步骤
        if(SaveUtils.getIsWsidUserHasOrder() && currentStepPage == StepPage.Billing){
            // Sending Billing again forwards it to the pay fragment with an empty bundle; the
            // header is not repainted because currentPageType is already Pay.
            onFragmentCallback(StepPage.Billing, Bundle())
        }
    }

    /**
     * Each value stands for one pager position, 0 to 3 in declaration order; switchPageType maps
     * each value to its show*Page painter.
     */
    enum class PageType{
        Login,//登录
        Pay,//订阅支付
        Connect,//设备连接
        Transfer,//传输
    }

    /**
     * The system back key and the toolbar navigation icon both lead to handleBackPress.
     */
    override fun onBackPressed() {
        handleBackPress()
    }

    override fun initData() {
        KLog.d(TAG, "initData  incoming")

        // Without the "fromUser" extra the activity finishes at once and fragments stays empty;
        // initView checks the same extra and returns, so no adapter or receiver is set up.
        if(!intent.hasExtra("fromUser")){
            KLog.d(TAG, "initData  finish ,not form user")
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //给fragment 传数据
        val isCrypt15Mid = intent.getBooleanExtra("isCrypt15", false) || ToIosApplication.isImperfectCrypt15currenUserLogin

        // The login fragment gets index 1 and three flags. The crypt15 flag is true if either the
        // intent extra or the application-wide flag is set; the other two are copied from intent
        // extras with the same keys, defaulting to false.
        stepWALoginFragment = StepWALoginFragment.newInstance(
                1,
                isCrypt15Mid,
                intent.getBooleanExtra(StepWALoginFragment.hadParseDb_Key, false),
                intent.getBooleanExtra(StepWALoginFragment.mainEnterCrypt15_key, false)
        )
        stepPayFragment = StepPayFragment.newInstance(2)
        stepConnectFragment = StepConnectFragment.newInstance(3)
        stepTransferFragment = StepTransferFragment.newInstance(4)
        // Insertion order fixes the pager positions: login 0, pay 1, connect 2, transfer 3.
        fragments.add(stepWALoginFragment)
        fragments.add(stepPayFragment)
        fragments.add(stepConnectFragment)
        fragments.add(stepTransferFragment)
        // The four colour fields use Delegates.notNull, so any show*Page painter that runs before
        // these assignments throws IllegalStateException.
        doneTxtColor = UIUtils.getColor(R.color.color_3AD581)
        doneLineColor = UIUtils.getColor(R.color.wutsapperColorPrimary)
        waitTxtColor = UIUtils.getColor(R.color.color_12121D_alpha_80)
        waitLineColor = UIUtils.getColor(R.color.color_E8E8E8)


        // Registers on RxBus through the value returned by bindToLifecycle; each
        // ShowStepTitleEvent posted after this shows or hides the step header row.
        bindToLifecycle<ShowStepTitleEvent>().run {
            RxBus.getInstance().register(ShowStepTitleEvent::class.java, this) { showStepTitleEvent ->
                onShowStepTitle(showStepTitleEvent)
            }
        }

    }

    /**
     * GONE rather than INVISIBLE, so the header also gives up its space; the next real page passed
     * to onFragmentCallback makes it VISIBLE again.
     */
    private fun onShowStepTitle(showStepTitleEvent: ShowStepTitleEvent) {
        if(showStepTitleEvent.isShowStepTitle){
            findViewById<LinearLayout>(R.id.viewStepTitle).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.viewStepTitle).visibility = View.GONE
        }

    }

    override fun initView() {
        KLog.d(TAG, "initView incoming and AppVersion: ${UIUtils.versionName}")
        if(!intent.hasExtra("fromUser")){
            return
        }
        // The crypt15 title takes precedence over the business variant. With isTransBusiness()
        // equal to 1 and no crypt15 flag, every "WA" in the login string becomes "WB", because
        // String.replace replaces all occurrences.
        var title_txt = UIUtils.getString(R.string.all_step_step_login)
        //wb 就修改标题
        if(SaveUtils.isTransBusiness() == 1){
            title_txt = title_txt.replace("WA","WB")
        }
        if(intent.getBooleanExtra("isCrypt15", false)  || ToIosApplication.isImperfectCrypt15currenUserLogin){
            //15解密中，标题
            title_txt = UIUtils.getString(R.string.title_parse_key)
        }

        initToolBar(this, title_txt)

        // 创建 Fragment 的适配器
        mainFragmentStateAdapter = MainFragmentStateAdapter(this, fragments)//这里使用了 FragmentStateAdapter 来管理页面。
        // 设置适配器为 ViewPager2 的适配器
        findViewById<ViewPager2>(R.id.viewPager).adapter = mainFragmentStateAdapter
        // With swiping off, only the setCurrentItem calls in the show*Page methods change the
        // page, which keeps the pager in line with currentPageType.
        findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false//禁止左右滑动
        mToolbar?.setNavigationOnClickListener { onNavigationClick(it) }

        // When the database was already parsed, the wizard opens directly at Billing, and
        // switchPageType paints the Pay header. Otherwise the login highlight is started here,
        // because switching to Login on the first Phone step does not repaint.
        if(intent.getBooleanExtra(StepWALoginFragment.hadParseDb_Key, false)){
            //会手动跳到订阅
            signActionEnabled = true
            invalidateOptionsMenu()//退出按钮
            onFragmentCallback(StepPage.Billing, Bundle())
        }else{
            animation(findViewById<ImageView>(R.id.ivWALoginBg))
        }


        // The header's login label gets the same WA to WB substitution as the toolbar title but
        // never the crypt15 title.
        var title_txt_navi = UIUtils.getString(R.string.all_step_step_login)
        //wb 就修改标题
        if(SaveUtils.isTransBusiness() == 1){
            title_txt_navi = title_txt_navi.replace("WA","WB")
        }
        findViewById<TextView>(R.id.tvWALogin).text =  title_txt_navi




        // Listens for a custom permission action plus the system attach and detach actions. From
        // TIRAMISU onward the receiver is registered as not exported, so it does not accept the
        // custom action when another app broadcasts it.
        val filter = IntentFilter("com.android.example.USB_PERMISSION")
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUsbPermissionActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mUsbPermissionActionReceiver, filter)
        }
        // Set only after registration, so onDestroy unregisters exactly once.
        usbReceiverRegistered = true

        sendEvent(AppAnalytics.Home_Page, "Start_Decode_Backup")
        sendEvent(AppAnalytics.Home_Action, "Start_Decode_Backup")
        val filePath: String? = SaveUtils.getWutsFilePath()

        // The event is sent only when a backup path exists and contains "crypt15".
        if(filePath != null &&filePath?.contains("crypt15") == true){
            sendEvent("Crypt15_Backup_User","")
        }

    }

    private fun onNavigationClick(view: View) {
        handleBackPress()
    }

    /**
     * The fallbacks by stage are: a Connect sub-page goes to ConnectSelect and ConnectSelect goes
     * to Billing; a Login sub-page goes to Phone and Phone closes the activity; Pay goes to Phone;
     * Transfer is handled by onTransferDoneNext.
     */
    private fun handleBackPress() {
        // The pager's current item doubles as the fragment's index, because fragments and pager
        // positions share the same order; if the fragment's onBackPress returns true, nothing else
        // happens.
        val currentItem = findViewById<ViewPager2>(R.id.viewPager).currentItem
        if (fragments[currentItem].onBackPress()){
            return
        }
        when(currentPageType){
            PageType.Connect -> {
                //连接页
                if(currentStepPage != StepPage.ConnectSelect){
                    onFragmentCallback(StepPage.ConnectSelect, Bundle())
                }else{
                    signActionEnabled = true
                    invalidateOptionsMenu()//退出按钮
                    //连接页back 直接去订阅页
                    onFragmentCallback(StepPage.Billing, Bundle())
                }
            }
            PageType.Login -> {
                // Back from Key shows a dialog instead of navigating; only its confirm action
                // leaves the page, routing to Phone with to64KeyPage set to true in the bundle.
                if(currentStepPage == StepPage.Key){
                    //在输入密钥界面
                    val title_txt = UIUtils.getString(R.string.not_receiving_verification_code)
                    SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Log_In, "Send_Verification_Code_Return", "Digit64_Key_Guide_Popup")
                    val try_txt = UIUtils.getString(R.string.try_it)
                    showDialog(title_txt, "", try_txt, null){view ->
                        mDialog?.dismiss()
                        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Log_In, "Send_Verification_Code_Return", "Click_Try")
                        val bundle = Bundle()
                        bundle.putBoolean("to64KeyPage", true)
                        onFragmentCallback(StepPage.Phone, bundle)
                    }
                }  else{
                    if(currentStepPage != StepPage.Phone){
                        onFragmentCallback(StepPage.Phone, Bundle())
                    }else{
                        // On Phone the activity closes, first starting the drive flow when the
                        // cached trans type counts as a drive type.
                        if(TransTypeUtil.isDrive(transType)){
                            TransTypeUtil.startDriveJson(this)
                        }
                        finish()
                    }
                }
            }
            PageType.Pay -> {
                //订阅支付页back 直接回到登录页
                onFragmentCallback(StepPage.Phone, Bundle())
            }
            PageType.Transfer -> {
                onTransferDoneNext()
            }
            else -> {
                finish()
            }
        }
    }

    /**
     * Back closes the activity only on TransferDone, and only when the gold-yearly SKU contains
     * "_number" and the stored trans type is not 1. Every other case returns to ConnectSelect,
     * including transfer pages before completion and ForgetPassWord.
     */
    private fun onTransferDoneNext() {
        if(currentStepPage == StepPage.TransferDone){
            if(AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().contains("_number") && SaveUtils.getTransType() != 1){
                finish()
                return
            }
        }
        onFragmentCallback(StepPage.ConnectSelect, Bundle())
    }

    /**
     * Only logs; getIntent() is not replaced, so the extras read in initView and
     * onFragmentCallback still come from the launching intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        KLog.d(TAG, "onNewIntent  $intent")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and again in initData; adding a flag that is already set has
        // no further effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
    }

    /**
     * Repaints only when the stage actually changes, so moving between pages of one stage leaves
     * the header and its pulse alone; currentPageType is written in both cases.
     */
    private fun switchPageType(pageType: PageType){
        if(currentPageType != pageType){
            when(pageType){
                PageType.Pay -> showPayPage()
                PageType.Login -> showLoginPage()
                PageType.Connect -> showConnectPage()
                PageType.Transfer -> showTransferPage()
            }
        }
        currentPageType = pageType
    }

    /**
     * Pager position 3: the three earlier steps are painted done with the finish icon, transfer
     * shows the current-point drawable and the pulse, and its finish tick stays hidden until the
     * TransferDone branch of onFragmentCallback reveals it.
     */
    private fun showTransferPage() {
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(3, false)
        findViewById<TextView>(R.id.tvWALogin).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewWALoginLineRight).setBackgroundColor(doneLineColor)
        findViewById<ImageView>(R.id.ivWALogin).setImageResource(R.mipmap.icon_desktop_prepare_finish)

        findViewById<TextView>(R.id.tvSubscribe).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewSubscribeLineLeft).setBackgroundColor(doneLineColor)
        findViewById<View>(R.id.viewSubscribeLineRight).setBackgroundColor(doneLineColor)
        findViewById<ImageView>(R.id.ivSubscribe).setImageResource(R.mipmap.icon_desktop_prepare_finish)

        findViewById<TextView>(R.id.tvConnect).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewConnectLineLeft).setBackgroundColor(doneLineColor)
        findViewById<View>(R.id.viewConnectLineRight).setBackgroundColor(doneLineColor)
        findViewById<ImageView>(R.id.ivConnect).setImageResource(R.mipmap.icon_desktop_prepare_finish)


        findViewById<TextView>(R.id.tvTransfer).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewTransferLineLeft).setBackgroundColor(doneLineColor)
        findViewById<ImageView>(R.id.ivTransfer).setImageResource(R.drawable.wutsapper_shape_step_point)

        // Only the current step's background is visible, and it is the view passed to animation()
        // just below.
        findViewById<ImageView>(R.id.ivWALoginBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivSubscribeBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivConnectBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivTransferBg).visibility = View.VISIBLE
        animation(findViewById<ImageView>(R.id.ivTransferBg))

        findViewById<ImageView>(R.id.ivWALoginFinish).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivSubscribeFinish).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivConnectFinish).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivTransferFinish).visibility = View.INVISIBLE

    }

    /**
     * Pager position 2: login and subscribe are painted done, connect is current with its right
     * connector still in the wait colour, and transfer is waiting.
     */
    private fun showConnectPage() {
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(2, false)
        findViewById<TextView>(R.id.tvWALogin).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewWALoginLineRight).setBackgroundColor(doneLineColor)
        findViewById<ImageView>(R.id.ivWALogin).setImageResource(R.mipmap.icon_desktop_prepare_finish)

        findViewById<TextView>(R.id.tvSubscribe).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewSubscribeLineLeft).setBackgroundColor(doneLineColor)
        findViewById<View>(R.id.viewSubscribeLineRight).setBackgroundColor(doneLineColor)
        findViewById<ImageView>(R.id.ivSubscribe).setImageResource(R.mipmap.icon_desktop_prepare_finish)

        findViewById<TextView>(R.id.tvConnect).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewConnectLineLeft).setBackgroundColor(doneLineColor)
        findViewById<View>(R.id.viewConnectLineRight).setBackgroundColor(waitLineColor)

        findViewById<ImageView>(R.id.ivConnect).setImageResource(R.drawable.wutsapper_shape_step_point)

        findViewById<TextView>(R.id.tvTransfer).setTextColor(waitTxtColor)
        findViewById<View>(R.id.viewTransferLineLeft).setBackgroundColor(waitLineColor)
        findViewById<ImageView>(R.id.ivTransfer).setImageResource(R.drawable.wutsapper_shape_e8e8e8_gray)

        findViewById<ImageView>(R.id.ivWALoginBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivSubscribeBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivConnectBg).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivTransferBg).visibility = View.INVISIBLE
        animation(findViewById<ImageView>(R.id.ivConnectBg))

        findViewById<ImageView>(R.id.ivWALoginFinish).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivSubscribeFinish).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivConnectFinish).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivTransferFinish).visibility = View.INVISIBLE


    }

    /**
     * Resets and detaches the previous pulse before starting the new one, so switching stages
     * never leaves two highlights pulsing.
     */
    private fun animation(view: ImageView) {
        animatedView?.animation?.reset()
        animatedView?.animation = null
        val animation = ScaleAnimation(
                0.8f,
                1.15f,
                0.8f,
                1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        // Scales from 80% to 115% around the view centre over 750 ms, then reverses with no end,
        // so one full grow-and-shrink cycle takes 1.5 s.
        animation.duration = 750;
        animation.repeatMode = Animation.REVERSE;
        animation.repeatCount = Animation.INFINITE;
        view.animation = animation
        view.startAnimation(view.animation)
        // Remembered so that the next call, the TransferDone branch and onDestroy can stop this
        // pulse.
        animatedView = view;
    }

    /**
     * Pager position 1: login is painted done, subscribe is current, and connect and transfer keep
     * the wait colours and grey points.
     */
    private fun showPayPage(){
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        findViewById<TextView>(R.id.tvWALogin).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewWALoginLineRight).setBackgroundColor(doneLineColor)
        findViewById<ImageView>(R.id.ivWALogin).setImageResource(R.mipmap.icon_desktop_prepare_finish)

        findViewById<TextView>(R.id.tvSubscribe).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewSubscribeLineLeft).setBackgroundColor(doneLineColor)
        findViewById<View>(R.id.viewSubscribeLineRight).setBackgroundColor(waitLineColor)
        findViewById<ImageView>(R.id.ivSubscribe).setImageResource(R.drawable.wutsapper_shape_step_point)

        findViewById<TextView>(R.id.tvConnect).setTextColor(waitTxtColor)
        findViewById<View>(R.id.viewConnectLineLeft).setBackgroundColor(waitLineColor)
        findViewById<View>(R.id.viewConnectLineRight).setBackgroundColor(waitLineColor)
        findViewById<ImageView>(R.id.ivConnect).setImageResource(R.drawable.wutsapper_shape_e8e8e8_gray)

        findViewById<TextView>(R.id.tvTransfer).setTextColor(waitTxtColor)
        findViewById<View>(R.id.viewTransferLineLeft).setBackgroundColor(waitLineColor)
        findViewById<ImageView>(R.id.ivTransfer).setImageResource(R.drawable.wutsapper_shape_e8e8e8_gray)

        findViewById<ImageView>(R.id.ivWALoginBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivSubscribeBg).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivConnectBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivTransferBg).visibility = View.INVISIBLE
        animation(findViewById<ImageView>(R.id.ivSubscribeBg))

        findViewById<ImageView>(R.id.ivWALoginFinish).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivSubscribeFinish).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivConnectFinish).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivTransferFinish).visibility = View.INVISIBLE
    }

    /**
     * Pager position 0: every later step uses the wait colours and grey points and no finish tick
     * shows, though the login label still takes the done text colour.
     */
    private fun showLoginPage() {
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
        findViewById<TextView>(R.id.tvWALogin).setTextColor(doneTxtColor)
        findViewById<View>(R.id.viewWALoginLineRight).setBackgroundColor(waitLineColor)
        findViewById<ImageView>(R.id.ivWALogin).setImageResource(R.drawable.wutsapper_shape_step_point)

        findViewById<TextView>(R.id.tvSubscribe).setTextColor(waitTxtColor)
        findViewById<View>(R.id.viewSubscribeLineLeft).setBackgroundColor(waitLineColor)
        findViewById<View>(R.id.viewSubscribeLineRight).setBackgroundColor(waitLineColor)
        findViewById<ImageView>(R.id.ivSubscribe).setImageResource(R.drawable.wutsapper_shape_e8e8e8_gray)

        findViewById<TextView>(R.id.tvConnect).setTextColor(waitTxtColor)
        findViewById<View>(R.id.viewConnectLineLeft).setBackgroundColor(waitLineColor)
        findViewById<View>(R.id.viewConnectLineRight).setBackgroundColor(waitLineColor)
        findViewById<ImageView>(R.id.ivConnect).setImageResource(R.drawable.wutsapper_shape_e8e8e8_gray)

        findViewById<TextView>(R.id.tvTransfer).setTextColor(waitTxtColor)
        findViewById<View>(R.id.viewTransferLineLeft).setBackgroundColor(waitLineColor)
        findViewById<ImageView>(R.id.ivTransfer).setImageResource(R.drawable.wutsapper_shape_e8e8e8_gray)

        findViewById<ImageView>(R.id.ivWALoginBg).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivSubscribeBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivConnectBg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivTransferBg).visibility = View.INVISIBLE
        animation(findViewById<ImageView>(R.id.ivWALoginBg))

        findViewById<ImageView>(R.id.ivWALoginFinish).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivSubscribeFinish).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivConnectFinish).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivTransferFinish).visibility = View.INVISIBLE


    }

    private var doneTxtColor: Int by Delegates.notNull()
    private var doneLineColor: Int by Delegates.notNull()
    private var waitTxtColor: Int by Delegates.notNull()
    private var waitLineColor: Int by Delegates.notNull()


    /**
     * Called both by fragments and by this activity. For example, OTGConnect records the page,
     * sets the "conncet_device" title, shows pager position 2 (repainting only if the stage was
     * not Connect yet) and forwards the page and payload to the connect fragment.
     */
    override fun onFragmentCallback(page: StepPage, e: Any) {
        // Returns before the header check and before currentStepPage is written, so setting a
        // title never changes how back navigation behaves.
        if(page == StepPage.InitTitle){
            KLog.d(TAG, "init title:${e}")
            initToolBarText("$e")
            return
        }
        if(findViewById<LinearLayout>(R.id.viewStepTitle).visibility != View.VISIBLE) {
            findViewById<LinearLayout>(R.id.viewStepTitle).visibility = View.VISIBLE
        }
        currentStepPage = page
        when (page) {
            StepPage.Phone -> {
                var title_txt = UIUtils.getString(R.string.all_step_step_login)
                //wb 就修改标题
                if(SaveUtils.isTransBusiness() == 1){
                    title_txt = title_txt.replace("WA","WB")
                }
                if(intent.getBooleanExtra("isCrypt15", false)  || ToIosApplication.isImperfectCrypt15currenUserLogin){
                    //15解密中，标题
                    title_txt = UIUtils.getString(R.string.title_parse_key)
                }
                initToolBarText(title_txt)
                switchPageType(PageType.Login)
                ensureWALoginFragment().onFragmentCallback(page, e)
            }
            StepPage.Key -> {
                // The title joins "+", the stored phone code, a space and FileUtils.getPhone's
                // result, then passes through ToolUtil.forceL2R; with phone code 86 it starts "+86
                // ".
                val title = ToolUtil.forceL2R("+" + SaveInstanceUtil.getInstance()
                    .phoneCode + " " + FileUtils.getPhone(getPhoneNumber()))
                initToolBarText(title)
                switchPageType(PageType.Login)
                ensureWALoginFragment().onFragmentCallback(page, e)
            }
            StepPage.ParseKey -> {
                val title = UIUtils.getString(R.string.parsing)
                initToolBarText(title)
                switchPageType(PageType.Login)
                ensureWALoginFragment().onFragmentCallback(page, e)
            }
            StepPage.TwoStep -> {
                val title = ToolUtil.forceL2R("+" + SaveInstanceUtil.getInstance()
                    .phoneCode + " " + FileUtils.getPhone(getPhoneNumber()))
                initToolBarText(title)
                switchPageType(PageType.Login)
                ensureWALoginFragment().onFragmentCallback(page, e)
            }
            StepPage.Billing -> {
                val title = UIUtils.getString(R.string.whatsapp_data)
                initToolBarText(title)
                switchPageType(PageType.Pay)
                ensurePayFragment().onFragmentCallback(page, e)
            }
            // Only ConnectSelect turns the sign action off; OTGConnect and Desktop leave it as it
            // is.
            StepPage.ConnectSelect -> {
                val title = UIUtils.getString(R.string.conncet_device)
                initToolBarText(title)
                signActionEnabled = false
                invalidateOptionsMenu()//退出按钮
                switchPageType(PageType.Connect)
                ensureConnectFragment().onFragmentCallback(page, e)
            }
            StepPage.OTGConnect -> {
                val title = UIUtils.getString(R.string.conncet_device)
                initToolBarText(title)
                switchPageType(PageType.Connect)
                ensureConnectFragment().onFragmentCallback(page, e)
            }
            StepPage.Desktop -> {
                val title = UIUtils.getString(R.string.desktop_toolkit)
                initToolBarText(title)
                switchPageType(PageType.Connect)
                ensureConnectFragment().onFragmentCallback(page, e)
            }
            StepPage.StartTransfer -> {
                val title = UIUtils.getString(R.string.start_transfer)
                initToolBarText(title)
                switchPageType(PageType.Transfer)
                ensureTransferFragment().onFragmentCallback(page, e)
            }
            StepPage.Transferring -> {
                val title = UIUtils.getString(R.string.transfering_data)
                initToolBarText(title)
                switchPageType(PageType.Transfer)
                ensureTransferFragment().onFragmentCallback(page, e)
            }
            // Handled by the transfer stage and fragment, so a back press here that the fragment
            // does not consume goes through onTransferDoneNext to ConnectSelect.
            StepPage.ForgetPassWord -> {
                val title = UIUtils.getString(R.string.back_title)
                initToolBarText(title)
                switchPageType(PageType.Transfer)
                ensureTransferFragment().onFragmentCallback(page, e)
            }
            // After forwarding, the transfer step is marked finished: its tick shows, its
            // background hides and the pulse stops, overriding what showTransferPage painted.
            StepPage.TransferDone -> {
                val title = UIUtils.getString(R.string.transfer_completed)
                initToolBarText(title)
                switchPageType(PageType.Transfer)
                ensureTransferFragment().onFragmentCallback(page, e)
                findViewById<ImageView>(R.id.ivTransferFinish).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivTransferBg).visibility = View.INVISIBLE
                animatedView?.animation?.reset()//取消动画
                animatedView?.animation = null
            }
            else -> {}
        }
    }

    /**
     * When the held fragment reports isRecycled, a new instance is built with the current time in
     * milliseconds, put into the same list slot and pushed to the adapter, so both the field and
     * the adapter's list point to it before the page is forwarded.
     */
    private fun ensureWALoginFragment(): StepWALoginFragment {
        if (stepWALoginFragment.isRecycled) {
            KLog.d(TAG, "stepWALoginFragment had bean recreate")
            stepWALoginFragment = StepWALoginFragment(System.currentTimeMillis())
            fragments[0] = stepWALoginFragment
            mainFragmentStateAdapter.updateFragments(fragments)
        }
        return stepWALoginFragment
    }

    private fun ensurePayFragment(): StepPayFragment {
        if (stepPayFragment.isRecycled) {
            KLog.d(TAG, "stepPayFragment had bean recreate")
            stepPayFragment = StepPayFragment(System.currentTimeMillis())
            fragments[1] = stepPayFragment
            mainFragmentStateAdapter.updateFragments(fragments)
        }
        return stepPayFragment
    }

    private fun ensureConnectFragment(): StepConnectFragment {
        if (stepConnectFragment.isRecycled()) {
            KLog.d(TAG, "stepConnectFragment had bean recreate")
            stepConnectFragment = StepConnectFragment(System.currentTimeMillis())
            fragments[2] = stepConnectFragment
            mainFragmentStateAdapter.updateFragments(fragments)
        }
        return stepConnectFragment
    }

    /**
     * Same replace-in-slot pattern for slot 3; the other helpers use slots 0, 1 and 2.
     */
    private fun ensureTransferFragment(): StepTransferFragment {
        if (stepTransferFragment.isRecycled) {
            KLog.d(TAG, "stepTransferFragment had bean recreate")
            stepTransferFragment = StepTransferFragment(System.currentTimeMillis())
            fragments[3] = stepTransferFragment
            mainFragmentStateAdapter.updateFragments(fragments)
        }
        return stepTransferFragment
    }

    /**
     * Every path that finishes the activity passes through here, including the early exit in
     * initData and the exits in handleBackPress and onTransferDoneNext.
     */
    override fun finish() {
        StackUtil.logStack("AllStep", 758)
        super.finish()
    }


    /**
     * Results go only to the fragment at the pager's current item; fragments at other positions
     * never receive them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragments[findViewById<ViewPager2>(R.id.viewPager).currentItem].onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        animatedView?.animation?.reset()
        animatedView?.animation = null
        //未从用户入口进入时广播没有注册
        if (usbReceiverRegistered) {
            unregisterReceiver(mUsbPermissionActionReceiver)
            // Cleared so a later onDestroy call does not unregister again.
            usbReceiverRegistered = false
        }
        super.onDestroy()
    }

    /**
     * Each broadcast goes to PushAutoTrackHelper, then a coroutine started with launch on
     * Dispatchers.IO checks the action, and each branch starts a new plain Thread that does the
     * posting.
     */
    private val mUsbPermissionActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, reIntent: Intent) {
            //广播埋点
            PushAutoTrackHelper.onBroadcastReceiver(this, context, reIntent)
            launch(Dispatchers.IO){
                //广播可以放在子线程去接收
                when (reIntent.action) {
                    "com.android.example.USB_PERMISSION" -> {
                        synchronized(this) {
                            (Thread {
                                // The permission event carries the UsbDevice extra, which can be
                                // null, and the granted flag, which defaults to false when absent.
                                RxBus.getInstance().post(DevicePermissionEvent(reIntent.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE),reIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)))
                                KLog.e("ConnectReceiver", "onReceive: 接收到信息，可以进行usb连接了")
                            }).start()
                        }
                    }

                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        (Thread {
                            val device =
                                reIntent.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                            // Detach is handled only for a non-null device whose vendorId equals
                            // 1452; any other device is ignored, and the connected flag keeps its
                            // value.
                            if (device != null && device.vendorId == 1452) {
                                SaveUtils.setIsConnected(false)
                                RxBus.getInstance().post(DeviceDetachedEvent(device))
                                KLog.e("ConnectReceiver", "onReceive: 接收到存储设备拔出广播")
                            }
                        }).start()
                    }

                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        (Thread {
                            // Attach sets the connected flag for any USB device and posts an event
                            // without the device, unlike the vendor-filtered detach branch.
                            SaveUtils.setIsConnected(true)
                            RxBus.getInstance().post(DeviceAttachedEvent())
                            KLog.e("ConnectReceiver", "onReceive: 接收到存储设备插入广播")
                        }).start()
                    }

                    else -> {}
                }
            }

        }
    }
}
