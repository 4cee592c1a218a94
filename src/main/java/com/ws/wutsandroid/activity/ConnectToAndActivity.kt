/*
 * Runs the USB connection screen for a plugged-in device. It checks the launch conditions, asks
 * for USB permission for attached devices, reads the device uuid and starts the connection through
 * the shared connect manager. On success it reads the device's base info and moves on to the
 * password or transfer screen. Permission requests come from initView's 20 s polling loop, device
 * attach, onResume and the wait page; the permission event reaches openUsbDevice, and the manager
 * answers through onConnectResult and onUserInteraction. The flag isConnectAvaliable lets one
 * attempt run at a time: openUsbDevice closes it, and failure, removal, detach and most other
 * results reopen it.
 */
package com.ws.wutsandroid.activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import com.connection.ConnectJNI
import com.trello.rxlifecycle3.android.ActivityEvent
import com.usb.Usbmuxd
import com.ws.transfercommon.util.DeviceConnectionStatus
import com.ws.wutsandroid.R
import com.ws.wutsandroid.fragment.BaseToAndConnectFragment
import com.ws.wutsandroid.fragment.OtgAuthToAndFragment
import com.ws.wutsandroid.fragment.OtgConnectToAndFragment
import com.ws.wutsandroid.fragment.OtgDeniedToAndAuthFragment
import com.ws.wutsandroid.fragment.OtgWaitDeviceToAndFragment
import com.ws.wutsandroid.widget.PageType
import connect.ConnectManagerProvider
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.activity_to_and_connect.viewStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.bean.events.DevicePermissionEvent
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ViewDialogUtils
import tracking.ActionTracker
import tracking.AnalyticsTracker

/**
 * Acts both as the connect manager's callback (set in openUsbDevice, cleared in onDestroy) and as
 * the listener that its page fragments call back into.
 */
