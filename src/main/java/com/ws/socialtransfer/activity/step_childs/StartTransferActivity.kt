/*
 * A fragment for one step of a transfer flow: it shows tips and a logo chosen by
 * SaveUtils.isTransBusiness(), keeps a merge preference in SaveUtils, and asks for confirmation
 * before opening the next step page. setUIArguments resets the state and queries connectManager in
 * a coroutine, storing the answer in needPwd, which later chooses between ForgetPassWord and
 * Transferring. RxBus attach and detach events set isDetachConnect. While that flag is true,
 * confirming shows a toast instead of moving on, and the lost-device dialog appears on detach and
 * again in onResume.
 */
package com.ws.socialtransfer.activity.step_childs

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.trello.rxlifecycle3.android.FragmentEvent
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.bean.events.DeviceAttachedEvent
import mt.cydalin.baselibrary.bean.events.DeviceDetachedEvent
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import android.widget.Button

class StartTransferActivity: BaseFragment() {
    companion object{
        var needGetDataSize :Boolean = true
    }
    /**
     * Set true by the detach event, and false by the attach event and by setUIArguments.
     */
    private var isDetachConnect = false
    /**
     * Filled in by the coroutine in setUIArguments. It stays false if that query throws, which
     * sends the flow to Transferring.
     */
    private var needPwd = false


    override fun layoutId(): Int {
        return R.layout.to_ios_activity_start_transfer
    }

    override fun initView() {
        // A business flag equal to 1 uses the plain string. Any other value uses getStringByType
        // with type 0.
        view!!.findViewById<TextView>(R.id.whatsapp_tips).text =
            if (SaveUtils.isTransBusiness() == 1) UIUtils.getString(R.string.whatsapp_tips) else UIUtils.getStringByType(
                R.string.whatsapp_tips, 0
            )
        view!!.findViewById<TextView>(R.id.whatsapp_tips_three).text =
            if (SaveUtils.isTransBusiness() == 1) UIUtils.getString(R.string.whatsapp_tips_three) else UIUtils.getStringByType(
                R.string.whatsapp_tips_three, 0
            )
        view!!.findViewById<Button>(R.id.btn_start_trans).setOnClickListener {
            startTrans(it)
        }


        // Both subscriptions end at DESTROY_VIEW, so no event reaches this fragment after its view
        // is gone.
        RxBus.getInstance().register(
            DeviceDetachedEvent::class.java,
            bindUntilEvent(FragmentEvent.DESTROY_VIEW)
        ) {
            KLog.e(TAG,"mUsbReceiver--DeviceDetachedEvent")
            isDetachConnect = true
            lostDeviceConnect()
        }
        RxBus.getInstance().register(
            DeviceAttachedEvent::class.java,
            bindUntilEvent(FragmentEvent.DESTROY_VIEW)
        ) {
            KLog.e(TAG,"mUsbReceiver--DeviceAttachedEvent")
            isDetachConnect = false
        }

        view!!.findViewById<ImageView>(R.id.ivTransAppLogo).setImageResource(if (SaveUtils.isTransBusiness() == 1) R.mipmap.wut_img_whatsapp_business else R.mipmap.wuts_whatsapp)
        // The checkbox toggles itself while this flips the stored flag, so the two stay equal only
        // if they started equal; setUIArguments makes them equal.
        view!!.findViewById<CheckBox>(R.id.cb_accept).setOnClickListener {
            mergeDataCheck()
        }
        // The label does not toggle the box, so it flips the stored flag and then copies it into
        // the checkbox.
        view!!.findViewById<TextView>(R.id.tv_license1).setOnClickListener {
            mergeDataCheck()
            view!!.findViewById<CheckBox>(R.id.cb_accept).isChecked = SaveUtils.isNeedMergeIosData()
        }
        view!!.findViewById<ImageView>(R.id.ivMergeHelp).setOnClickListener {
            showImageDialog(
                if (SaveUtils.isTransBusiness() == 1) UIUtils.getString(R.string.is_want_to_merge_ios_data) else UIUtils.getStringByType(
                    R.string.is_want_to_merge_ios_data, 0),
                if (SaveUtils.isTransBusiness() == 1) R.mipmap.toios_wb_mergin_data_from_iphone else R.mipmap.toios_wa_mergin_data_from_iphone,"","","", null,null)
            // Only this help dialog can be closed by touching outside it.
            mDialog?.setCanceledOnTouchOutside(true)
        }

    }

    override fun initData() {
    }

    override fun lazyLoad(view: View) {

    }

