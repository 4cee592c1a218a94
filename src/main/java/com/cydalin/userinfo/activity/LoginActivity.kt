/*
 * Runs a password login for an email address passed in by the caller, then checks whether the
 * account holds a purchase before closing. initData reads the intent extras and builds both
 * presenters, and initView uses that email either to finish at once or to wire the controls. A
 * login click shows the loading dialog and calls the login presenter. Its success callback tags
 * the analytics profile with the uid and starts the order query, whose answer in setIsPurchase
 * picks the finishing path. The dialog stays up across both requests and is dismissed in
 * setNetError, setIsPurchase or fullAuthDevice.
 */
package com.cydalin.userinfo.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.cydalin.userinfo.R
import com.cydalin.userinfo.beans.OrderBean
import com.cydalin.userinfo.beans.RsqAuthDeviceDetailBean
import com.cydalin.userinfo.beans.UserInfoBean
import com.cydalin.userinfo.mvp.login.ILoginView
import com.cydalin.userinfo.mvp.login.LoginPresenter
import com.cydalin.userinfo.mvp.order.IOrderView
import com.cydalin.userinfo.mvp.order.OrderPresenter
import com.cydalin.userinfo.utils.UserDataUploadUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.utils.NetErrToastUtil
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the view for both the login and the order presenters, so their callbacks all land on
 * this activity.
 */
class LoginActivity : BaseActivity(), ILoginView, IOrderView {
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var orderPresenter: OrderPresenter

    /**
     * Filled only from the intent in initData; null or empty means the screen cannot log in.
     */
    private var userEmail: String? = null
    private var passwordVisible = false
    /**
     * Read only in setIsPurchase, where true skips saving the has-order flag.
     */
    private var loginFromTitle = false

    /**
     * initView reads userEmail, so this must have run before it.
     */
    override fun initData() {
        loginPresenter = LoginPresenter(lifecycle(), this)
        orderPresenter = OrderPresenter(lifecycle(), this)
        userEmail = intent.getStringExtra("user_email_address")
        loginFromTitle = intent.getBooleanExtra("to_login_from_title", false)
    }

    override fun initView() {
        immersionBar.titleBar(findViewById<LinearLayout>(R.id.viewTitle))
        // Email address verification
        if (TextUtils.isEmpty(userEmail)) {
            KLog.e(TAG, "user mail is empty")
            ToastUtil.getInstance().show(UIUtils.getString(mt.cydalin.baselibrary.R.string.wuts_feedback_email_null))
            // No setResult is called here, so the caller gets Android's default RESULT_CANCELED.
            finish()
        } else {
            KLog.d(TAG, "user mail is $userEmail")
            // Listeners are wired only on this branch, so a screen that is finishing never accepts
            // clicks.
            setupListeners()
            findViewById<TextView>(R.id.tvEmail).text = "${UIUtils.getString(com.cydalin.userinfo.R.string.wuts_feedback_email)}: $userEmail"
        }
    }