class ConnectToAndActivity : AppToAndBaseActivity(),  ConnectJNI.IOnConnect,
    IBaseFragment.FragmentListener<ConnectToAndActivity.ConnectionPage> {
    /**
     * Pages this screen can ask for; setNewFragment builds its own fragment only for WaitDevice,
     * Auth, Connect and DeniedAuth.
     */
    enum class ConnectionPage {
        NeedUSBPermission,
        DeniedAuth,
        Auth,
        Connect,
        Failure,
        Successful,
        WaitDevice
    }
    /**
     * Reset to 0 when a permission event arrives while the gate is open; in the closed branch, a
     * value above 3 reopens the gate.
     */
    private var connectAvaliableFalseCount = 0
    /**
     * Filled from the "lost_device" extra on each checkIsCanConnect call; when true, onResume
     * sends the screen back to the wait page.
     */
    private var lostDevice = false
    /**
     * The fragment last built by setNewFragment; pages without their own branch put this same
     * instance back in the container.
     */
    private var currentFragmentToAnd: BaseToAndConnectFragment? = null
    /**
     * Null until tryGetUsbPermission has run on the main thread; openUsbDevice passes it to
     * getUUid, so it is set before a uuid is read.
     */
    var mUsbManager:UsbManager?=null
    /**
     * Gate for connection attempts: true means a new permission event may start one, false means
     * one is in progress.
     */
    private var isConnectAvaliable = true
    /**
     * One-shot flag so only the first successful result fetches base info and navigates; a later
     * success with a node does nothing more and leaves the gate closed.
     */
    private var isupdate = true
    /**
     * Stays true only if initView returned early at its guard; once false, onResume requests
     * permission and onDestroy unregisters the connect callback.
     */
    private var isRealIncome = true
    private var isCanConnect = true


    /**
     * Closes the screen when the intent does not allow connecting or SaveUtils.isToIos() is true;
     * otherwise only logs the entry to analytics.
     */
    override fun initData() {
        if (!checkIsCanConnect() || SaveUtils.isToIos()){
            KLog.d("initData--checkIsCanConnect =${checkIsCanConnect()}" +
                    " || not from app is ${SaveUtils.isToIos()}")
            finish()
        }else{
            AnalyticsTracker.trackInitData()
        }
    }

    /**
     * Reads both intent extras again on each call, so isCanConnect and lostDevice follow the
     * current intent. A missing "is_can_connect" counts as false, and an earlier successful
     * transfer blocks connecting whatever the extra says.
     */
    private fun checkIsCanConnect(): Boolean {
        isCanConnect = intent.getBooleanExtra("is_can_connect", false)
        lostDevice = intent.getBooleanExtra("lost_device", false)
        return (!SaveUtils.getIsTransSuccess() && isCanConnect )
    }
    /**
     * Repeats the guard from initData because initData's finish() does not stop this method from
     * running.
     */
    override fun initView() {
        if (!checkIsCanConnect() || SaveUtils.isToIos()){
            return
        }
        initToolBar(this,UIUtils.getString(R.string.conncet_device))
        viewStep.changePage(PageType.Connect)
        // The first fragment is set here, so currentFragmentToAnd is non-null before any other
        // page is requested.
        setNewFragment(ConnectionPage.WaitDevice, "", DeviceConnectionStatus.Unplug)

        mToolbar?.setNavigationOnClickListener {
            ConnectManagerProvider.getInstance().getManager().cancelConnect(TAG)
            finish()
        }
        isRealIncome = false
        //  设置 每次进入连接界面的时候，一定要进行录入操作
        ConnectManagerProvider.getInstance().getManager().into(TAG)
        ConnectManagerProvider.getInstance().getManager().cancelTransfer(TAG)
        ConnectManagerProvider.getInstance().getManager().cancelBackup(TAG)
        startConnect()
        // Drops a device uuid saved by an earlier session from Usbmuxd, after initUsb, so the new
        // session does not start from a stale entry.
        removeDeviceFromJni()
        // Periodically request USB permission while a connection attempt is possible
        launch{
            // The loop lives as long as the coroutine scope and skips requests while an attempt
            // holds the gate.
            while (isActive){
                delay(20 * 1000)
                if (isConnectAvaliable){
                    tryGetUsbPermission()
                }
            }
        }
        initOTGConnectListener()
    }

    /**
     * Handles USB permission results posted on RxBus until the activity is destroyed; requests go
     * out for every attached device, so this is where other devices are filtered out.
     */
    private fun initOTGConnectListener() {
        RxBus.getInstance().register(
            DevicePermissionEvent::class.java,
            bindUntilEvent(ActivityEvent.DESTROY)
        ) {
            if (isConnectAvaliable) {
                connectAvaliableFalseCount = 0
                KLog.e(TAG, "ACTION_USB_PERMISSION--isConnectAvaliable:${isConnectAvaliable}")
                val usbDevice = it.usbDeviceInfo
                // Only a device with vendor id 0x05ac that was granted permission goes on;
                // anything else is dropped and the gate stays open.
                if (usbDevice == null || usbDevice.vendorId != 0x05ac || !it.hadPermission) {
                    KLog.e(
                        TAG,
                        "ACTION_USB_PERMISSION--usbDevice == null || usbDevice.vendorId != 0x5ac" +
                                "  || !it.hadPermission"
                    )
                    return@register
                }
                AnalyticsTracker.trackPermissionGranted()
                openUsbDevice(usbDevice)
            } else {
                KLog.d(TAG, "ACTION_USB_PERMISSION--isConnectAvaliable:${isConnectAvaliable}")
                if (connectAvaliableFalseCount > 3) {
                    connectAvaliableFalseCount = 0
                    isConnectAvaliable = true
                }
            }
        }

    }

    /**
     * 根据硬件设备信息startConnect
     *
     * @param device
     */
    private fun openUsbDevice(device: UsbDevice) {
        KLog.d("openUsbDevice:income")
        if (!isConnectAvaliable) {
            KLog.d("openUsbDevice: isConnectAvaliable=$isConnectAvaliable")
            return
        }
        // Set before the coroutine starts, so a second permission event during the 1 s delay
        // returns at the check above.
        isConnectAvaliable = false
        showLoadingDialog()
        launch {
            delay(1000)
            var uuid = ""
            try {
                KLog.e(TAG, "openUsbDevice--connection != null")
                try {
                    // A null uuid becomes "", and a cancellation while reading leaves "", so both
                    // end in the failure branch below.
                    uuid = ConnectManagerProvider.getInstance().getManager().getUUid(mUsbManager,device) ?: ""
                } catch (e: CancellationException) {
                    KLog.e(TAG, "uuidTask task canceled")
                }
                if (TextUtils.isEmpty(uuid)) {
                    isConnectAvaliable = true
                    KLog.e(TAG, "openUsbDevice--uuid is null")
                    // Dialogs are UI work, so this moves to the main thread before dismissing the
                    // loader and showing the failure dialog.
                    runOnUiThread {
                        dismissLoadingDialog()
                        showFailed()
                        KLog.d("show connect failed,uuid == null")
                    }
                    return@launch
                }

                val vendorId = device.vendorId
                val productId = device.productId
                // Saves the ids and the trimmed uuid; removeDeviceFromJni later uses "deviceUUid"
                // to drop this device.
                SaveUtils.getInstance(UIUtils.getContext()).putInt("vendorId", vendorId)
                SaveUtils.getInstance(UIUtils.getContext()).putInt("productId", productId)
                // trim with it <= ' ' strips spaces and control characters from both ends, e.g. "
                // ABC\n" becomes "ABC".
                SaveUtils.getInstance(UIUtils.getContext()).putString("deviceUUid", uuid.trim { it <= ' ' })

                KLog.e(
                    TAG,
                    "openUsbDevice--uuid:" + uuid.trim { it <= ' ' } + " vid:" + vendorId + "  pid:" + productId
                )

                if (!TextUtils.isEmpty(uuid)) {
                    AnalyticsTracker.trackStartConnect()
                    KLog.e(
                        TAG,
                        "openUsbDevice:startConnect--" + uuid.trim { it <= ' ' } + "--" + vendorId + "--" + productId
                    )
                    // The callback is set before startConnect so that no result from this attempt
                    // can arrive without a listener.
                    ConnectManagerProvider.getInstance().getManager().setmOnConnect(TAG, this@ConnectToAndActivity)
                    ConnectManagerProvider.getInstance().getManager().startConnect(
                        TAG,
                        uuid.trim { it <= ' ' }, vendorId, productId
                    )
                } else {
                    isConnectAvaliable = true
                    withContext(Dispatchers.Main) { dismissLoadingDialog() }
                }
            } catch (e: Exception) {
                isConnectAvaliable = true
                KLog.e(TAG, "openUsbDevice-exception:$e")
                e.printStackTrace()
                withContext(Dispatchers.Main) { dismissLoadingDialog() }
            }
        }
    }
    /**
     * 最开始：在没有权限的时候 获取Usb权限 （在业务操作之前执行）
     */
    private fun tryGetUsbPermission() {
        if (!checkIsCanConnect()) return
        launch {
            KLog.e(TAG, "tryGetUsbPermission--income")
            delay(1000)
            // Runs the UsbManager work on the main thread; an empty device list returns without a
            // request.
            launch(Dispatchers.Main) {
                mUsbManager = getSystemService(Context.USB_SERVICE) as UsbManager?
                if (mUsbManager != null) {
                    val deviceList = mUsbManager!!.deviceList
                    if (deviceList == null || deviceList.size <= 0) {
                        return@launch
                    }
                    KLog.d("tryGetUsbPermission--device count:${deviceList.size}")
                    val itr = deviceList.entries.iterator()
                    while (itr.hasNext()) {
                        val map = itr.next()
                        val intent = Intent("com.android.example.USB_PERMISSION")
                        // API 30 and below take flags 0; from API 31 a PendingIntent must state
                        // its mutability, so FLAG_MUTABLE is set.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                            val permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
                            mUsbManager!!.requestPermission(map.value, permissionIntent)
                        } else if (Build.VERSION.SDK_INT >= 34) {
                            val permissionIntent = PendingIntent.getBroadcast(
                                context,
                                0,
                                intent,
                                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
                            )
                            mUsbManager!!.requestPermission(map.value, permissionIntent)
                        } else {
                            val permissionIntent = PendingIntent.getBroadcast(
                                context,
                                0,
                                intent,
                                PendingIntent.FLAG_MUTABLE
                            )
                            mUsbManager!!.requestPermission(map.value, permissionIntent)
                        }
                    }
                } else {
                    KLog.d("tryGetUsbPermission get mUsbManager fail,mUsbManager is empty")
                }
            }
        }
    }

    /**
     * Removes the uuid saved under "deviceUUid" from Usbmuxd and clears it; with nothing saved it
     * does nothing, so repeated calls are harmless.
     */
    private fun removeDeviceFromJni() {
        val str = SaveUtils.getInstance(this).getString("deviceUUid", "")
        if (!TextUtils.isEmpty(str)) {
            Usbmuxd.removeDevice(str)
            SaveUtils.getInstance(this).putString("deviceUUid", "")
        }
    }

    override fun layoutId(): Int = R.layout.activity_to_and_connect

    private fun startConnect() {
        KLog.d(TAG, "Usbmuxd init thread call ")
//        初始化Usb
        ConnectManagerProvider.getInstance().getManager().initUsb()
    }

    /**
     * Cancels the connection and finishes without calling super, so back always leaves this
     * screen.
     */
    override fun onBackPressed() {
        ConnectManagerProvider.getInstance().getManager().cancelConnect(TAG)
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (!checkIsCanConnect() || SaveUtils.isToIos()){
            return
        }
        // Asks for permission again on every return to the foreground, e.g. after the system
        // permission dialog closes.
        if (!isRealIncome ) tryGetUsbPermission()

        if (lostDevice)
            onFragmentCallback(ConnectionPage.WaitDevice, "")
    }

    override fun onDestroy() {
        // Only clears the callback when initView ran past its guard, the only path that can set
        // it.
        if (!isRealIncome) {
            ConnectManagerProvider.getInstance().getManager().setmOnConnect( TAG,null)
        }
        super.onDestroy()
    }

    /**
     * Replaces the container with the fragment for fragmentId, tagged with the page name, and
     * always returns true. For pages without a branch the previous fragment is put back under the
     * new tag.
     */
    private fun setNewFragment(
        fragmentId: ConnectionPage,
        deviceName: String,
        current: DeviceConnectionStatus
    ): Boolean {
        // Hides any loading dialog first, so each page change also ends the loader from
        // openUsbDevice or the success path.
        dismissLoadingDialog()
        when (fragmentId) {
            ConnectionPage.WaitDevice -> {
                KLog.e(TAG, "setNewFragment--WaitDevice")
                currentFragmentToAnd = OtgWaitDeviceToAndFragment()
            }

            ConnectionPage.Auth -> {
                KLog.e(TAG, "setNewFragment--Auth")
                currentFragmentToAnd = OtgAuthToAndFragment()
            }

            ConnectionPage.Connect -> {
                KLog.e(TAG, "setNewFragment--Connect")
                currentFragmentToAnd = OtgConnectToAndFragment()
            }

            ConnectionPage.DeniedAuth -> {
                KLog.e(TAG, "setNewFragment--DeniedAuth")
                currentFragmentToAnd = OtgDeniedToAndAuthFragment()
            }

            else -> {
            }
        }
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container,
                currentFragmentToAnd!!,
                fragmentId.toString()
            )
            .commit()
        return true
    }

    /**
     * Handles the manager's result: failure states reopen the gate and report; Success stores ids,
     * reads base info and moves on; DeviceRemove only reopens the gate; any other state reopens it
     * and shows the Connect page.
     */
    override fun onConnectResult(result: ConnectJNI.ConnectResult) {
        launch(Dispatchers.Main) { dismissLoadingDialog() }
        KLog.d(TAG, "onConnectResult:$result")
        when (result.state) {
            ConnectJNI.State.Fail,ConnectJNI.State.Timeout,ConnectJNI.State.Cancel -> {
                isConnectAvaliable = true
                sendEvent(category = "Connect_Page",action = "Connect_Result",label = "Fail")
                sendEvent(category = "Connect_Page",action = "Connect_Fail_Msg",label = result.state.toString())
                sendEvent(category = "Connect_Page",action = "Connect_Fail_Code",label = result.error.code.toString())
                when(result.state){
                    ConnectJNI.State.Fail -> {
                        sendReportToAnd("connect failed report","Fail")
                        KLog.d("show connect failed,connect Fail")
                        // Error codes are compared as strings: code -100 gives "-100" and only
                        // logs, while any other Fail code shows the restart dialog.
                        when (result.error.code.toString()) {
                            "-20000","-100" -> {}
                            else -> restartApp()
                        }
                    }

                    // Only a timeout shows the failure dialog here; Cancel just logs, so the gate
                    // is open but the page stays as it is.
                    ConnectJNI.State.Timeout -> {
                        sendReportToAnd("connect failed report","Timeout")
                        runOnUiThread {
                            KLog.d("show connect failed,connect Timeout")
                            showFailed()
                        }
                    }

                    ConnectJNI.State.Cancel -> KLog.d("show connect failed,connect Cancel")
                    else -> {
                        when (result.error.code.toString()) {
                            "-20000", "-100" -> restartApp()
                        }
                    }
                }
                KLog.e(
                    TAG,
                    "ConnectResult--failCode:${result.error.code} " +
                            " desc:${result.error.errorDesc}"
                )
                KLog.e(TAG, "onConnectResult:result-- ${result.state}")
            }

            ConnectJNI.State.Success -> {
                KLog.e(TAG, "onConnectResult--Success")
                val currentTime = System.currentTimeMillis()
                val startClearTime = SaveUtils.getStartClearTime()
                KLog.e(
                    TAG,
                    "onConnectResult: currentTimeMillis--$currentTime" +
                            "--startClearTime--$startClearTime"
                )
                // Tracks the time since a saved start only when it lies between 0 and now, e.g.
                // start 1000 and now 4000 tracks 3000, then clears it so it is counted once.
                if (startClearTime < currentTime && startClearTime > 0) {
                    ActionTracker.trackClearDuration(currentTime - startClearTime)
                    SaveUtils.setStartClearTime(0)
                }
                sendEvent(category = "Connect_Page",action = "Connect_Result",label = "Success")
                // A transfer that already succeeded skips base info and navigation and just
                // reopens the gate.
                if (!SaveUtils.getIsTransSuccess()){
                    KLog.e(TAG, "onConnectResult--isTransFinish is false")
                    if (result.node != null && result.node.id != null){
                        // Saves the node's uuid and id; the uuid may be overwritten below by
                        // UniqueDeviceID when that is non-empty.
                        SaveUtils.getInstance(this@ConnectToAndActivity).putString("key_uuid", result.node.id.uuid)
                        SaveUtils.getInstance(this@ConnectToAndActivity).putInt("key_id",result.node.id.id)
                        KLog.e(TAG, "onConnectResult:KEY_UUID---${result.node.id.uuid}" +
                                "--KEY_ID--${result.node.id.id}")

                        if (isupdate){
                            isupdate = false
                            runOnUiThread{
                                showLoadingDialog()
                                // Reads base info off the main thread; null info or a parse error
                                // skips the stored details, but showSuccess still runs afterward.
                                launch(Dispatchers.IO) {
                                    val baseInfo = ConnectManagerProvider.getInstance().getManager().getBaseInfo(result.node.id.uuid, result.node.id.id)
                                    KLog.e(TAG, "ios baseInfo info :--$baseInfo")
                                    if (baseInfo != null) {
                                        try {
                                            val productVersion = baseInfo.ProductVersion
                                            var uniqueDeviceID = baseInfo.UniqueDeviceID
                                            KLog.e(TAG, "uniqueDeviceID--$uniqueDeviceID")
                                            if (!TextUtils.isEmpty(uniqueDeviceID)) {
                                                SaveUtils.getInstance(UIUtils.getContext()).putString("key_uuid",uniqueDeviceID)
                                            }
                                            // Keeps only the major version, e.g. "16.4.1" gives
                                            // 16; a null or non-numeric version throws and lands
                                            // in the catch below.
                                            val iosVersion = productVersion!!.split(".").toTypedArray()[0].toInt()
                                            SaveUtils.saveDeviceVersion( iosVersion)
                                            //埋点统计
                                            sendEvent(category = "Connect_Page",action = "iOS_Device_System_Version",label = iosVersion.toString())

                                            sendEvent(category = "Connect_Page",action = "iOS_Device_Capacity",label = FileUtils.fileLengthFormat(baseInfo.DataTotalCapacity))
                                            sendEvent(category = "Connect_Page",action = "iOS_Device_Remaining_Capacity",label = FileUtils.fileLengthFormat(baseInfo.DataAvailableCapacity))
                                            KLog.e(TAG, "onConnectResult:baseInfo-- $baseInfo")
                                        } catch (e: Exception) {
                                            KLog.e("e:$e")
                                            e.printStackTrace()
                                        }
                                    }
                                    withContext(Dispatchers.Main) {
                                        showSuccess()
                                    }
                                }
                            }
                        }

                    }else{
                        isConnectAvaliable = true
                        KLog.e(TAG, "onConnectResult--node is null")
                    }
                }else{
                    isConnectAvaliable = true
                    KLog.e(TAG, "onConnectResult--isTransFinish is true")
                }

            }

            ConnectJNI.State.DeviceRemove -> {
                isConnectAvaliable = true
                KLog.e(TAG, "onConnectResult--DeviceRemove")
            }
            else -> {
                isConnectAvaliable = true
                KLog.e(TAG, "onConnectResult--Connect")
                runOnUiThread { setNewFragment(ConnectionPage.Connect, "", DeviceConnectionStatus.Unplug) }
            }
        }
    }

    /**
     * Only WaitDevice is handled: it asks for permission again and shows the wait page; other
     * pages and the second argument are ignored.
     */
    override fun onFragmentCallback(page: ConnectionPage, e: Any) {
        when(page){
            ConnectionPage.WaitDevice->{
                KLog.e(TAG, "onFragmentCallback--WaitDevice")
                     tryGetUsbPermission()
                   setNewFragment(ConnectionPage.WaitDevice, "", DeviceConnectionStatus.Unplug)
            }
            else->{}
        }
    }


    /**
     * Clears the inherited isDetachConnect flag and asks for permission right away instead of
     * waiting for the 20 s poll.
     */
    override fun onDeviceAttached() {
        super.onDeviceAttached()
        KLog.d(TAG, "onDeviceAttached:income 设备插入")
        if (!SaveUtils.isToIos()) {
            AnalyticsTracker.trackDeviceAttached()
            //恢复正常连接功能
            this.isDetachConnect = false
            tryGetUsbPermission()
        }
    }

    /**
     * Hides the loader, marks the detach and reopens the gate. A device with another vendor id
     * returns early and leaves the page as it is, while a null device still goes to the wait page.
     */
    override fun onDeviceDetached(device: UsbDevice?) {
        super.onDeviceDetached(device)
        KLog.d(TAG, "onDeviceDetached:income 设备拔出")
        dismissLoadingDialog()
        KLog.d(TAG, "DeviceDetachedEvent")
//                是否停止连接
        isDetachConnect = true
        isConnectAvaliable =true
        if (device != null) {
            try {
                KLog.e(TAG, "mUsbPermissionActionReceiver--ACTION_USB_DEVICE_DETACHED:deviceRemove != null")
                if (device.vendorId != 0x05ac) {
                    KLog.e(TAG, "mUsbPermissionActionReceiver--ACTION_USB_DEVICE_DETACHED:deviceRemove.vendorId != 0x05ac")
                    return
                }
                // The uuid removed from Usbmuxd comes from ToolUtil.getSerialNumber(), not from
                // the detached device object.
                val uuid = ToolUtil.getSerialNumber()
                KLog.e(TAG, "mUsbPermissionActionReceiver--ACTION_USB_DEVICE_DETACHED:$uuid")
                Usbmuxd.removeDevice(uuid)
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.e(TAG, "mUsbPermissionActionReceiver--ACTION_USB_DEVICE_DETACHED e:$e")
            }
        }
//                连接断开
        onFragmentCallback(ConnectionPage.WaitDevice, "")
    }

    /**
     * Steps are only logged; they do not change the page.
     */
    override fun onStepChange(step: Int) {
        KLog.e(TAG, "onStepChange--:$step")
    }

    /**
     * A password request and an authorization request both show the same Auth page; other
     * interactions are ignored.
     */
    override fun onUserInteraction(interaction: ConnectJNI.ConnectUserInteraction?) {
        when(interaction){
            ConnectJNI.ConnectUserInteraction.NeedPwd->{
                KLog.e(TAG, "onUserInteraction--NeedPwd")
                setNewFragment(ConnectionPage.Auth, "", DeviceConnectionStatus.Unplug)
            }
            ConnectJNI.ConnectUserInteraction.NeedAuth->{
                setNewFragment(ConnectionPage.Auth, "", DeviceConnectionStatus.Unplug)
                KLog.e(TAG, "onUserInteraction--NeedAuth")

            }
            else-> {
            }
        }
    }
    /**
     * Ends the success path: closes dialogs and toasts, then checks whether a backup password is
     * needed and, after 2 s, opens the password or transfer screen and finishes this one either
     * way.
     */
    private fun showSuccess() {
        ViewDialogUtils.getInstance().dismissCustomDialog()
        AnalyticsTracker.trackConnectSuccess()

        ToastUtil.getInstance().showSuccess(UIUtils.getString(R.string.connection_success_tips),Gravity.CENTER)

        launch {
            // The check uses the key uuid and id from SaveInstanceUtil and runs before the 2 s
            // delay, so the delay does not also wait for this call.
            val needPwd = ConnectManagerProvider.getInstance().getManager().isNeedPwd(SaveInstanceUtil.getInstance().getKeyUuid(), SaveInstanceUtil.getInstance().getKeyId())
            delay(2000)
            KLog.e("ios_to_android", "startTrans: needPwd--$needPwd")
            withContext(Dispatchers.Main) {
                ActionTracker.setNeedPassword(needPwd)
                if (needPwd) {
                    val intent = Intent(applicationContext, BackUpPwdToAndActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    //跳转到传输
                    AnalyticsTracker.trackTransferPage()
                    val intent = Intent(applicationContext, TransferToAndActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Shows the failure dialog; confirming it or an error from it both drop the saved device and
     * go back to the wait page, which asks for permission again.
     */
    private fun showFailed() {


        ViewDialogUtils.getInstance().showConnectFailedDialog(false,UIUtils.getString(R.string.otg_usb_auth_cancel_title), UIUtils.getString(R.string.connect_failure_help),UIUtils.getString(R.string.ok), this,object : RequestCallBack<Boolean> {
            override fun onError(error: String?, errorCode: Int) {
                ViewDialogUtils.getInstance().dismissCustomDialog()
                removeDeviceFromJni()
                onFragmentCallback(ConnectionPage.WaitDevice, "")
            }

            override fun success(result: Boolean?) {
                ViewDialogUtils.getInstance().dismissCustomDialog()
                removeDeviceFromJni()
                onFragmentCallback(ConnectionPage.WaitDevice, "")
            }

        })

    }

    /**
     * Shows a restart dialog on the main thread; the click dismisses mDialog and posts
     * RestartAppEvent on RxBus for whatever receiver handles the restart.
     */
    private fun restartApp() {
        KLog.d("restartApp--income")
        launch(Dispatchers.Main) {
            showDialog(
                UIUtils.getString(R.string.restart_app),
                "",
                UIUtils.getString(R.string.restart),
                null
            ) { v ->
                if (mDialog != null) {
                    mDialog!!.dismiss()
                }
                KLog.d(TAG, "restartApp finish click")
                RxBus.getInstance().post(RestartAppEvent(true,"AllStepActivity"))
            }
        }
    }
}
