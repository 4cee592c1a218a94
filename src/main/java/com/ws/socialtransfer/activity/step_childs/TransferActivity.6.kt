package com.ws.socialtransfer.activity.step_childs

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.connection.ConnectJNI
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.step_childs.merge_data.TempEmptyToAndFragment
import com.ws.socialtransfer.fragment.OtgAuthFragment
import com.ws.socialtransfer.fragment.TransferFailFragment
import com.ws.socialtransfer.fragment.TransferIosUpFragment
import com.ws.socialtransfer.fragment.TransferingFragment
import com.ws.socialtransfer.util.PinyinUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.dialog.BaseDialogs
import mt.cydalin.baselibrary.dialog.NoResultDialog
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StackUtil
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog
import unnamed.OtgDeniedAuthFragment

class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect, ConnectJNI.onTransferCallBack,
    IBaseFragment.FragmentListener<TransferActivity.TransferPage> {

    var isTransToAndroid = false
    var isDeviceDisConnect = false
    private var phoneBrightness = 1.0f
    var originBattery: Float = 0.0f
    var progressNum: Int = 1
    var currentFragment: IBaseFragment? = null
    var mHandler: MyHandle?=null
    var errorCode: Int = 0

    private var failReasonRepeat = false
    var tmpPath: String = ""
    var transferTime: Int = -1
    companion object { private var isTransfering = false }

    private var transferFailType = TransferFailType.TransferRetry
    enum class TransferFailType {
        NoSpacesAndroid,
        NeedReconnect,
        RestartIphone,
        RestartApp,
        NoSpacesIphone,
        TransferRetry,
        NoInstallWhatsApp,
        NeedPassWord,
        ToAndroidRetry,
        NoSpacesAndroidToAndroid,
    }

  private fun setNewFragment(page: TransferPage, withTitle: Boolean = true,  msg:String?="") : Boolean {
      StackUtil.printStack(TAG)
      // a repeated page keeps the fragment already shown
      var isRepeat = false
      // Every page change clears the transfer flag. Being in the companion object, it is shared by
      // all instances of this class.
      isTransfering=false
      KLog.d(TAG, "setNewFragment into page name --${page.name}")
      // Progress restarts at 1 whenever a page other than Transfering is shown, so a later
      // Transfering page begins from 1 again.
      if(TransferPage.Transfering != page) progressNum =1
      // The back-press failed dialog is enabled by default. The Transfering and fallback branches
      // turn it off again.
      needShowFailedDialogOnBackPress.setNeedShow(true)
      when(page){
          TransferPage.NoTmp -> {
              resetBrightness()
              KLog.e(TAG, "setNewFragment--NoTmp")
              initToolBarText(UIUtils.getString(R.string.copy_failed))
              currentFragment = TempEmptyToAndFragment()
          }

          TransferPage.Auth -> {
              KLog.i(TAG, "setNewFragment--Auth")
              currentFragment = OtgAuthFragment()
          }

          TransferPage.DeniedAuth -> {
              KLog.i(TAG, "setNewFragment--DeniedAuth")
              currentFragment = OtgDeniedAuthFragment()
          }

          TransferPage.Transfering -> {
              needShowFailedDialogOnBackPress.setNeedShow(false)
              failReasonRepeat=false
              if(withTitle) initToolBarText(UIUtils.getString(R.string.transfering_data))
              // A repeated Transfering page only pushes the new progress into the fragment already
              // shown. Setting isRepeat skips the replace transaction below.
              if (currentFragment is TransferingFragment){
                  KLog.d("currentFragment is repeat：$progressNum")
                  (currentFragment as TransferingFragment).showProcess(progressNum)
                  isRepeat = true
              }else {
                  val fragment = TransferingFragment()
                  currentFragment = fragment
                  fragment.showProcess(1)
              }
              // The estimate is computed once per instance: -1 means not yet computed. It needs a
              // positive stored size and is kept for later Transfering calls.
              if (SaveUtils.getInstance(UIUtils.getContext()).transStore>0 && transferTime == -1){
                  transferTime = PinyinUtil.helper.getTransferTime(SaveUtils.getInstance(UIUtils.getContext()).transStore)
              }
              KLog.d("transferTime==$transferTime")
              // Zero or negative estimates show no remaining-time text.
              if (transferTime > 0){
                  (currentFragment as TransferingFragment).showRemainingTime(UIUtils.getString(R.string.remaining_time, TimeUtil.formatSecondToTimeStr(transferTime)))
              }
          }
          TransferPage.UnlockPhone -> resetBrightness()
          
          TransferPage.OpenFindMyPhone -> {
              failReasonRepeat = false
              resetBrightness()
              if(withTitle)
                  initToolBarText(UIUtils.getString(R.string.find_phone))
              if (currentFragment is TransferIosUpFragment) {
                  KLog.d("currentFragment is repeat")
                  ToastUtil.getInstance().show(UIUtils.getString(R.string.find_phone_title))
                  isRepeat = true
              } else {
                  currentFragment = TransferIosUpFragment()
              }
          }
          TransferPage.Failed -> {
              KLog.e(TAG, "setNewFragment--Failed")
              resetBrightness()
              if(withTitle) initToolBarText(UIUtils.getString(R.string.transfer_done_feedback1).replace("?",""))
              if (currentFragment is TransferFailFragment) {
                  KLog.d("currentFragment is repeat")
                  isRepeat = true
              } else {
                  currentFragment = TransferFailFragment.create(tmpPath).also {
                      // Only the first failure message is applied until a Transfering or
                      // OpenFindMyPhone page clears failReasonRepeat. A null message sets nothing,
                      // while the empty default is still passed on.
                      if (!failReasonRepeat && msg != null){
                          failReasonRepeat = true
                          it.setFailMsg(msg)
                      }
                  }
              }
          }
          else -> {
              needShowFailedDialogOnBackPress.setNeedShow(false)
              KLog.d(TAG, "setNewFragment page --${page.name} withTitle --$withTitle msg--$msg")
        }
      }

      // A repeated page keeps its fragment. Otherwise currentFragment is committed under the page
      // name as its tag.
      if (!isRepeat) {
          currentFragment?.let {
              childFragmentManager.beginTransaction()
                  .replace(R.id.ll_container, it, page.toString())
                  .commit()
          }
      }
      return true
  }

    private fun setScreenBrightnessValue() {
        activity?.run {
            val attributes = window.attributes
            // The incoming window brightness is kept before it is overwritten below.
            phoneBrightness = attributes.screenBrightness
            KLog.d(TAG, "setScreenBrightnessValue--income" + phoneBrightness)

            // A value of 0 or below (following the system setting), 1 or above, or above 40/255 is
            // forced down to 40/255. For example, 0.5 * 255 = 127.5 > 40, so it becomes about
            // 0.157. Values in (0, 40/255] are already dim and are left as they are.
            if (phoneBrightness * 255 > 40 || phoneBrightness <= 0 || phoneBrightness >= 1) {
                val brightness = 40 / 255.0f
                KLog.d(TAG, "setScreenBrightnessValue--income" + brightness)
                attributes.screenBrightness = brightness
                window.attributes = attributes
            } else {
                KLog.d(TAG, "Brightness in user is very low,no need change。" + phoneBrightness * 255)
            }

        }

    }

    private fun setUIArgumentsMergeToAnd() {
        errorCode = 0
        // The Transfering page is shown and the stored merge result is cleared before the
        // connection callbacks are registered.
        setNewFragment(TransferPage.Transfering)
        SaveUtils.saveMergeToAndTransResult(false,"")
        ToIosApplication.getInstance().connectManager.into(TAG);
        ToIosApplication.getInstance().connectManager.setmOnConnect(TAG, this);
        ToIosApplication.getInstance().connectManager.setmCallBack(TAG, this);
        // Without a device UUID no transfer can start, so the device is treated as lost.
        if (!TextUtils.isEmpty(SaveInstanceUtil.getInstance().keyUuid)) {
            isDeviceDisConnect = false
            progressNum =1
            finishResult = -1
            originBattery = battery
            KLog.e(TAG, "initData--mUUid:${SaveInstanceUtil.getInstance().keyUuid}}")
            isTransToAndroid = true
            launch {
                // Existing merged data at whatsAppDataPath/iosback_merge/<uuid>/<ios data name>
                // means no new transfer is started. Only its modification time is logged.
                val isAllFileFinishCheckTask = async {
                    val dataFile = File("${BaseApplication.instance.whatsAppDataPath}iosback_merge/${SaveInstanceUtil.getInstance().keyUuid}/${WBNameHelper.getIosDataName()}")
                    KLog.d(TAG, "isAllFileFinishCheckTask--${dataFile.exists()}")
                    dataFile.exists()
                }
                if (isAllFileFinishCheckTask.await()) {
                    KLog.e(TAG, "had old data !")

                    val unZipPath = "${BaseApplication.instance.whatsAppDataPath}iosback_merge/${SaveInstanceUtil.getInstance().keyUuid}/${WBNameHelper.getIosDataName()}"
                    val lastModified = NumberUtils.toLong(File(unZipPath).lastModified())
                    withContext(Dispatchers.Main){
                        KLog.d(TAG, "old data modified at $lastModified")
                    }
                } else {
                    withContext(Dispatchers.Main){
                        KLog.e(TAG, "no data, transfer it")
                        // The transfer is started on the main thread, and only when no earlier
                        // data file exists.
                        ToIosApplication.getInstance().connectManager.transData(
                            SaveInstanceUtil.getInstance().keyUuid
                        )
                    }
                }
            }
        } else {
            KLog.e(TAG, "initData--keyUuid is null")
            KLog.d(TAG, "setUIArguments--keyUuid is null, call lostDevice")
            lostDeviceConnect()
        }
    }

    private fun showErrorMsg(msg: String) {
        KLog.e(TAG, "showErrorMsg--income")
        showErrorPage(msg, TransferFailType.TransferRetry)
    }
    // go to failed fragment
    internal fun showErrorPage(msg: String? = "", failType: TransferFailType){
        isTransfering = false
        transferFailType = failType
        // Passing null removes every pending callback and message, so nothing queued earlier can
        // run after the failed page is shown.
        mHandler?.removeCallbacksAndMessages(null)
        // withTitle is false here, so the toolbar text is left unchanged.
        setNewFragment(TransferPage.Failed, false, msg)
    }

    private fun showFailedSurveyDialog() {
        NoResultDialog(requireActivity()).apply {
            setOnNoResultListener(object : BaseDialogs.OnConfirmListener{
                override fun onConfirm() {
                    try {
                        // The click is recorded before launching, so it stays saved even when no
                        // app can open the link.
                        SaveUtils.saveIsClickUserQuestionnaireDialog(true)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data =
                            Uri.parse("https://survey.typeform.com/to/SURVEY_FORM_ID")
                        this@TransferActivity.startActivity(intent)
                    } catch (e: Exception) {
                        this@TransferActivity.activity?.run {
                            openWithWeb(this, R.string.blank, "https://survey.typeform.com/to/SURVEY_FORM_ID")
                        }
                    }
                }
            })
        }.show()
    }
    private var needShowFailedDialogOnBackPress = NeedShowFailedDialogOnBackPress()

    private var finishResult = -1
    enum class TransferPage {
        WhatsappInstaled,
        OpenFindMyPhone,
        UnlockPhone,
        Transfering,
        TransferDone,
        StartTransfer,
        Failed,
        NoTmp,
        DeniedAuth,
        Auth
    }

    private fun showQuitDialog(){
        showDialog(UIUtils.getString(R.string.cancel_trans), UIUtils.getString(R.string.cancel),  UIUtils.getString(R.string.yes),{
            if(mDialog!=null){
                mDialog!!.dismiss()
            }
        }
        ) {
            // Confirming cancels the transfer by returning to the select page. The negative button
            // only closes the dialog.
            if(mDialog!=null){
                mDialog!!.dismiss()
            }
            toSelectPage()
        }
    }
}
