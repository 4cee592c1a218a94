/*
 * Reads the raw reply to a verification-code request and updates the key-entry screen to match.
 * The reply string arrives in a Ref holder. An empty reply, a failed parse and a thrown exception
 * each lead to a network-error message, with both SMS and voice buttons re-enabled. A parsed reply
 * is first sorted by substrings of the raw text (captcha blobs, wrong number, bad token, no
 * routes, too recent, old version), and only after that by its status and reason fields. Every
 * parsed reply then sets the SMS and voice wait times, capped at one day, and for each button
 * either starts a countdown on mHandler or enables or disables it.
 */
package com.ws.socialtransfer.activity.step_childs

import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.transfercommon.bean.ResponseWhatsapp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.NetErrToastUtil
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

// 处理申请验证码回调结果
fun KeyActivity.handleRequestCodeResult(scope: CoroutineScope, requestResult: Ref.ObjectRef<String>, code: String){
    // The loading dialog is closed first, so it is gone whichever branch runs below.
    this@handleRequestCodeResult.dismissLoadingDialog()

    val token1 = inj.token1

    // The flag is set before the launch. This way the captcha coroutine from requestCodeCaptcha
    // starts only once while isShowTDialog stays true, even if more results arrive with the same
    // token1.
    if (token1.contains("!!") && !isShowTDialog) {
        isShowTDialog = true
        scope.launch(block = requestCodeCaptcha(this))
    }

    KLog.d("send code result handle begin，requestCode result:${requestResult.element}")

    // A null or empty reply is reported with error code "1" and treated as a network failure. The
    // wait times below are not changed in this case.
    if (TextUtils.isEmpty(requestResult.element)) {
        sendReport("login failed report","send code failed, result is = ${requestResult.element}")
        sendErr("1")
        NetErrToastUtil.getInstance(getContext()).show()
        enableSms()
        enableVoice()
        setSendKeyOrVerifyKeyFailTxt(UIUtils.getString(R.string.wutsapper_net_err), true)
    } else {
        try {
            // The whole parse and dispatch sits in a try. Any exception, including one from the
            // requireView calls, ends in the catch at the bottom, which re-enables both buttons.
            val responseWhatsapp: ResponseWhatsapp? = JSONUtils.parseObject(requestResult.element, ResponseWhatsapp::class.java)
            if (responseWhatsapp == null) {
                KLog.e("send code result handle：json string to data bean error, so get a empty data bean.")
                // Error code "1" means no network is available. "2" means the device was online
                // but the reply could not be turned into a ResponseWhatsapp.
                if (!NetUtils.isNetworkAvailable(getContext())) {
                    sendErr("1")
                } else {
                    sendErr("2")
                }
                sendReport("login failed report","send code failed, result is = ${requestResult.element}")
                NetErrToastUtil.getInstance(requireContext().applicationContext).show()
                enableSms()
                enableVoice()
                setSendKeyOrVerifyKeyFailTxt(UIUtils.getString(R.string.wutsapper_net_err), true)
                // On each failure path that shows it, the web-link hint is made visible unless
                // SaveUtils.isTransBusiness() returns 2.
                if (SaveUtils.isTransBusiness() != 2) {
                    requireView().findViewById<TextView>(R.id.tvToLinkWeb).visibility = View.VISIBLE //tv提示用户 跳转web端
                }
            } else {
                KLog.e("responseWhatsapp:$responseWhatsapp")
                // These branches are tested in order on the raw text, and the first match wins.
                // For example, a reply containing "fail", "number", "token" and "bad_param" takes
                // the wrong-number branch, not the bad-token one.
                if (requestResult.element != null && requestResult.element!!.contains("audio_blob")
                    && responseWhatsapp.audio_blob != null && responseWhatsapp.image_blob != null
                ) {
                    // Decoding errors are only printed. A bad blob still falls through to the
                    // wait-time handling below.
                    try {
                        val audioBlob: ByteArray =
                            Base64.decode(responseWhatsapp.audio_blob, Base64.DEFAULT)
                        val imageBlob: ByteArray =
                            Base64.decode(responseWhatsapp.image_blob, Base64.DEFAULT)
                        captchaDialog.setCaptchaInfo(audioBlob, imageBlob)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (requestResult.element != null && requestResult.element!!.contains("fail") && requestResult.element!!.contains("number") && requestResult.element!!.contains("bad_param")) {
                    sendErr(responseWhatsapp.reason + "_" + responseWhatsapp.param)
                    sendReport("login failed report","send code failed, result is = ${requestResult.element}")
                    KLog.e(TAG, "number is wrong")
                    val title = UIUtils.getString(R.string.enter_wrong)
                    val okBtnText = UIUtils.getString(R.string.re_enter)
                    // The OK action closes mDialog, calls clear() on mHandler and returns to the
                    // phone-number step with an empty Bundle, so the user can enter the number
                    // again.
                    showDialog(title, "", okBtnText, null){
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                        }
                        mHandler?.clear()
                        toNextPage(AllStepActivity.StepPage.Phone, Bundle())
                    }
                    setSendKeyOrVerifyKeyFailTxt(title, false)
                } else if (requestResult.element != null && requestResult.element!!.contains("fail") && requestResult.element!!.contains("token") && requestResult.element!!.contains("bad_param")) {
                    sendErr(responseWhatsapp.reason + "_" + responseWhatsapp.param)
                    sendReport("login failed report","send code failed, result is = ${requestResult.element}")
                    // A bad token parameter launches the retry captcha coroutine instead of
                    // re-enabling the buttons here. The buttons are then set by the wait-time
                    // logic below.
                    scope.launch(block = requestCodeRetryCaptcha(this))

                    if (SaveUtils.isTransBusiness() != 2) {
                        requireView().findViewById<TextView>(R.id.tvToLinkWeb).visibility = View.VISIBLE //tv提示用户 跳转web端
                    }
                } else if (requestResult.element != null && requestResult.element!!.contains("fail") && requestResult.element!!.contains("no_routes")) {
                    sendErr(responseWhatsapp.reason)
                    sendReport("login failed report","send code failed, result is = ${requestResult.element}")
                    this@handleRequestCodeResult.dismissLoadingDialog()
                    enableSms()
                    enableVoice()
                    setSendKeyOrVerifyKeyFailTxt(UIUtils.getString(R.string.failed_send), true)
                    if (SaveUtils.isTransBusiness() != 2) {
                        requireView().findViewById<TextView>(R.id.tvToLinkWeb).visibility = View.VISIBLE //tv提示用户 跳转web端
                    }
                } else if (requestResult.element != null && requestResult.element!!.contains("fail") && requestResult.element!!.contains("too_recent")) {
                    sendErr(responseWhatsapp.reason)
                    sendReport("login failed report","send code failed, result is = ${requestResult.element}")
                    this@handleRequestCodeResult.dismissLoadingDialog()
                    enableSms()
                    enableVoice()
                    setSendKeyOrVerifyKeyFailTxt(UIUtils.getString(R.string.account_been_limit), true)
                    if (SaveUtils.isTransBusiness() != 2) {
                        requireView().findViewById<TextView>(R.id.tvToLinkWeb).visibility = View.VISIBLE //tv提示用户 跳转web端
                    }
                } else if (requestResult.element != null && requestResult.element!!.contains("fail") && requestResult.element!!.contains("old_version")) {
                    sendErr(responseWhatsapp.reason)
                    sendReport("login failed report","send code failed, result is = ${requestResult.element}")
                    this@handleRequestCodeResult.dismissLoadingDialog()
                    enableSms()
                    enableVoice()
                    setSendKeyOrVerifyKeyFailTxt(UIUtils.getString(R.string.app_old_version), false)
                    if (SaveUtils.isTransBusiness() != 2) {
                        requireView().findViewById<TextView>(R.id.tvToLinkWeb).visibility = View.VISIBLE //tv提示用户 跳转web端
                    }
                } else {
                    KLog.e(TAG, "requestCode: status--" + responseWhatsapp.status)
                    // Only status "sent" counts as success. The failure text is hidden, the code
                    // input is reset and enabled, and the send time is saved under the current
                    // phone number.
                    if (responseWhatsapp.status == "sent") {
                        SparrowAnalytics.getInstance()
                            .collectExperience(
                                AppAnalytics.Log_In,
                                AppAnalytics.Send_Verification_Code,
                                AppAnalytics.Send_Code_Type,
                                if (ToIosApplication.loaded) AppAnalytics.Send_SMS else AppAnalytics.Send_Voice,
                                AppAnalytics.Send_Code_Result,
                                AppAnalytics.Send_Success
                            )
                        requireView().findViewById<TextView>(R.id.tv_key_failed).visibility = View.INVISIBLE
                        onCodeInputReset()
                        setCodeEnterEnabled(true)
                        SaveUtils.savePhoneCodeSendSuccessTime(
                            getPhoneNumber(),
                            System.currentTimeMillis()
                        )
                        // The image-code success event is logged only when a non-empty code was
                        // passed in.
                        if (!TextUtils.isEmpty(code)) {
                            DataAnalyticsUtil.sendEvent("Image_Code_Success", "")
                        }
                    } else if (responseWhatsapp.reason == "blocked") {
                        sendReport("login failed report","send code failed, result is = ${requestResult.element}")
                        sendErr(responseWhatsapp.reason)
                        setSendKeyOrVerifyKeyFailTxt(UIUtils.getString(R.string.account_been_blocked), false)
                        if (SaveUtils.isTransBusiness() != 2) {
                            requireView().findViewById<TextView>(R.id.tvToLinkWeb).visibility = View.VISIBLE //tv提示用户 跳转web端
                        }
                    } else {
                        // The error code gets "_" plus the param field only when the raw reply
                        // mentions bad_param. Otherwise only the reason is sent.
                        if (requestResult.element != null && requestResult.element!!.contains("bad_param")) {
                            sendErr(responseWhatsapp.reason + "_" + responseWhatsapp.param)
                        } else {
                            sendErr(responseWhatsapp.reason)
                        }
                        sendReport("login failed report","send code failed, result is = ${requestResult.element}")
                        setSendKeyOrVerifyKeyFailTxt(UIUtils.getString(R.string.failed_send), true)
                        if (SaveUtils.isTransBusiness() != 2) {
                            requireView().findViewById<TextView>(R.id.tvToLinkWeb).visibility = View.VISIBLE //tv提示用户 跳转web端
                        }
                    }
                }
                // Both wait times are capped at 86400 seconds (one day): an sms_wait of 90000
                // becomes 86400, while 45 stays 45. The same capped value goes into both the
                // time-left counter and the wait field.
                mSmsTimeLeft = if (responseWhatsapp.sms_wait > 60 * 60 * 24) 60 * 60 * 24 else responseWhatsapp.sms_wait
                mVoiceTimeLeft = if (responseWhatsapp.voice_wait > 60 * 60 * 24) 60 * 60 * 24 else responseWhatsapp.voice_wait
                smsWait = if (responseWhatsapp.sms_wait > 60 * 60 * 24) 60 * 60 * 24 else responseWhatsapp.sms_wait
                voiceWait = if (responseWhatsapp.voice_wait > 60 * 60 * 24) 60 * 60 * 24 else responseWhatsapp.voice_wait

                KLog.e(TAG, "requestCode: voiceWait--$voiceWait--smsWait--$smsWait")
                this@handleRequestCodeResult.dismissLoadingDialog()
                // A positive wait posts message 1001 after one second to start the SMS countdown.
                // A raw wait of exactly 0 enables SMS at once. Only a negative raw value hides the
                // SMS time label and disables the button.
                if (smsWait > 0) {
                    // SMS countdown tick
                    mHandler?.sendEmptyMessageDelayed(1001, 1000)
                } else {
                    if (responseWhatsapp.sms_wait == 0) {
                        enableSms()
                    } else {
                        KLog.e(TAG, "requestCode: sms_wait--" + responseWhatsapp.sms_wait)
                        requireView().findViewById<TextView>(R.id.tv_recent_sms_time).visibility = View.GONE
                        disableSms(true)
                    }
                }
                // Voice follows the same rule with message 1008. For example, a voice_wait of 0
                // enables the button, and -1 hides tv_call_me_time and disables it.
                if (voiceWait > 0) {
                    // voice call countdown tick
                    mHandler?.sendEmptyMessageDelayed(1008, 1000)
                } else {
                    if (responseWhatsapp.voice_wait == 0) {
                        enableVoice()
                    } else {
                        KLog.e(TAG, "requestCode: voice_wait--" + responseWhatsapp.voice_wait)
                        requireView().findViewById<TextView>(R.id.tv_call_me_time).visibility = View.GONE
                        disableVoice(true)
                    }
                }
            }
        } catch (exception: Exception) {
            // Any exception while handling a non-empty reply shows the network-error text,
            // re-enables both buttons, and reports the exception text.
            setSendKeyOrVerifyKeyFailTxt(UIUtils.getString(R.string.wutsapper_net_err), true)
            enableSms()
            enableVoice()
            exception.printStackTrace()
            KLog.e("send code result handle：handle error. error is:$exception")
            sendReport("login failed report","send code result handle：handle error. error is:$exception")
        }
    }
}
