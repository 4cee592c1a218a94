/*
 * Collects a country calling code and phone number, keeps the country label in step with the typed
 * code, formats the number with libphonenumber, and on submit checks it and asks the user to
 * confirm before opening the next screen. initData builds PhoneNumberUtil, loads and sorts the
 * country list, then initCountryInfo fills the fields from saved values or the device locale and
 * may jump straight to ParseKeyToAndActivity. phoneUtil is lateinit and set only in initData, so
 * every formatting path needs initData to have run first. The country picker round trip passes
 * values through SaveInstanceUtil, and hasChooseResult makes the code watcher skip the one text
 * change that onActivityResult causes.
 */
package com.ws.wutsandroid.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.cydalin.getkey.gsonin
import com.ws.transfercommon.bean.CountryInfo
import com.ws.wutsandroid.R
import com.ws.wutsandroid.widget.PageType

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber

import java.io.File
import java.util.Collections
import java.util.Locale

import kotlinx.android.synthetic.main.activity_to_and_phone.*

import me.jessyan.autosize.utils.ScreenUtils

import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.LoginAndTransferUtils
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SoftInputUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import mt.cydalin.baselibrary.widget.FAQPopupWindows
import mt.cydalin.baselibrary.widget.VerticalImageSpan

import com.ws.transfercommon.util.CountryComparator
import com.ws.transfercommon.util.CountryListLoader
import tracking.AnalyticsTracker

class PhoneToAndActivity : AppToAndBaseActivity() {
    /**
     * Together with the per-number key file, this path and the next decide in checkPhone whether
     * the confirmed number goes to ParseKeyToAndActivity or KeyToAndActivity.
     */
    private val hashrandPath: String = FileUtils.getPathHashrandToAndroid()
    private val hashtagkeyPath: String = FileUtils.getPathHashtagkeyToAndroid()
    /**
     * Set around formatPhoneNumber in the number watcher, because setTextKeepState inside the
     * formatting fires that watcher again; without the guard it would format over and over.
     */
    private var isChangeFormat: Boolean = false // 是否格式化文本了.

    companion object {
        /**
         * onActivityResult reacts to this code without looking at resultCode, so a picker that
         * returns in any way reloads the values held by SaveInstanceUtil.
         */
        const val CODE_REQUEST = 1001
        /**
         * Carries true when the confirmed number equals the number stored before this
         * confirmation.
         */
        const val KEY_EXTRA_SAME_PHONE = "key_same_phone"
    }

    private var pinyinComparator: CountryComparator? = null
    private lateinit var phoneUtil: PhoneNumberUtil
    private var popup: FAQPopupWindows? = null
    /**
     * Starts empty; initList replaces it with the loaded, sorted list on first use.
     */
    private var countryList: List<CountryInfo> = mutableListOf() //返回的列表信息.

    override fun showSignAction(): Boolean {
        return false
    }

    override fun layoutId(): Int {
        return R.layout.activity_to_and_phone
    }

