/*
 * Collects a country calling code and a phone number, checks them, and compares the last two
 * digits with those read from a backup file before moving the step flow on. initData starts
 * loading the country list on an IO coroutine and fills the fields from saved state, the SIM
 * country or a +1 default. Text watchers, registered in onResume, keep the country name and the
 * number's formatting in step with what is typed. onSubmit validates the input, reads the backup's
 * two-digit ending on IO, and hands over to phoneNumberConfirm and then phoneNumberNext, which
 * choose the ParseKey or Key page. countryInfoList is shared across threads and is copied before
 * each loop, and the hasChooseResult and isChangeFormat flags keep the watchers from reacting to
 * the fragment's own writes.
 */
package com.ws.socialtransfer.activity.step_childs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonSyntaxException
import com.cydalin.getkey.Decrypt14
import com.cydalin.getkey.MainWhatsapp
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.CountryActivity
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import com.ws.socialtransfer.bean.events.ShowStepTitleEvent
import com.ws.socialtransfer.util.CryptDocChecker
import com.ws.transfercommon.bean.CountryInfo
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber
import java.io.File
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jessyan.autosize.utils.ScreenUtils
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import mt.cydalin.baselibrary.widget.EPSoftKeyBoardListener
import mt.cydalin.baselibrary.widget.FAQPopupWindows
import com.ws.transfercommon.util.CountryComparator
import com.ws.transfercommon.util.CountryListLoader

/**
 * A fragment despite the name. It also listens for root-view layout changes, so a large jump in
 * the view's bottom edge can be treated as the soft keyboard opening or closing.
 */
class PhoneActivity : BaseFragment(), View.OnLayoutChangeListener {
    /**
     * Set by onActivityResult only while it writes the picked code, so that countryCodeTextWatcher
     * skips its lookup. initCountryInfo also reads it to decide whether to restore the saved
     * country.
     */
    private var hasChooseResult = false
    private lateinit var phoneUtil: PhoneNumberUtil
    private var popup: FAQPopupWindows? = null
    /**
     * Filled in initData from the display height. keyHeight is a third of it, so a 2400 px screen
     * gives 800 px, the threshold onLayoutChange uses.
     */
    private var screenHeight = 0
    private var keyHeight = 0
    private var needSendKeyboardEvent = false

    /**
     * Filled at most once by initCountryList on an IO thread and read on the main thread. Readers
     * iterate a copy, and the add is done inside a synchronized block.
     */
    private val countryInfoList = arrayListOf<CountryInfo>()
    /**
     * Holds a country code from setGoogleDriveInputData when the list has not loaded yet.
     * initCountryList's main-thread step turns it into a country name and then sets it back to
     * null.
     */
    var driveTypeCountryCode: String? = null
    private val pinyinComparator = CountryComparator()

    /**
     * Comes from the fragment arguments. When true, isFirstIn is cleared so setUIArguments will
     * not skip ahead automatically.
     */
    private var hadParseDb = false
    /**
     * Read once at construction and re-read in onSubmit after CryptDocChecker.check, so the suffix
     * test there uses the path stored at that moment.
     */
    var dbPath= SaveUtils.getWutsFilePath()

    /**
     * Limits the automatic skip in setUIArguments to one run. It is also cleared by onLivePageCall
     * and by hadParseDb.
     */
    private var isFirstIn = true

    override fun layoutId(): Int= R.layout.to_ios_activity_phone

    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewById(id: Int): T = requireView().findViewById<View>(id) as T

    override fun lazyLoad(view: View) {
        KLog.e(TAG,"viewIncome lazyLoad")
    }

    /**
     * The order matters: phoneUtil must exist before initCountryInfo, because that method can call
     * formatPhoneNumber. initCountryList only launches a coroutine, so the list may still be empty
     * when initCountryInfo runs; in that case the SIM-country match finds nothing and the +1
     * default applies.
     */
    override fun initData() {
        KLog.e(TAG,"viewIncome initData")
        val bundle=arguments
        hadParseDb=bundle?.getBoolean(StepWALoginFragment.hadParseDb_Key,false)?:false

        if(hadParseDb){
            isFirstIn=false
        }

        // The key string must match the one newInstance writes.
        needSendKeyboardEvent=bundle?.getBoolean("keyboardEvent_key",false)?:false

        phoneUtil = PhoneNumberUtil.createInstance(UIUtils.getContext())
        initCountryList()
        initCountryInfo()

        initLogoFileToDir()
        rootView?.apply {
            addOnLayoutChangeListener(this@PhoneActivity)
        }
        // Falls back to ScreenUtils when the fragment has no activity, for example while it is not
        // attached.
        screenHeight = this.activity?.windowManager?.defaultDisplay?.height
            ?: ScreenUtils.getScreenSize(context)[0]
        keyHeight = screenHeight / 3

        // In drive-type mode, the number stored for the latest downloaded backup prefills the code
        // and number fields.
        if (TransAppUtil.isDriveType()) {
            setGoogleDriveInputData()
        }
    }