    /**
     * Setup all listeners in a centralized way
     */
    private fun setupListeners() {
        findViewById<ImageButton>(R.id.imbBack).setOnClickListener(this::backClick)
        findViewById<Button>(R.id.btnLogin).setOnClickListener(this::loginClick)
        findViewById<ImageView>(R.id.ivPswDisplay).setOnClickListener(this::togglePasswordDisplay)
        findViewById<TextView>(R.id.tvForgetPassword).setOnClickListener(this::forgetPasswordClick)

        // Password text change listener
        findViewById<EditText>(R.id.editPassWord).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Enable or disable login button based on password input
                findViewById<Button>(R.id.btnLogin).isEnabled = !TextUtils.isEmpty(s)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun layoutId(): Int {
        return R.layout.user_activity_login
    }

    /**
     * Device list answers are ignored by this screen.
     */
    override fun setUserAuthDeviceList(list: MutableList<RsqAuthDeviceDetailBean>) {

    }

    private fun backClick(view: View?) {
        // RESULT_CANCELED tells the caller the user left without completing login.
        setResult(Activity.RESULT_CANCELED)
        finish()

    }

    private fun forgetPasswordClick(view: View?) {
        KLog.d(TAG, "forget password")
        openWithWeb(this, R.string.forget_password, "https://accounts.example/web/reset?lang=" + ToolUtil.getLang())

    }

    private fun loginClick(view: View?) {
        val password = findViewById<EditText>(R.id.editPassWord).text.toString()
        // The loading dialog opens before the email check and stays up until a presenter callback
        // dismisses it.
        showLoadingDialog()
        // userEmail is a mutable nullable field, and this check is what makes the !! below hold.
        if (TextUtils.isEmpty(userEmail)) {
            ToastUtil.getInstance().show(UIUtils.getString(mt.cydalin.baselibrary.R.string.wuts_feedback_email_null))
            finish()
        } else {
            UserDataUploadUtil.userSignClickUpload()
            KLog.d(TAG, "login start")
            loginPresenter.userLogin(userEmail!!, password)
        }
    }

    private fun togglePasswordDisplay(view: View?) {
        passwordVisible = !passwordVisible
        if (passwordVisible) {
            findViewById<EditText>(R.id.editPassWord).transformationMethod = HideReturnsTransformationMethod.getInstance() // Show password
            // Moves the cursor after the last character once the transformation changes; the hide
            // branch does the same.
            findViewById<EditText>(R.id.editPassWord).setSelection(findViewById<EditText>(R.id.editPassWord).text.toString().length)
            findViewById<ImageView>(R.id.ivPswDisplay).setImageResource(R.mipmap.icon_psw_status)
        } else {
            findViewById<EditText>(R.id.editPassWord).transformationMethod = PasswordTransformationMethod.getInstance() // Hide password
            findViewById<ImageView>(R.id.ivPswDisplay).setImageResource(R.mipmap.icon_psw_status_visibility)
            findViewById<EditText>(R.id.editPassWord).setSelection(findViewById<EditText>(R.id.editPassWord).text.toString().length)
        }
    }

    /**
     * Login success
     */
    override fun setUserLoginSuccess(data: UserInfoBean) {
        KLog.d(TAG, "login success,uid--" + data.uid)
        try {
            // A JSONException only skips the analytics update; the order query below still runs.
            val bindAttrs = JSONObject()
            bindAttrs.put("uid", data.uid)
            SensorsDataAPI.sharedInstance().profileSet(bindAttrs)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Query the user's orders
        orderPresenter.getUserOrderList()
    }

    /**
     * Error in request to server
     */
    override fun setNetError(errorMsg: String?, toast: Boolean) {
        KLog.e(TAG, " request error $errorMsg")
        dismissLoadingDialog()
        // With toast false the error is only logged and the dialog closed, so the user sees no
        // message.
        if (!toast) {
            return
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            NetErrToastUtil.getInstance(this).show(errorMsg)
        } else {
            NetErrToastUtil.getInstance(this).show()
        }
    }

    /**
     * Handles the result of the user's order query
     */
    override fun setIsPurchase(type: Int, oil: OrderBean?, oice: OrderBean?, univi: OrderBean?) {
        // type 0 always counts as purchased; type 2 counts only when isTransBusiness() is 1, and
        // type 1 only when it is 0. For example, type 2 with isTransBusiness() 0 gives false and
        // goes to the no-order path. Any other type gives false.
        val result = ((type == 0 || (type == 2 && SaveUtils.isTransBusiness() == 1)
                || (type == 1 && SaveUtils.isTransBusiness() == 0)))
        KLog.d(TAG, "request order success,had to ios order ??--" + result)
        UserDataUploadUtil.userHadPurchaseUpload(result)
        dismissLoadingDialog()
        // Posted on both branches, because by this point login itself has succeeded.
        RxBus.getInstance().post(LoginEvent(true))
        if (result) {
            // Both branches show the same toast; only a login not opened from the title saves the
            // has-order flag.
            if (!loginFromTitle) {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.user_order_check_success))
                SaveUtils.setIsWsidUserHasOrder(true)
            } else {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.user_order_check_success))
            }
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            hadNoOrderOrNoDeviceLicense()
        }
    }

    /**
     * Called when the account has reached its bound device limit
     */
    override fun fullAuthDevice() {
        dismissLoadingDialog()
        // Offers two actions that both open the user center. The second also stores a redirect
        // flag first.
        showImageDialog(UIUtils.getString(R.string.device_bound_full), R.mipmap.img_more_than_five, "",
                UIUtils.getString(R.string.wuts_bill_now),
                { view -> gotoUserCenter(view) },
                { view -> gotoUserCenterRedirectBuy(view) })
    }

    private fun gotoUserCenter(view: View) {
        // Closes the device-limit dialog before leaving, so it does not outlive the finishing
        // activity.
        mDialog?.dismiss()
        startActivity(Intent(this, UserCenterActivity::class.java))
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun gotoUserCenterRedirectBuy(view: View) {
        mDialog?.dismiss()
        // Writing this boolean before starting UserCenterActivity is the only difference from
        // gotoUserCenter.
        SaveUtils.getInstance(UIUtils.getContext()).putBoolean("redirect_buy_user_center", true)
        startActivity(Intent(this, UserCenterActivity::class.java))
        setResult(Activity.RESULT_OK)
        finish()
    }
    /**
     * Runs in the activity's own coroutine scope, as launch is called without a receiver. After
     * 2000 ms it sets RESULT_OK and stores false for the has-order flag on the main dispatcher. It
     * does not finish the activity, so the screen stays open until the user leaves.
     */
    private fun hadNoOrderOrNoDeviceLicense() {
        launch {
            delay(2000)
            withContext(Dispatchers.Main) {
                setResult(Activity.RESULT_OK)
                SaveUtils.setIsWsidUserHasOrder(false)
            }
        }
    }
}