    override fun initData() {
        viewStep.changePage(PageType.Login)

        if(null != phoneRootView){
            //根视图高度与可见区域底部之差大于导航栏高度时,视为软键盘已弹出
            phoneRootView.viewTreeObserver.addOnGlobalLayoutListener {
                val rect = Rect()
                phoneRootView.getWindowVisibleDisplayFrame(rect)
                // SoftInputUtil.flag must also be set before the layout is compacted; the scroll
                // amount is half the screen height minus 80dp, so on a 2000 px screen where 80dp
                // is 240 px the buttons scroll by 760 px.
                if (phoneRootView.rootView.height - rect.bottom > ScreenUtils.getHeightOfNavigationBar(context)
                        && SoftInputUtil.flag) {
                    viewStep.visibility = View.GONE
                    tv_phone_tip.visibility = View.GONE
                    val measuredHeight = ScreenUtils.getScreenSize(context)[1]
                    btnView.scrollTo(0, measuredHeight / 2 - UIUtils.dip2Px(80))
                } else {
                    //当软键盘收起时,恢复状态
                    viewStep.visibility = View.VISIBLE
                    tv_phone_tip.visibility = View.VISIBLE
                    btnView.scrollTo(0, 0)
                }
            }
        }

        // Must exist before initList, which sorts with it and loads the list only once.
        pinyinComparator = CountryComparator()
        phoneUtil = PhoneNumberUtil.createInstance(this)
    
        // The list has to be loaded before initCountryInfo, whose locale fallback searches it.
        initList()
        initCountryInfo()

        LoginAndTransferUtils.initLogoFileToDir(this.hasStoragePermission())
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.phone_num))
        tv_phone_tip.text = UIUtils.getString(R.string.phone_tip)
        AnalyticsTracker.onPhonePageShown()
        tv_countycode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // onActivityResult sets this flag just before writing the code, so that one change
                // is consumed here without a lookup and the label set from the saved country
                // stays.
                if (hasChooseResult) {
                    hasChooseResult = false
                } else {
                    if(editable != null && editable.toString().isNotEmpty()) {
                        initList()
                        var hasFind = false
                        var find_num = 0
                        // The loop goes over the whole list even after a match because find_num
                        // needs every code; for typed text "1" each pass sets the label to the
                        // United States text.
                        for (country in countryList) {
                            // Matching happens whether or not the soft keyboard is showing.
                            if (editable.toString() == "1") {//美国特殊处理
                                tv_county.text = "United States(USA)"
                                hasFind = true
                            } else if (country.phone_code == editable.toString()) {//区号完全匹配
                                tv_county.text = country.english_name
                                hasFind = true
                            }

                            // Counts every code starting with the typed text; while the keyboard is
                            // showing, focus moves to the number field only when exactly one code
                            // fits (or for "1"), so typing
                            // a prefix of a longer code leaves the cursor here.
                            if (country.phone_code.startsWith(editable.toString())) {//统计以输入内容开头的区号数量
                                find_num++
                            }
                        }
                        if (!hasFind) {
                            tv_county.text = UIUtils.getString(R.string.region_invalid)
                        } else {
                            if (UIUtils.isKeybordShow(this@PhoneToAndActivity) && (find_num == 1 || editable.toString() == "1")) {//如果软键盘已打开
                                tv_countycode.clearFocus()
                                et_phone.requestFocus()
                                et_phone.setSelection(0, et_phone.text.toString().length)
                            }
                        }
                    }else {
                        tv_county.text = UIUtils.getString(R.string.choose_a_country)
                    }
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }
        })

        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any non-empty text, spaces included, enables the next button; real checks happen
                // in onSubmit.
                findViewById<Button>(R.id.next_btn).isEnabled = TextUtils.isEmpty(s).not()
                if (!isChangeFormat && s != null) {
                    isChangeFormat = true
                    // The trimmed text is parsed with the current country code, so changing the
                    // code first changes how later typing is formatted.
                    formatPhoneNumber(s.toString().trim())
                    isChangeFormat = false
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // Both fields style the same ll_phone container, so the row looks focused while either
        // field has focus.
        et_phone.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (ll_phone == null) {
                return@OnFocusChangeListener
            }
            if (hasFocus) {
                inputHasFocusedStatus(ll_phone)
            } else {
               inputNoFocusedStatus(ll_phone)
            }
        }

        tv_countycode.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (ll_phone == null) {
                return@OnFocusChangeListener
            }
            if (hasFocus) {
                inputHasFocusedStatus(ll_phone)
            } else {
                inputNoFocusedStatus(ll_phone)
            }
        }
        tv_phone_tip1.highlightColor = Color.WHITE
        // The span can be null; then the click falls back to showing the popup at the clicked
        // view.
        val imageSpan: VerticalImageSpan? = UIUtils.getFAQImageDrawableSpan()
        tv_phone_tip1.text = UIUtils.getFaqTxtSpan(R.string.phone_tip1, imageSpan, View.OnClickListener { v ->
            sendEvent("Click_FAQ_Enter_Phone", "")
            // Created once and reused on later clicks; onPause dismisses it.
            if (popup == null) {
                popup = FAQPopupWindows(context, UIUtils.getString(R.string.phone_faq_title), UIUtils.getString(R.string.phone_faq_detail))
            }
    
            // A non-negative showX is used to place the popup next to the icon, offset 7dp to the
            // right and using the text view's screen y and the span's topX.
            if (imageSpan != null && imageSpan.showX >= 0) {
                val intArray = IntArray(2)
                findViewById<TextView>(R.id.tv_phone_tip1).getLocationOnScreen(intArray)
                if (popup != null) {
                    val contentView = findViewById<TextView>(R.id.tv_phone_tip1)
                    popup!!.showPopupWindowByXY(contentView, imageSpan.showX + UIUtils.dip2Px(7), UIUtils.dip2Px(42),
                                                intArray.get(1), imageSpan.topX)
                }
            } else {
                if (popup != null) {
                    popup!!.showPopupWindow(v)
                }
            }
        })
        // Without LinkMovementMethod the clickable FAQ span would not get taps.
        tv_phone_tip1.movementMethod = LinkMovementMethod.getInstance()
    }
    
    private var hasChooseResult: Boolean = false
    @SuppressLint("SetTextI18n")
    private fun initCountryInfo() {
        // Setting the number fires its watcher, but the code field may still be empty here, and
        // formatPhoneNumber then returns early because no country matches.
        et_phone.setText(getPhoneNumber())
        if (hasChooseResult) {
            KLog.e("preferencesTest----preferences.phoneCode has data--${SaveInstanceUtil.getInstance().country}--${SaveInstanceUtil.getInstance().phoneCode}")
            tv_county.setText(SaveInstanceUtil.getInstance().country)
            tv_countycode.setText(SaveInstanceUtil.getInstance().phoneCode)
        } else {
            // Saved country and code are reused only when a phone number is also stored.
            if (!TextUtils.isEmpty(getPhoneNumber()) && !TextUtils.isEmpty(SaveInstanceUtil.getInstance().phoneCode)) {
                tv_county.setText(SaveInstanceUtil.getInstance().country)
                tv_countycode.setText(SaveInstanceUtil.getInstance().phoneCode)
            } else {
                //获取默认国家信息
                val countryInfoss = arrayListOf<CountryInfo>()
                countryInfoss.addAll(countryList)
                // A locale of "FR" becomes "fr" and is compared with name_code ignoring case; the
                // loop does not break, so the last match wins.
                var localCountry = Locale.getDefault().country
                localCountry = localCountry.lowercase(Locale.US)
                for (i in countryInfoss) {
                    val name_code = i.name_code
                    if (localCountry.equals(name_code, true)) {
                        tv_county.setText(i.english_name)
                        // Writing the code fires its watcher with hasChooseResult false, which
                        // sets the label again from the list's exact match.
                        tv_countycode.setText(i.phone_code)
                        KLog.e("preferencesTest", "initCountryInfo: tv_county--${i.english_name}--tv_countycode--${i.phone_code}--saveCode--${SaveInstanceUtil.getInstance().getPhoneCode()}")
                    }
                }
    
                //如果没有默认信息,赋值为美国
                if (TextUtils.isEmpty(tv_county.getText().toString())) {
                    // For this fallback the watcher sees "1" and replaces the label with "United
                    // States(USA)".
                    tv_county.setText("United States (USA)")
                    tv_countycode.setText("1")
                }
            }
        }

        val phoneNumber = getPhoneNumber()
        if (phoneNumber != null) {
            // Numbers of three characters or fewer are left as stored.
            if (phoneNumber!!.length > 3) {
                //格式化号码
                formatPhoneNumber(phoneNumber!!)
            }
            // Saved download info is used only when longer than 10 characters and its phone equals
            // the stored number; then this screen is replaced by the parse screen with has_decrypt
            // false.
            if (TextUtils.isEmpty(preferences.gsoninSuccessToAnd).not() && preferences.gsoninSuccessToAnd!!.length > 10) {
                val intent = Intent(context, ParseKeyToAndActivity::class.java)
                //本地保存的信息需要和手机号对上号.
                val gsonin = JSONUtils.parseObject(preferences.gsoninSuccessToAnd, gsonin::class.java)
                if (gsonin != null && phoneNumber == gsonin.phone) {
                    KLog.d("has local key download info")
                    intent.putExtra("gson_str", gsonin)
                    intent.putExtra("has_decrypt", false)
                    startActivity(intent) //如果本地有下载信息,先跳转到解析页面
                    finish()
                }
            }
        }
    }
    
    private fun initList() {
        // Loads once; if the loader returns an empty list it is tried again on every call.
        if (countryList.isEmpty()) {
            countryList = CountryListLoader.load(applicationContext)
            Collections.sort(countryList, pinyinComparator)
        }
    }
    
    /**
     * 格式化用户输入的手机号码
     */
    private fun formatPhoneNumber(phone: String) {
        try {
            initList()
            // The first country whose phone_code equals the field text supplies the region, for
            // example "us" becomes "US" as the default region for parsing.
            val country_code = tv_countycode.text.toString()
            var name = ""
            val list: java.util.ArrayList<CountryInfo> = java.util.ArrayList<CountryInfo>()
            list.addAll(countryList)
            for (info in list) {
                if (info.phone_code.equals(country_code)) {
                    name = info.name_code
                    break
                }
            }
            if (TextUtils.isEmpty(name)) return
            val key = name.uppercase(Locale.US)
            val phoneNumber: PhoneNumber = phoneUtil.parse(phone, key)
            KLog.d(TAG, "  phone number::$phoneNumber")
            // Numbers under code 225, and numbers libphonenumber rejects, are not reformatted but
            // written back trimmed.
            if (phoneUtil.isValidNumber(phoneNumber) && "225"!=country_code) {
                val check_phone = phoneUtil.formatInOriginalFormat(phoneNumber, key)
                KLog.d(TAG, "  phone number2::$check_phone")
                if (TextUtils.isEmpty(check_phone)) return
                var isDel = false
                // When the formatted text is no longer than the field text, as while deleting,
                // setTextKeepState keeps the cursor; when it grows, the cursor moves to the end.
                if (check_phone.length <= et_phone.text.toString().length) {
                    isDel = true
                }
                et_phone.setTextKeepState(check_phone)
                if (!isDel) {//格式化后变长时把光标移到末尾
                    et_phone.setSelection(check_phone.length)
                }
            } else {
                KLog.d(TAG, "  phone number3::$phone")
                et_phone.setTextKeepState(phone)
            }
        } catch (e: NumberParseException) {
            KLog.e(TAG, "NumberParseException was thrown: $e")
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_REQUEST) {
            // Set before writing the code so that the watcher skips the change this causes.
            hasChooseResult = true
            tv_county.setText(SaveInstanceUtil.getInstance().country)
            tv_countycode.setText(SaveInstanceUtil.getInstance().phoneCode)
            val phone: String = et_phone.text.toString()
            if (phone.length > 3) {
                //格式化号码
                formatPhoneNumber(phone)
            }
            KLog.e("SaveInstanceUtil", "onActivityResult: tv_county--" + SaveInstanceUtil.getInstance().country
                    + "--tv_countycode--" + SaveInstanceUtil.getInstance().phoneCode)
        }
    }

    fun onCountrySelect(view: View) {
        // Stores the current values first, so onActivityResult restores them if the picker leaves
        // SaveInstanceUtil unchanged.
        SaveInstanceUtil.getInstance().saveCountry(tv_county.text.toString())
                .savePhoneCode(tv_countycode.text.toString())
        val intent: Intent = Intent(applicationContext, CountryToAndActivity::class.java)
        startActivityForResult(intent,CODE_REQUEST)
    }

    override fun onPause() {
        // Dismissed so the FAQ popup does not stay shown while the screen is paused.
        if (popup != null) popup!!.dismiss()
        super.onPause()
    }

    fun onSubmit(view: View) {
        AnalyticsTracker.onPhoneSubmit()
        if (NetUtils.isNetworkErrThenShowMsg(this)) {
            return
        }
        var check_phone: String
        val code = tv_countycode.text.toString()
        val list: java.util.ArrayList<CountryInfo> = java.util.ArrayList<CountryInfo>()
        list.addAll(countryList)
        var hasFind = false
        // The typed code must equal a listed phone_code exactly; a prefix is rejected.
        for (info in list) {
            if (info.phone_code.equals(code)) {
                hasFind = true
                break
            }
        }
        if (!hasFind) {
            ToastUtil.getInstance().show(UIUtils.getString(R.string.region_invalid))
            return
        }
        check_phone = et_phone.text.toString().trim()
        // For other codes the number is parsed as "+" plus code plus text with no default region,
        // and its national number drops the spaces added by formatting and any trunk prefix; on a
        // parse error the trimmed text is kept and the flow goes on.
        if ("225" != code) {
            val oldPhone = "+" + code + check_phone
            val phoneNumber: PhoneNumber
            try {
                phoneNumber = phoneUtil.parse(oldPhone, null)
                KLog.d(TAG, " last phone number::$phoneNumber")
                //判断是否是有效手机号
                val isValid = phoneUtil.isValidNumber(phoneNumber)
                if (!isValid) {
                    ToastUtil.getInstance().show(UIUtils.getString(R.string.phone_number_and_region_no_match))
                    return
                }
                check_phone = phoneNumber.nationalNumber.toString()
            } catch (e: NumberParseException) {
                KLog.e(TAG, "NumberParseException was thrown: $e")
            }
        }
        // Length picks the outcome: "5551234" goes to the confirm dialog, "12" shows the format
        // error, and "1" or empty shows the empty-number tip.
        if (check_phone.length > 3) {
            checkPhone(check_phone)
        } else {
            if (check_phone.length > 1) {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.phone_format_incorrect))
            } else {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.phone_empty_tips))
            }
        }
    }

    /*
     * 确认号码的对话框
     */
    @SuppressLint("SetTextI18n")
    private fun checkPhone(check_phone: String) {
        // The dialog shows the field text as formatted, while check_phone carries the digits used
        // for files and storage.
        showHtmlDialog(UIUtils.getString(R.string.phone_num_check, "+" + tv_countycode.text
                + " " + et_phone.text)!!,
                UIUtils.getString(R.string.reedit), UIUtils.getString(R.string.ok),
                        object : View.OnClickListener {

                    override fun onClick(v: View) {
                        et_phone.setText("")
                        et_phone.requestFocus()
                        // Clearing the saved download info stops initCountryInfo from jumping to
                        // the parse screen on a later launch.
                        preferences.gsoninSuccessToAnd = ""
                        if (mDialog != null) mDialog!!.dismiss()
                    }
                },
                        object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (TextUtils.isEmpty(check_phone)) {
                            ToastUtil.getInstance().show(UIUtils.getString(R.string.phone_empty_tips))
                            return
                        }
                        AnalyticsTracker.onPhoneConfirm()
                        //只判断密钥文件是否存在
                        val keyFile = File(FileUtils.getPathKeyToAndroid(check_phone))
                        val hashrandFile = File(hashrandPath)
                        val hashtagkeyFile = File(hashtagkeyPath)
                        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.User_Phone_Number,
                                "+${findViewById<EditText>(R.id.tv_countycode).text} $check_phone")
                        // All three files must exist for the parse screen; if any is missing the
                        // key screen opens instead.
                        val intent = if (keyFile.exists() && hashrandFile.exists() && hashtagkeyFile.exists()) {
                            Intent(context, ParseKeyToAndActivity::class.java)
                        } else {
                            Intent(context, KeyToAndActivity::class.java)
                        }
                        // Compared before setPhoneNumber overwrites the stored number, so the
                        // extra tells whether the user kept the same number.
                        intent.putExtra(KEY_EXTRA_SAME_PHONE, check_phone == getPhoneNumber())
                        setPhoneNumber(check_phone)
                        // Saved so initCountryInfo restores this country and code on the next
                        // launch, since a phone number is now stored.
                        SaveInstanceUtil.getInstance().saveCountry(tv_county.text.toString())
                                .savePhoneCode(tv_countycode.text.toString())
                        startActivity(intent)
                        if (mDialog != null) mDialog!!.dismiss()
                    }
                })
    }

}