    override fun initView() {
        KLog.e(TAG,"viewIncome initView")
        findViewById<TextView>(R.id.tv_phone_tip1).setText(UIUtils.getString(R.string.phone_tip1))
        findViewById<Button>(R.id.next_btn)?.setOnClickListener {
            onSubmit(it)
        }
        findViewById<TextView>(R.id.tv_county).setOnClickListener {
            onCountrySelect(it)
        }
        // The number field and the code field share the ll_phone container, so either one gaining
        // focus switches the container to its focused style.
        findViewById<EditText>(R.id.et_phone).let {
            it.setOnFocusChangeListener { _, isFocus ->
                findViewById<LinearLayout>(R.id.ll_phone)?.apply {
                    if (isFocus)
                        inputHasFocusedStatus(this)
                    else
                        inputNoFocusedStatus(this);
                }
            }
        }

        findViewById<EditText>(R.id.tv_countycode).let {
            it.setOnFocusChangeListener { _, isFocus ->
                findViewById<LinearLayout>(R.id.ll_phone)?.apply {
                    if (isFocus)
                        inputHasFocusedStatus(this)
                    else
                        inputNoFocusedStatus(this)
                }
            }
        }
        addFaqClick()

        // Runs the same keyboardShow and keyboardHide as onLayoutChange. Here they run whether or
        // not needSendKeyboardEvent is set, while onLayoutChange returns early when it is false.
        EPSoftKeyBoardListener.setListener(getRootView(), object :EPSoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            override fun keyBoardShow() {
                KLog.d("============keyBoardShow")
                keyboardShow()
            }

            override fun keyBoardHide() {
                KLog.d("============keyBoardHide")
                keyboardHide()
            }
        })

