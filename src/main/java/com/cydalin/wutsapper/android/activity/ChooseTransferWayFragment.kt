/*
 * Shows the screen where the user picks the app whose data moves and the transfer direction, then
 * starts the matching channel. initData reads the saved transfer type from SaveUtils, labels the
 * app chooser and shows one of three option layouts through updateTransferViews. initViews builds
 * the app popup, whose chooseApp callback saves a new type, clears stored state, swaps the yearly
 * SKU and refreshes the same layouts. Clicks on the option layouts go to startIosTransfer with
 * iosChannel or the lazily built drive channel, or to startAndroidTransfer. initViews must run
 * before the chooser is clicked or onPause runs, because appChooseMenu is lateinit.
 */
package com.cydalin.wutsapper.android.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.connection.R
import com.cydalin.googlecloud.MainDriveToIosChannel
import com.cydalin.googlecloud.util.BackupTracker
import com.cydalin.userinfo.activity.UserCenterActivity
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.android.MyApplication
import com.cydalin.wutsapper.android.view.AppMenuPopupWindows
import com.cydalin.wutsapper.billing.event.EventManager
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.MainToIosChannel
import com.ws.wutsandroid.activity.MainToAndChannel

import binding.FragmentChooseTransferWayBinding
import channel.IosTransferChannel
import tracking.TrackingHelper