    override fun setUIArguments(bundle: Bundle?) {
        super.setUIArguments(bundle)
        KLog.d(TAG, "setUIArguments--income")
        sendEvent(AppAnalytics.Home_Action, "iOS_Login_Check")
        isDetachConnect = false
        needPwd = false
        view!!.findViewById<CheckBox>(R.id.cb_accept).isChecked = SaveUtils.isNeedMergeIosData()
        // INVISIBLE hides the merge row but keeps its space when only sticker data is transferred.
        view!!.findViewById<LinearLayout>(R.id.viewIsMerge).visibility = if(SaveUtils.isOnlyTransStickerData()) View.INVISIBLE else View.VISIBLE
        launch {
            ToIosApplication.getInstance().connectManager.into(TAG)
            // Exceptions are only printed, leaving needPwd at the false set just above.
            try {
                needPwd = ToIosApplication.getInstance().connectManager.isNeedPwd(
                    SaveInstanceUtil.getInstance().keyUuid,
                    SaveInstanceUtil.getInstance().keyId
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            KLog.e(TAG, "startTrans: needPwd--" + needPwd)
        }
    }


    private fun checkBattery(activity: IBaseActivity) {
        // Passing a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
        // battery intent without subscribing.
        val intent: Intent? = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED) )
        // The level is scaled to a percentage before dividing. Example: level 30 and scale 100
        // give 3000 / 100 = 30f, which is under 50, so the battery dialog is shown.
        val percent: Float? = if (intent != null) {
            ((intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)) * 100).toFloat() / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        } else null
        if (percent!! < 50) {
            // The dialog's positive button continues to the password check but ignores fast double
            // clicks. At 50 percent or more, the check runs at once.
            activity.showBatteryDialog(positive = {
                if (ClickUtil.isFastDoubleClick()) {
                    return@showBatteryDialog
                }
                checkToAndroidNeedPsw()
            })
        } else {
            checkToAndroidNeedPsw()
        }
    }

    private fun checkToAndroidNeedPsw() {
        // needPwd leads to ForgetPassWord. Otherwise the finish event is sent and Transferring
        // opens.
        if (needPwd) {
            toNextPage(AllStepActivity.StepPage.ForgetPassWord, Bundle())
        } else {
            sendEvent(AppAnalytics.Home_Action, "iOS_Login_Check_Finish")
            toNextPage(AllStepActivity.StepPage.Transferring, Bundle())
        }
    }

    private fun lostDeviceConnect() {
        KLog.e(TAG,"lostDeviceConnect--income")
        // The dialog is shown only while the fragment is running. Its retry button opens
        // OTGConnect with is_can_connect set to true.
        if (isFragmentRunning){
            showDialog(UIUtils.getString(R.string.device_lost_tip), "", UIUtils.getString(R.string.try_again),
                null,
                View.OnClickListener {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                    }
                    val bundle = Bundle()
                    bundle.putBoolean("is_can_connect", true)
                    toNextPage(AllStepActivity.StepPage.OTGConnect, bundle)
                })
        }
    }

    private fun mergeDataCheck() {
        // Each call inverts the stored flag, so every caller acts as a toggle.
        SaveUtils.saveNeedMergeIosData(!SaveUtils.isNeedMergeIosData())
    }

    /**
     * The flow is: confirm dialog, then the detach check, then a report of the merge choice. With
     * merge, the battery check and then the password check follow. Without merge, it goes straight
     * to Transferring and skips the password check.
     */
    private fun startTrans(view: View) {
        if (ClickUtil.isFastDoubleClick()) {
            return
        }
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Authorize_Judgment, AppAnalytics.Click_Start_Transfer)
        val transApp: String = if (SaveUtils.isTransBusiness() == 1) UIUtils.getString(R.string.app_installed_confirm) else UIUtils.getStringByType(R.string.app_installed_confirm, 0)
        val title2 = UIUtils.getString(R.string.already_login)
        showDialog(transApp, "", title2, null, View.OnClickListener {
            if (mDialog != null) {
                mDialog?.dismiss()
            }
            // This is a second double-click guard, for the dialog's confirm button. The start
            // button has its own guard above.
            if (ClickUtil.isFastDoubleClick()) {
                return@OnClickListener
            }
            if (!isDetachConnect) {
                ToIosDataUploadUtil.reportMergeSelection(SaveUtils.isNeedMergeIosData())
                if (SaveUtils.isNeedMergeIosData()) {
                    checkBattery(requireActivity() as IBaseActivity)
                } else {
                    sendEvent(AppAnalytics.Home_Action, "iOS_Login_Check_Finish")
                    toNextPage(AllStepActivity.StepPage.Transferring, Bundle())
                }
            } else {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.device_lost_tip))
            }

        })

    }

    override fun onResume() {
        super.onResume()
        KLog.d(TAG,"onResume--income")
        // A detach that was recorded earlier brings the lost-device dialog back each time the
        // fragment resumes, until an attach event clears the flag.
        if (isDetachConnect) {
            lostDeviceConnect()
        }
    }

    override fun onDestroyView() {
        KLog.e(TAG, "onDestroy")
        super.onDestroyView()
    }
}