        //点击other方法跳转
        findViewById<TextView>(R.id.tv_other_tip).setOnClickListener {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Log_In, AppAnalytics.Enter_LogIn_Page,"Click_Other_Method")
            // Posts a plain string event on RxBus. Whatever subscribes to it performs the page
            // change; this fragment does nothing further.
            RxBus.getInstance().post("to64KeyPage")
        }
    }

    /**
     * Builds the tip text with a clickable FAQ image span. A tap logs an event, creates the popup
     * the first time, and shows it at an offset from the image span when the span reports a
     * non-negative showX. Otherwise the popup is anchored to the tapped view.
     */
    private fun addFaqClick() {
        val imgSpan = UIUtils.getFAQImageDrawableSpan()
        findViewById<TextView>(R.id.tv_phone_tip).apply {
            // Sets the color used to highlight a tapped span in this TextView.
            setHighlightColor(Color.WHITE)
            text = UIUtils.getFaqTxtSpan(R.string.phone_tip, imgSpan) {
                sendEvent("Click_FAQ_Enter_Phone", "")
                val location = IntArray(2)
                findViewById<TextView>(R.id.tv_phone_tip).getLocationOnScreen(location)
                KLog.v("view x=" + location[0] + " y=" + location[1])
                KLog.v("view dp=" + UIUtils.dip2Px(1))
                // The popup is created once and then reused, so the text variant is chosen by
                // needSendKeyboardEvent at the first tap only. The keyboard-event flow gets the
                // two-string popup and the other flow gets the three-string popup.
                if (popup == null) {
                    if (needSendKeyboardEvent) {
                        popup = FAQPopupWindows(
                            requireContext(),
                            UIUtils.getString(R.string.phone_faq_title),
                            UIUtils.getString(R.string.phone_faq_detail)
                        )
                    } else {
                        popup = FAQPopupWindows(
                            requireContext(),
                            UIUtils.getString(R.string.phone_faq_title),
                            UIUtils.getString(R.string.new_phone_faq_detail),
                            UIUtils.getString(R.string.new_phone_faq_detail1)
                        )
                    }
                }
                // Horizontal position example: if showX is 300 and 9 dp is 27 px, the popup is
                // offset to 327, with the screen y of the tip text and the span's topX passed
                // along.
                if (imgSpan != null && imgSpan.showX >= 0) {
                    popup?.showPopupWindowByXY(
                        findViewById<TextView>(R.id.tv_phone_tip),
                        (imgSpan.showX + UIUtils.dip2Px(9)),
                        UIUtils.dip2Px(42),
                        location[1],
                        imgSpan.topX
                    )
                } else {
                    popup?.showPopupWindow(it)
                }
            }
            // Without LinkMovementMethod the clickable span in the text would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Watchers are added here and removed in onPause, so they are never attached twice after a
     * resume, and text set while the page is paused does not reach them.
     */
    override fun onResume() {
        super.onResume()
        KLog.e(TAG,"viewIncome onResume "+dbPath)
        findViewById<EditText>(R.id.tv_countycode).addTextChangedListener(countryCodeTextWatcher)
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(phoneNumberTextWatcher)
    }

    /**
     * Once the page has been shown live, the automatic skip in setUIArguments can no longer run.
     */
    override fun onLivePageCall() {
        super.onLivePageCall()
        isFirstIn=false
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the FAQ popup so it does not stay on screen after the page is paused.
        popup?.dismiss()
        KLog.e(TAG,"viewIncome onPause")
        findViewById<EditText>(R.id.tv_countycode).removeTextChangedListener(countryCodeTextWatcher)
        findViewById<EditText>(R.id.et_phone).removeTextChangedListener(phoneNumberTextWatcher)
    }

    override fun onDetach() {
        KLog.e(TAG,"viewIncome onDetach")
        super.onDetach()
    }

    override fun onDestroyView() {
        KLog.e(TAG,"viewIncome onDestroyView")
        super.onDestroyView()
    }

    override fun onDestroy() {
        KLog.e(TAG,"viewIncome onDestroy")
        super.onDestroy()
    }

    /**
     * Runs the skip check on the first call only. If a phone number is saved and ToIosApplication
     * allows skipping, it jumps to ParseKey with has_decrypt=true when the key file for that
     * number exists, or failing that when gsoninSuccess holds more than 10 characters. With no
     * file and an empty gsoninSuccess the page stays.
     */
    override fun setUIArguments(arguments: Bundle?) {
        super.setUIArguments(arguments)
        KLog.e(TAG,"viewIncome setUIArguments")
        if(isFirstIn){
            isFirstIn=false
            if(!TextUtils.isEmpty(getPhoneNumber())&&ToIosApplication.canSkipPhoneStep()){
                val  path=FileUtils.getPathKeyToIos(getPhoneNumber()!!)
                if(File(path).exists()){
                    dismissLoadingDialog()
                    val bundle=Bundle().apply {
                        putBoolean("has_decrypt",true)
                    }
                    toNextPage(AllStepActivity.StepPage.ParseKey, bundle)
                }else{
                    if(!TextUtils.isEmpty(preferences.gsoninSuccess)&&preferences.gsoninSuccess!!.length>10){
                        dismissLoadingDialog()
                        val bundle=Bundle().apply {
                            putBoolean("has_decrypt",true)
                        }
                        toNextPage(AllStepActivity.StepPage.ParseKey, bundle)
                    }
                }
            }
        }
    }
    /**
     * Lifts phoneRootView by 80 dp so the inputs stay above the keyboard. When
     * needSendKeyboardEvent is set, it also posts ShowStepTitleEvent(false) so the title can be
     * hidden.
     */
    private fun keyboardShow() {
        findViewById<LinearLayout>(R.id.phoneRootView)?.apply {
            this.translationY = UIUtils.dip2Px(-80).toFloat()
        }
        if (needSendKeyboardEvent)
            RxBus.getInstance().post(ShowStepTitleEvent(false))
    }

    /**
     * Undoes keyboardShow: the offset goes back to zero and, in keyboard-event mode,
     * ShowStepTitleEvent(true) is posted.
     */
    private fun keyboardHide() {
        findViewById<LinearLayout>(R.id.phoneRootView)?.apply {
            this.translationY = 0f
        }
        if (needSendKeyboardEvent)
            RxBus.getInstance().post(ShowStepTitleEvent(true))
    }

    /**
     * Only acts in keyboard-event mode. A zero bottom on either side is ignored. Example with
     * keyHeight 800: bottom moving from 2400 to 1500 shrinks by 900, which is more than 800, so
     * this counts as a show; moving from 1500 back to 2400 counts as a hide. Smaller shifts do
     * nothing.
     */
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (!needSendKeyboardEvent) {
            return
        }
        //现在认为只要控件将Activity向上推的高度超过了1/3屏幕高，就认为软键盘弹起
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
            KLog.i(TAG, "=======软键盘弹起")
            keyboardShow()
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
            KLog.i(TAG, "=======软键盘关闭")
            keyboardHide()
        }
    }

    /**
     * Saves the current name and code before opening the picker. onActivityResult reads the picked
     * values back from SaveInstanceUtil rather than from the result Intent.
     */
    private fun onCountrySelect(view: View?) {
        SaveInstanceUtil.getInstance().saveCountry(findViewById<TextView>(R.id.tv_county).text.toString())
            .savePhoneCode(findViewById<EditText>(R.id.tv_countycode).text.toString())
        val intent = Intent(requireContext(), CountryActivity::class.java);
        startActivityForResult(intent, CODE_REQUEST)
    }

    /**
     * Checks run in this order: network, country code in the list, number validity (skipped for
     * 225), and length. The backup ending is then read on IO, the loading dialog is held for at
     * least a second, and the result decides between a mismatch dialog and the confirm dialog.
     * Each early return leaves nothing saved except the analytics event.
     */
    private fun onSubmit(view: View?) {
        var phoneNum = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Log_In, AppAnalytics.Click_Next_Number,
            AppAnalytics.Phone_Number, findViewById<TextView>(R.id.tv_county).text.toString() + "+" + findViewById<EditText>(R.id.tv_countycode).text + " " + phoneNum
        )

        if (NetUtils.isNetworkErrThenShowMsg(requireContext()))
            return
        //校验国家
        val countryCode = findViewById<EditText>(R.id.tv_countycode).text.toString()
        // A snapshot is taken because the list is filled from an IO coroutine. If the list has not
        // loaded yet, every code fails this check and the region_invalid toast appears.
        val copyData = arrayListOf<CountryInfo>().apply {
            addAll(countryInfoList)
        }
        var isCountryValid=false
        for (countryInfo in copyData) {
            if (countryInfo.phone_code.equals(countryCode)) {
                isCountryValid=true
                break
            }
        }

        if(!isCountryValid){
            ToastUtil.getInstance().show(UIUtils.getString(R.string.region_invalid))
            return
        }
        // Code 225 skips libphonenumber entirely, and the trimmed text is used as typed.
        if (!countryCode.equals("225")) {
            // Example: code 1 with 650-253-0000 gives +1650-253-0000. The leading plus lets parse
            // work with a null region, and a valid result's nationalNumber is a long, so the
            // separators disappear and 6502530000 is kept.
            val tempPhone = "+" + countryCode + phoneNum
            try {
                val phoneNumber: Phonenumber.PhoneNumber = phoneUtil.parse(tempPhone, null)
                KLog.d(TAG, " last phone number::" + phoneNumber)
                val phoneIsValid = phoneUtil.isValidNumber(phoneNumber)
                if (phoneIsValid) {
                    phoneNum = phoneNumber.nationalNumber.toString()
                } else {
                    ToastUtil.getInstance().show(UIUtils.getString(R.string.phone_number_and_region_no_match))
                    return
                }
            } catch (e: NumberParseException) {
                // A parse failure is only logged. Submission continues with the digits of the typed
                // number.
                KLog.e(TAG, "NumberParseException was thrown: $e")
                phoneNum = phoneNum.filter { it.isDigit() }
            }
        }
        // Saved again so that initCountryInfo restores the same country and code the next time the
        // page is built.
        SaveInstanceUtil.getInstance().saveCountry(findViewById<TextView>(R.id.tv_county).text.toString())
            .savePhoneCode(findViewById<EditText>(R.id.tv_countycode).text.toString())

        // Example after normalization: 6502530000 goes on, 12 or 123 gets the format-incorrect
        // toast, and an empty value or 7 gets the empty-number toast.
        if (phoneNum.length > 3) {
            KLog.d(TAG, "decrypt: wutsFilePath--" +dbPath)
            // Last two characters of the number, for example 00 for 6502530000, compared below
            // with the ending read from the backup.
            val substring = phoneNum.substring(phoneNum.length - 2, phoneNum.length)
            var getphoneend2 : String? = null
            showLoadingDialog()
            // Captured on the main thread before the coroutine, because requireActivity would
            // throw if the fragment were detached by the time IO work runs.
            val hostActivity = requireActivity()
            // The scope is not tied to the fragment's lifecycle, so the main-thread block checks
            // isAdded and view before touching the UI.
            CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                CryptDocChecker.check(
                    hostActivity,
                    dbPath
                )
                dbPath=SaveUtils.getWutsFilePath()
                // The file suffix picks the reader. For any other suffix getphoneend2 stays null,
                // the comparison below is skipped, and the flow goes straight to the confirm
                // dialog.
                if (dbPath.endsWith("crypt12")) {
                    getphoneend2 = MainWhatsapp.getMainWhatsapp().getphoneend2(dbPath)
                    KLog.d(
                        TAG,
                        "PhoneNumCheck crypt12 " + "--onSubmit: getphoneend2--" + getphoneend2 + "--substring--" + substring
                    )
                }else if(dbPath.endsWith("crypt14") || dbPath.endsWith("crypt15")){
                    val  decrypt14 = Decrypt14();
                    getphoneend2 = decrypt14.decrypt14PhoneNum(dbPath);
                    KLog.d(TAG, "PhoneNumCheck crypt14 " + "--onSubmit: getphoneend2--" + getphoneend2 + "--substring--" + substring)
                }
                // Keeps the loading dialog up for at least one second even when the read is quick.
                delay(1000)
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                    if (!isAdded || view == null) {
                        return@withContext
                    }
                    val cryptFile = File(dbPath)
                    KLog.d(TAG, "onSubmit: cryptFile--" + cryptFile.exists()+" "+dbPath)

                    // Without a backup file the page shows a read-failure toast and finishes the
                    // host activity instead of continuing.
                    if (!cryptFile.exists()) {
                        //文件不存在
                        ToastUtil.getInstance().show(UIUtils.getString(R.string.backup_read_fail))
                        requireActivity().finish()
                        return@withContext
                    }

                    // A mismatch needs a non-empty ending that differs. For example, typed ending
                    // 00 against backup ending 42 shows a dialog naming 42, and its OK button
                    // clears and refocuses the number field. An empty ending counts as a pass.
                    if (!TextUtils.isEmpty(getphoneend2) && getphoneend2 != substring) {
                        KLog.d(TAG, "onSubmit: WRONG_PHONE_NUMBER,db phone number null or not equals")
                        showDialog(
                            UIUtils.getString(R.string.phone_dialog, getphoneend2.toString()),
                            "",
                            UIUtils.getString(R.string.ok),
                            null
                        ) {
                            mDialog?.dismiss()
                            findViewById<EditText>(R.id.et_phone).setText("")
                            findViewById<EditText>(R.id.et_phone)?.requestFocus()
                        }
                    } else {
                        phoneNumberConfirm(phoneNum, cryptFile.path)
                    }
                }
            }
        } else {
            if (phoneNum.length > 1) {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.phone_format_incorrect))
            } else {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.phone_empty_tips))
            }
        }
    }

    /**
     * Shows +code and the number for a last check. Edit refocuses the number field. OK goes on to
     * phoneNumberNext unless the number is empty.
     */
    internal fun phoneNumberConfirm(localPhoneNumber: String, cryptFilePath: String) {
        KLog.d(TAG, "onSubmit: PHONE_NUMBER OK,remind to confirm")
        showHtmlDialog(
            UIUtils.getString(
                R.string.phone_dialog2,
                "+" + findViewById<EditText>(R.id.tv_countycode).text + " " + localPhoneNumber
            ),
            UIUtils.getString(R.string.edit),
            UIUtils.getString(R.string.ok),
            {
                findViewById<EditText>(R.id.et_phone)?.requestFocus()
                mDialog?.dismiss()
            },
            {
                mDialog?.dismiss()
                if (TextUtils.isEmpty(localPhoneNumber)) {
                    ToastUtil.getInstance().show(UIUtils.getString(R.string.phone_empty_tips))
                } else {
                    phoneNumberNext(localPhoneNumber)
                }
            })
    }

    /**
     * If the number differs from the saved one, the saved number and gsoninSuccess are cleared
     * first, so a result kept for another number is not reused. Routing: an existing key file for
     * the number goes to ParseKey. Otherwise an empty or short gsoninSuccess (10 characters or
     * fewer) goes to Key with KEY_EXTRA_SAME_PHONE. Anything longer goes to ParseKey.
     */
    private fun phoneNumberNext(localPhoneNumber: String) {
        val hasSame = localPhoneNumber == getPhoneNumber()
        if (!hasSame) {
            setPhoneNumber("")
            preferences.gsoninSuccess = ""
        }
        setPhoneNumber(localPhoneNumber)

        dismissLoadingDialog()
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.User_Phone_Number,
                "+" + findViewById<EditText>(R.id.tv_countycode).text + " " + localPhoneNumber
            )

            // The key file path is derived from the number alone, so the same number finds the
            // same file on later visits.
            val file = File(FileUtils.getPathKeyToIos(localPhoneNumber))
            val success = file.exists()
            if (success) {
                val bundle = Bundle().apply {
                    putBoolean("has_decrypt", true)
                }
                toNextPage(AllStepActivity.StepPage.ParseKey, bundle)
            } else {
                if (TextUtils.isEmpty(preferences.gsoninSuccess) || preferences.gsoninSuccess!!.length <= 10
                ) {
                    val bundle = Bundle().apply {
                        putBoolean(KEY_EXTRA_SAME_PHONE, hasSame)
                    }
                    toNextPage(AllStepActivity.StepPage.Key, bundle)
                } else {
                    val bundle = Bundle().apply {
                        putBoolean("has_decrypt", true)
                    }
                    toNextPage(AllStepActivity.StepPage.ParseKey, bundle)
                }
            }
        }
    }

    /**
     * Writing the code field fires countryCodeTextWatcher whenever that watcher is registered.
     */
    private fun displayCountryInfo(countryInfo: CountryInfo) {
        findViewById<TextView>(R.id.tv_county).setText(countryInfo.english_name)
        findViewById<EditText>(R.id.tv_countycode).setText(countryInfo.phone_code)
        KLog.e(
            "preferencesTest",
            ("initCountryInfo: tv_county--" + countryInfo.english_name + "--tv_countycode--" + countryInfo.phone_code
                    + "--saveCode--" + SaveInstanceUtil.getInstance().phoneCode)
        )
    }

    /**
     * Country source, in priority order: the flag set by a picker result, then a saved country and
     * code when both are non-empty, then the SIM country matched case-insensitively against
     * name_code. There is no break, so the last match wins. If the name is still empty, it falls
     * back to United States with code 1. A saved number longer than 3 characters is then
     * formatted.
     */
    private fun initCountryInfo() {
        findViewById<EditText>(R.id.et_phone).setText(getPhoneNumber())
        if (hasChooseResult) {
            KLog.e(
                ("preferencesTest----preferences.phoneCode has data--" + SaveInstanceUtil.getInstance().country
                        + "--" + SaveInstanceUtil.getInstance().phoneCode)
            )
            findViewById<TextView>(R.id.tv_county).setText(SaveInstanceUtil.getInstance().country)
            findViewById<EditText>(R.id.tv_countycode).setText(SaveInstanceUtil.getInstance().phoneCode)
        } else if (!TextUtils.isEmpty(
                SaveInstanceUtil.getInstance().country
            ) && !TextUtils.isEmpty(SaveInstanceUtil.getInstance().phoneCode)
        ) {
            findViewById<TextView>(R.id.tv_county).setText(SaveInstanceUtil.getInstance().country)
            findViewById<EditText>(R.id.tv_countycode).setText(SaveInstanceUtil.getInstance().phoneCode)
        } else {
            val countryCode = ToolUtil.getCountryByIms()
            KLog.d("locale countryCode $countryCode ")
            if (!TextUtils.isEmpty(countryCode)) {
                val copyData = arrayListOf<CountryInfo>().apply {
                    addAll(countryInfoList)
                }
                KLog.d("countryCode list size = ${copyData.size} ")
                for (countryInfo in copyData) {
                    if (countryCode!!.equals(countryInfo.name_code, ignoreCase = true)) {
                        displayCountryInfo(countryInfo)
                    }
                }
            }
            if (TextUtils.isEmpty(findViewById<TextView>(R.id.tv_county).text.toString())) {
                displayCountryInfo(CountryInfo().apply {
                    english_name="United States (USA)"
                    phone_code="1"
                })
            }
        }
        val savedPhoneNumber = getPhoneNumber()
        if (savedPhoneNumber != null && savedPhoneNumber.length > 3) {
            formatPhoneNumber(savedPhoneNumber)
        }
    }

    /**
     * Loads and sorts the list off the main thread only when the list is empty. Several callers,
     * such as both watchers' paths and formatPhoneNumber, may run this at once. The synchronized
     * check-then-add lets exactly one load fill the list, and the other loads are discarded. Only
     * JsonSyntaxException is caught.
     */
    private fun initCountryList() {
        val hostContext = requireContext()
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                // This unsynchronized check is only a shortcut. The synchronized block below is
                // what guarantees a single fill.
                if (countryInfoList.isNullOrEmpty()) {
                    val data = CountryListLoader.load(hostContext)
                    Collections.sort(data, pinyinComparator)
                    val firstLoad = synchronized(countryInfoList) {
                        if (countryInfoList.isEmpty()) {
                            countryInfoList.addAll(data)
                            true
                        } else {
                            false
                        }
                    }
                    // Only the coroutine that filled the list applies a pending drive-type country
                    // name.
                    if (firstLoad) withContext(Dispatchers.Main) {
                        // The view may be gone by the time the load finishes.
                        if (view == null) return@withContext
                        driveTypeCountryCode?.let {
                            //must load country list successfully
                            findViewById<TextView>(R.id.tv_county).setText(
                                CountryListLoader.getCountryNameByCode(
                                    countryInfoList,
                                    it
                                )
                            )
                            driveTypeCountryCode = null
                        }
                    }
                }
            } catch (e: JsonSyntaxException) {
                KLog.e(TAG, "country list init error：" + e)
            }
        }
    }

    /**
     * Reentrancy guard. formatPhoneNumber's setTextKeepState fires phoneNumberTextWatcher again,
     * and this flag makes that nested call skip formatting.
     */
    private var isChangeFormat = false

    /**
     * Maps the typed code to a country name: an exact match, or a match after stripping plus
     * signs, sets the name. Code 1 is forced to United States. With no match the name shows
     * region_invalid. When exactly one code contains the text, or the text is 1, focus moves to
     * the number field with its text selected. For example, if the list holds 351 and 352, typing
     * 35 counts at least two, so focus stays.
     */
    private val countryCodeTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // onActivityResult sets this flag while it writes the picked code and clears it
            // afterwards; a code change while it is set is let through without a lookup.
            if (hasChooseResult) {
                hasChooseResult = false
                return
            }
            if (s != null && s.toString().length > 0) {
                KLog.d(TAG, "list size:" + countryInfoList.size + "  country code change:" + s)
                // Triggers a load if the list is still empty. The load is asynchronous, so this
                // pass can still see an empty list.
                initCountryList()
                val copyData = arrayListOf<CountryInfo>().apply { addAll(countryInfoList) }
                var hasRegion = false
                var matchCount = 0
                for (countryInfo in copyData) {
                    if (s.toString() == "1") {
                        hasRegion = true
                        findViewById<TextView>(R.id.tv_county).setText("United States(USA)")
                    } else if (countryInfo.phone_code == s.toString()) {
                        hasRegion = true
                        findViewById<TextView>(R.id.tv_county).setText(countryInfo.english_name)
                    } else if (countryInfo.phone_code.trim().replace("+", "")
                            .equals(s.toString().trim().replace("+", ""))
                    ) {
                        hasRegion = true
                        findViewById<TextView>(R.id.tv_county).setText(countryInfo.english_name)
                    }
                    // contains counts substrings, so 1 would match every code with a 1 in it. That
                    // is why 1 is let through separately below.
                    if (countryInfo.phone_code.contains(s.toString())) {
                        matchCount++
                    }
                }
                if (!hasRegion) {
                    findViewById<TextView>(R.id.tv_county).setText(UIUtils.getString(R.string.region_invalid))
                } else if (matchCount == 1 || s.toString() == "1") {
                    findViewById<EditText>(R.id.tv_countycode).let {
                        it.clearFocus()
                        findViewById<EditText>(R.id.et_phone).let {
                            it.requestFocus()
                            it.setSelection(0, findViewById<EditText>(R.id.et_phone).length())
                        }
                    }
                }
            } else {
                // An empty code field shows the choose-a-country prompt.
                findViewById<TextView>(R.id.tv_county).setText(UIUtils.getString(R.string.choose_a_country))
            }
        }
    }

    /**
     * Every edit resets the next button's background and reformats the number once, with
     * isChangeFormat blocking the call that the rewrite itself triggers.
     */
    private val phoneNumberTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, after: Int, count: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, after: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            findViewById<Button?>(R.id.next_btn)?.setBackgroundResource(R.drawable.wutsapper_normal_button)
            if (!isChangeFormat && s != null) {
                isChangeFormat = true
                formatPhoneNumber(s.toString().trim())
                isChangeFormat = false
            }
        }
    }

    /**
     * Uses the name_code of the first list entry with the current code as the region. A valid
     * number, with any code other than 225, is replaced by formatInOriginalFormat output.
     * Otherwise the trimmed raw text is written back. An unknown code returns without touching the
     * field, and parse errors are only logged.
     */
    private fun formatPhoneNumber(phoneNumber: String?) {
        try {
            initCountryList()
            val countryCode = findViewById<EditText>(R.id.tv_countycode).text.toString()

            var countryName = ""
            val copyData = arrayListOf<CountryInfo>().apply { addAll(countryInfoList) }
            for (countryInfo in copyData) {
                if (countryInfo.phone_code.equals(countryCode)) {
                    countryName = countryInfo.name_code
                    break
                }
            }
            if (TextUtils.isEmpty(countryName)) {
                return
            }
            // parse expects an upper-case region code, so name_code is normalized first.
            countryName = countryName.uppercase(Locale.ROOT)
            //格式化手机号码
            val phoneNumberBase: Phonenumber.PhoneNumber =
                phoneUtil.parse(phoneNumber, countryName)
            KLog.d(TAG, "  phone number::" + phoneNumberBase)
            val phoneIsValid = phoneUtil.isValidNumber(phoneNumberBase)

            var phoneNumberExample: String? = null
            if (phoneIsValid&&countryCode!="225") {
                countryName = countryName.uppercase(Locale.ROOT)
                phoneNumberExample = phoneUtil.formatInOriginalFormat(
                    phoneNumberBase,
                    countryName
                )
            } else {
                KLog.d(TAG, "  phone number3::" + phoneNumber)
                findViewById<EditText>(R.id.et_phone).setTextKeepState(phoneNumber)
                return
            }
            KLog.d(TAG, "  phone number2::" + phoneNumberExample)
            if (phoneNumberExample.isNullOrEmpty()) return

            // The cursor jumps to the end only when formatting made the text longer. For example,
            // 10 typed digits formatted to 14 characters gives insert=true; a shorter or equal
            // result keeps the cursor where setTextKeepState left it.
            val insert = !(phoneNumberExample.length <= findViewById<EditText>(R.id.et_phone).text.toString().length)
            findViewById<EditText>(R.id.et_phone).setTextKeepState(phoneNumberExample)
            if (insert) {
                findViewById<EditText>(R.id.et_phone).setSelection(phoneNumberExample.length)
            }
        } catch (e1: NumberParseException) {
            KLog.e(TAG, "NumberParseException was thrown: $e1")
        }
    }

    /**
     * On a successful pick, name and code come from SaveInstanceUtil. The flag is raised only
     * around the code write. An existing number longer than 3 characters is reformatted for the
     * new region.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_REQUEST && resultCode == Activity.RESULT_OK) {
            hasChooseResult = true
            findViewById<TextView>(R.id.tv_county).setText(SaveInstanceUtil.getInstance().country)
            findViewById<EditText>(R.id.tv_countycode).setText(SaveInstanceUtil.getInstance().phoneCode)
            hasChooseResult = false
            val oldPhone = findViewById<EditText>(R.id.et_phone).getText().toString()
            if (oldPhone.length > 3)
                formatPhoneNumber(oldPhone)
            KLog.e(
                "SaveInstanceUtil",
                (("onActivityResult: tv_county--" + SaveInstanceUtil.getInstance().country) + "--tv_countycode--" + SaveInstanceUtil.getInstance().phoneCode)
            )
        }
    }

    /**
     * The stored number has no plus, so one is added to let parse work without a region. A valid
     * number is split into the country code and the national number. If the list has not loaded,
     * the name lookup is left to initCountryList through driveTypeCountryCode. An invalid number
     * or any exception leaves the fields as they were.
     */
    private fun setGoogleDriveInputData() {
        val phone: String? = SaveUtils.getLatestDownloadSuccessBackupPhone()
        if (phone != null) {
            try {
                KLog.d(TAG, "setGoogleDriveInputData: $phone")
                val number: Phonenumber.PhoneNumber = phoneUtil.parse("+$phone", null)
                val phoneIsValid = phoneUtil.isValidNumber(number)
                if (phoneIsValid) {
                    val countryCode = number.countryCode.toString()
                    findViewById<EditText>(R.id.tv_countycode).setText(countryCode)
                    findViewById<EditText>(R.id.et_phone).setText(number.nationalNumber.toString())
                    if (countryInfoList.isNullOrEmpty()) {
                        driveTypeCountryCode = countryCode
                    } else {
                        findViewById<TextView>(R.id.tv_county).setText(
                            CountryListLoader.getCountryNameByCode(
                                countryInfoList,
                                countryCode
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Makes sure a logo file exists in three places: the cache dir, the app home dir and a target
     * dir. The file name depends on the trans type, with 1 selecting the smb variant. Without
     * storage permission, the target copy goes through DocumentFileHelper from the cache-dir copy,
     * so that copy is made first. isSuccess is only logged and holds the result of the last
     * attempt.
     */
    private fun initLogoFileToDir() {
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            val initLogoFileName =
                if (SaveUtils.getTransType() == 1) "smb_about_logo.png" else "about_logo.png"
            val filePath =
                FileUtils.getCacheDir(UIUtils.getContext())?.path + "/" + initLogoFileName
            val cacheFile = File(FileUtils.getAppHomeDir() + "/" + initLogoFileName)
            val waDirFilePath =
                if (hasStoragePermission()) FileUtils.getWutsOldDir() + initLogoFileName else FileUtils.getWutsNewDir() + initLogoFileName
            KLog.d("filePath:$filePath")
            var isSuccess = false
            if (!File(filePath).exists()) {
                isSuccess = FileUtils.copyFiles(
                    UIUtils.getContext(),
                    initLogoFileName,
                    File(filePath)
                )
                KLog.d("copyFiles1 result:$isSuccess exist:${File(filePath).absolutePath} ")
            }
            if (!cacheFile.exists()) {
                isSuccess = FileUtils.copyFiles(
                    UIUtils.getContext(),
                    initLogoFileName,
                    cacheFile
                )
                KLog.d("copyFiles1 result:$isSuccess exist:${cacheFile.absolutePath} ")
            }
            if (hasStoragePermission() && !File(waDirFilePath).exists()) {
                isSuccess = FileUtils.copyFiles(
                    UIUtils.getContext(),
                    initLogoFileName,
                    File(waDirFilePath)
                )
            } else if (!hasStoragePermission() && !File(waDirFilePath).exists()) {
                isSuccess = DocumentFileHelper.copyFileToWAByPath(
                    UIUtils.getContext(),
                    ArrayList(),
                    initLogoFileName,
                    "image/png",
                    filePath,
                    false
                )
            }
            KLog.d("copyFiles1 result:$isSuccess exist:${File(waDirFilePath).absolutePath} ")
        }
    }

    companion object {
        const val KEY_EXTRA_CODE: String = "key_code"
         const val KEY_EXTRA_SAME_PHONE:String="key_same_phone"
        const val CODE_REQUEST: Int = 1001

        /**
         * Puts both flags under the keys that initData reads back.
         */
        @JvmStatic
        fun newInstance(hadParseDb:Boolean,needSendKeyboardEvent:Boolean): PhoneActivity {
            val fragment = PhoneActivity()
            fragment.arguments = Bundle().apply {
                putBoolean(StepWALoginFragment.hadParseDb_Key,hadParseDb)
                putBoolean("keyboardEvent_key",needSendKeyboardEvent)
            }
            return fragment
        }
    }
}