import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.basevb.BasevbFragment
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class ChooseTransferWayFragment : BasevbFragment<FragmentChooseTransferWayBinding>() {
    /**
     * Assigned in initViews; reading it earlier, for example from onPause or a chooser click,
     * throws because it is lateinit.
     */
    private lateinit var appChooseMenu: AppMenuPopupWindows
    private val andChannel = MainToAndChannel()

    private val iosChannel = IosTransferChannel()

    /**
     * Built on first access, which happens only on a drive-option click that passes the network
     * check.
     */
    private val mainDriveToIosChannel by lazy {
        MainDriveToIosChannel()
    }
    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): FragmentChooseTransferWayBinding = FragmentChooseTransferWayBinding.inflate(
        inflater,
        container,
        false
    )

    override fun initData() {
        binding?.hiddenView?.visibility = View.GONE
        // The label and left logo follow the saved transfer type; the right arrow points down,
        // switches to up while the popup is open, and goes back down in onDismiss.
        binding?.tvChooseApp?.text = getString(TransAppUtil.getAppName(SaveUtils.getTransType()))
        binding?.tvChooseApp?.setCompoundDrawablesRelativeWithIntrinsicBounds(
            TransAppUtil.getAppLogo(SaveUtils.getTransType()),
            0,
            R.drawable.wutsapper_ic_app_choose_draw_down,
            0
        )

        // 消耗长按事件，不做其他处理
        binding?.layoutToIos?.setOnLongClickListener {
            // Returning true also keeps a normal click from firing after the long press.
            return@setOnLongClickListener true
        }

        // 长按时上报“下载 key 失败”的错误日志
        binding?.layoutToAndroid?.setOnLongClickListener {
            // The report runs on a plain background thread so the UI thread is not blocked, and
            // any Throwable from sendReport is caught and printed so it cannot end the process.
            Thread {
                try {
                    sendReport("Download key failed", "getKey: downloadErr--byte32Str == null or is empty.content:Test")
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
                .start()
            // True here keeps the click listener from also starting the Android transfer.
            return@setOnLongClickListener true
        }
        binding?.layoutToIos?.setOnClickListener {
            startIosTransfer(iosChannel)
        }
        binding?.layoutDriveToIos?.setOnClickListener {
            // The drive channel starts only with a network connection; otherwise a toast shows and
            // the lazy channel is never touched.
            if (NetUtils.isNetConnected(activity)) {
                startIosTransfer(mainDriveToIosChannel)
            } else {
                ToastUtil.getInstance().show(getString(R.string.wutsapper_net_err))
            }
        }
        // This layout, shown for type 2, starts the same iosChannel as layoutToIos.
        binding?.layoutGbToIos?.setOnClickListener {
            startIosTransfer(iosChannel)
        }
        binding?.layoutToAndroid?.setOnClickListener {
            startAndroidTransfer()
        }
        // 首先使用返回的type值判断转移起始端
        val type = SaveUtils.getTransType()
        // 根据传输类型更新界面显示的传输通道
        updateTransferViews(type)
        // BackupTracker receives the type here and again in chooseApp, so it follows each saved
        // change.
        BackupTracker.updateTransType(type)

        // 点击时用动画实现缩放效果
        val touchListener = TouchScaleListener()
        // One listener instance serves all four option layouts.
        binding?.layoutToIos?.setOnTouchListener(touchListener)
        binding?.layoutDriveToIos?.setOnTouchListener(touchListener)
        binding?.layoutGbToIos?.setOnTouchListener(touchListener)
        binding?.layoutToAndroid?.setOnTouchListener(touchListener)

        binding?.tvChooseApp?.setOnClickListener {
            // The popup is anchored to the label view that was clicked.
            appChooseMenu.showPopupWindow(it)
            binding?.tvChooseApp?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                TransAppUtil.getAppLogo(SaveUtils.getTransType()),
                0,
                R.drawable.wutsapper_ic_app_choose_draw_up,
                0
            )
            inputHasFocusedStatus(binding?.tvChooseApp)
        }

        setupToolbar(binding?.toolbar, R.string.wutsapper_app_name)

    }

    /**
     * 根据传输类型，更新界面显示的传输通道界面
     */
    private fun updateTransferViews(type: Int) {
        // Exactly one of the three layouts becomes VISIBLE; the others are INVISIBLE, not GONE, so
        // they keep their space. Example: type 3 shows only layoutDriveToIos, while type 1, or any
        // value other than 2 or 3, shows layoutDefaultOption.
        when (type) {
            2 -> {
                binding?.layoutGbToIos?.visibility = View.VISIBLE
                binding?.layoutDriveToIos?.visibility = View.INVISIBLE
                binding?.layoutDefaultOption?.visibility = View.INVISIBLE
            }

            3 -> {
                binding?.layoutGbToIos?.visibility = View.INVISIBLE
                binding?.layoutDriveToIos?.visibility = View.VISIBLE
                binding?.layoutDefaultOption?.visibility = View.INVISIBLE
            }

            else -> {
                binding?.layoutGbToIos?.visibility = View.INVISIBLE
                binding?.layoutDriveToIos?.visibility = View.INVISIBLE
                binding?.layoutDefaultOption?.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Only a host of type ChooseTransferWayWithFunctionActivity reacts to the VIP entry; with any
     * other host, or when detached, the click does nothing.
     */
    override fun bindClickListeners() {
        binding?.layoutVipEntry?.setOnClickListener {
            val activity = activity
            if (activity != null && activity is ChooseTransferWayWithFunctionActivity) {
                activity.restartWithSource("Titlebar")
            }
        }
    }

    private fun setupToolbar(toolbar: Toolbar?, resId: Int) {
        // Without a toolbar in the binding, no title or menu is set.
        if (toolbar == null) return
        val title = getString(resId)
        setToolbarTitle(toolbar, title)
        // The menu depends on the config having a wsid: with one, the overflow holds a user center
        // entry; without one, it holds about, FAQ and feedback.
        if (AppKeyAndIdConfig.getInstance().isHasWsid()) {
            toolbar.overflowIcon = ContextCompat.getDrawable(requireContext(), R.drawable.wutsapper_ic_icon_user_center)
            toolbar.inflateMenu(R.menu.wutsapper_menu_main)
            toolbar.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.action_user_center) {
                    startActivity(
                        Intent(
                            requireActivity(),
                            UserCenterActivity::class.java
                        )
                    )
                    return@setOnMenuItemClickListener true
                }
                // Returning false leaves items not handled here to the toolbar's default handling.
                false
            }
        } else {
            toolbar.overflowIcon = ContextCompat.getDrawable(requireContext(), R.mipmap.icon_toolbar_menu)
            toolbar.inflateMenu(R.menu.wutsapper_menu_no_wsid)
            toolbar.setOnMenuItemClickListener { item ->
                val id = item.itemId
                if (id == R.id.action_about) {
                    // About and feedback are opened by implicit actions made from the package name
                    // plus a suffix, such as "<package>.action.ABOUT"; startActivity throws
                    // ActivityNotFoundException if nothing handles the action.
                    startActivity(Intent(UIUtils.getPackageName() + ".action.ABOUT"))
                    return@setOnMenuItemClickListener true
                } else if (id == R.id.action_faq) {
                    // 打开本地 FAQ 页面
                    openWithWeb(
                        requireActivity(),
                        R.string.menu_faq,
                        "file:////android_asset/to_ios_faq.html"
                    )
                    return@setOnMenuItemClickListener true
                } else if (id == R.id.action_feedback) {
                    startActivity(
                        Intent(
                            UIUtils.getPackageName() + ".action.FEEDBACK"
                        )
                    )
                    return@setOnMenuItemClickListener true
                }
                false
            }
        }
    }

    /**
     * Replaces every child of the toolbar with one bold 20sp accent-colored TextView that cuts
     * long titles in the middle at 16 ems. setupToolbar calls this before inflateMenu, because
     * removeAllViews would also remove views already added to the toolbar.
     */
    private fun setToolbarTitle(toolbar: Toolbar, title: String) {
        val toolbarTitle = TextView(requireContext()).apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.wutsapperColorAccent))
            text = title
            textSize = 20f
            maxLines = 1
            isSingleLine = true
            maxEms = 16
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            fitsSystemWindows = false
            ellipsize = TextUtils.TruncateAt.MIDDLE
            setPadding(0, 0, UIUtils.dip2Px(16), 0)
        }
        toolbar.removeAllViews()
        toolbar.addView(toolbarTitle)
    }

    override fun initViews() {
        appChooseMenu = AppMenuPopupWindows(object : AppMenuPopupWindows.OnAppMenuClickListener {
            // Picking an app saves the new type, clears the saved file path, calls reset on
            // BaseApplication, empties both stored result strings and updates BackupTracker, so
            // state from the previous app's transfer does not carry over.
            override fun chooseApp(appType: Int) {
                binding?.tvChooseApp?.text = getString(TransAppUtil.getAppName(appType))
                binding?.tvChooseApp?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    TransAppUtil.getAppLogo(appType),
                    0,
                    R.drawable.wutsapper_ic_app_choose_draw_down,
                    0
                )
                KLog.d(TAG, "trans app is WhatsApp?： $appType")
                SaveUtils.saveIsTransBusiness(appType)
                SaveUtils.saveWutsFilePath("")
                BaseApplication.getInstance().reset()
                preferences.gsoninSuccess = ""
                preferences.gsoninSuccessToAnd = ""
                BackupTracker.updateTransType(appType)
                //更换应用时，需要切换商品
                when (appType) {
                    1 -> AppKeyAndIdConfig.getInstance()
                        .setSKU_CURRENT_YEARLY(AppKeyAndIdConfig.getInstance().getSKU_WB_GOLD_YEARLY())
                    2 -> AppKeyAndIdConfig.getInstance()
                        .setSKU_CURRENT_YEARLY("gb_wutsapper_subscription")
                    else -> AppKeyAndIdConfig.getInstance()
                        .setSKU_CURRENT_YEARLY(
                            EventManager.getInstance(UIUtils.getContext()).yearSku.sku
                        )
                }
                // 更新界面显示的传输通道
                updateTransferViews(appType)
            }

            // The logo is read from the saved type, which chooseApp has already updated, so after
            // a pick it matches the new app.
            override fun onDismiss() {
                inputNoFocusedStatus(binding?.tvChooseApp)
                binding?.tvChooseApp?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    TransAppUtil.getAppLogo(SaveUtils.getTransType()),
                    0,
                    R.drawable.wutsapper_ic_app_choose_draw_down,
                    0
                )
            }
        })

        binding?.ivTopIcon?.setImageResource(2131231313)
        binding?.viewTopDecoration?.visibility = View.VISIBLE
        binding?.viewTopDecorationExtra?.visibility = View.VISIBLE
        binding?.layoutVipEntry?.setBackgroundResource(2131231269)
    }

    override fun onPause() {
        // The popup is dismissed before the fragment pauses; this needs initViews to have run.
        appChooseMenu.dismiss()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Visibility is rechecked on every resume, so a purchase or login made on another screen
        // shows on return.
        updateVipVisibility()
    }

    private fun updateVipVisibility() {
        val isPurchase: Boolean
        val isLogined: Boolean
        // The encrypted file's content is parsed as an int, with -1 passed as the fallback.
        val encryptFlag = StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1)
        isPurchase = SaveUtils.isBuySku()
        isLogined = UserUtils.isLogin()
        // The VIP entry shows only with no purchase, no login and a flag of 0 or less; for
        // example, a flag of 1 hides it even for a logged-out user who has not bought.
        if (!isPurchase && !isLogined && encryptFlag <= 0) {
            binding?.layoutVipEntry?.visibility = View.VISIBLE
        } else {
            binding?.layoutVipEntry?.visibility = View.GONE
        }
    }

    /**
     * 开启转 Android
     */
    private fun startAndroidTransfer() {
        MyApplication.getInstance().refreshBilling()
        val type = SaveUtils.getTransType()
        // Type 2 cannot go to Android: a toast shows and no channel or flag changes, although
        // billing has already been refreshed.
        if (type != 2) {
            TrackingHelper.setTracking(false)
            SaveUtils.setIsToIos(false)
            // The host must implement IBaseActivity; this unchecked cast throws otherwise, whereas
            // startIosTransfer checks the host, logs and returns.
            andChannel.initDataApi(requireActivity() as IBaseActivity)
            andChannel.onGetStart(requireActivity() as IBaseActivity)
        } else {
            ToastUtil.getInstance().show(getString(R.string.iphone_to_gb_no_support))
        }
    }

    /**
     * 开启转 iOS
     */
    private fun startIosTransfer(channel: MainToIosChannel) {
        // Billing and the to-iOS flags are set before the host check, so they stay changed even
        // when the activity is null or not an IBaseActivity.
        MyApplication.getInstance().refreshBilling()
        ToIosApplication.setMInit(false)
        TrackingHelper.setTracking(true)
        SaveUtils.setIsToIos(true)
        val activity = activity
        if (activity != null) {
            if (activity is IBaseActivity) {
                channel.initDataApi(activity)
                channel.onGetStart(activity)
            } else {
                KLog.e(TAG, "activity is not IBaseActivity")
            }
        } else {
            KLog.e(TAG, "activity is null")
        }
    }

    /**
     * It only animates and returns false, so each view's own click and long-click handling still
     * receive the events.
     */
    inner class TouchScaleListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                // Down shrinks the view; up or cancel grows it back, so a gesture that ends in
                // cancel still restores full size. Move events are ignored.
                MotionEvent.ACTION_DOWN -> scaleDown(v)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scaleUp(v)
            }
            return false
        }

        private fun scaleDown(view: View) {
            // The repeated 0.97 keyframes hold the end value, so the shrink to 97% finishes in the
            // first third of the 120 ms animation's progress and the rest holds. ObjectAnimator
            // resolves "ScaleX" to setScaleX.
            val scaleX = ObjectAnimator.ofFloat(view, "ScaleX", 1.0f, 0.97f, 0.97f, 0.97f)
            val scaleY = ObjectAnimator.ofFloat(view, "ScaleY", 1.0f, 0.97f, 0.97f, 0.97f)

            val scaleDown = AnimatorSet().apply {
                playTogether(scaleX, scaleY)
                setDuration(120)
            }
            scaleDown.start()
        }

        private fun scaleUp(view: View) {
            // The grow always starts from 0.97, whatever scale the view has reached, and returns
            // to 1.0 within the same 120 ms.
            val scaleX = ObjectAnimator.ofFloat(view, "ScaleX", 0.97f, 1.0f, 1.0f, 1.0f)
            val scaleY = ObjectAnimator.ofFloat(view, "ScaleY", 0.97f, 1.0f, 1.0f, 1.0f)

            val scaleDown = AnimatorSet().apply {
                playTogether(scaleX, scaleY)
                setDuration(120)
            }
            scaleDown.start()
        }
    }

    companion object {
        /**
         * The arguments bundle is left empty; nothing in this class reads it.
         */
        fun newInstance(): ChooseTransferWayFragment {
            val args = Bundle()
            val fragment = ChooseTransferWayFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
