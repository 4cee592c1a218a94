/*
 * Collects the user's email as the first login step and passes it to LoginActivity. The last
 * accepted address is stored in SaveUtils under the user_email_address key and read back on start,
 * so the field comes prefilled. The next button is enabled only while the text passes
 * ToolUtil.checkEmail, and a click starts LoginActivity for result. A RESULT_OK answer from that
 * screen closes this one too. Errors reported through ILoginView always dismiss the loading dialog
 * but show a toast only when isNetErr is true.
 */
package com.cydalin.userinfo.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import com.cydalin.userinfo.R
import com.cydalin.userinfo.beans.UserInfoBean
import com.cydalin.userinfo.mvp.login.ILoginView
import com.cydalin.userinfo.mvp.login.LoginPresenter
import kotlinx.android.synthetic.main.user_activity_login_enter_mail.*
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.NetErrToastUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 登录时只输入邮箱
 */
class LoginEnterMailActivity : BaseActivity(), ILoginView {

    lateinit var presenter: LoginPresenter

    override fun initData() {
        presenter = LoginPresenter(lifecycle(), this)
        // With no saved address, the empty-string default leaves the field blank.
        editEmail.setText(SaveUtils.getInstance(this).getString("user_email_address", ""))
        KLog.d(TAG, " LoginEnterMail incoming")
    }

    override fun initView() {

        immersionBar.titleBar(viewTitle)
        btnToNext.setOnClickListener {
            val email = editEmail.text.toString()
            KLog.d(TAG, " LoginEnterMail user mail=$email")
            // The address is checked again on click, though the text watcher already keeps the
            // button disabled for invalid text.
            if (ToolUtil.checkEmail(email)) {
                SaveUtils.getInstance(this).putString("user_email_address", email)
                val intent = Intent(context, LoginActivity::class.java)
                intent.putExtra("user_email_address", email)
                // Passes the caller's to_login_from_title flag on unchanged, or false when the
                // caller did not set it.
                intent.putExtra("to_login_from_title", getIntent().getBooleanExtra("to_login_from_title", false))
                // onActivityResult matches request code 100, so a successful login also finishes
                // this screen.
                startActivityForResult(intent, 100)
            } else {
                ToastUtil.getInstance().show(UIUtils.getString(mt.cydalin.baselibrary.R.string.enter_email))
            }
        }

        tvForgetPassword.setOnClickListener {
            openWithWeb(this, R.string.forget_password, "https://accounts.vendor.example/web/reset?lang=${ToolUtil.getLang()}")
        }

        imbBack.setOnClickListener {
            finish()
        }

        editEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // A null or empty Editable, or text that fails checkEmail, disables the button.
                btnToNext.isEnabled = s?.let { !TextUtils.isEmpty(it) && ToolUtil.checkEmail(s.toString()) } ?: false
            }

        })

    }

    override fun layoutId(): Int {
        return R.layout.user_activity_login_enter_mail
    }

    override fun setUserLoginSuccess(data: UserInfoBean) {
    }

    override fun setNetError(msg: String?, isNetErr: Boolean) {
        dismissLoadingDialog()
        // Errors that are not network errors end here with no toast, after the dialog is
        // dismissed.
        if (!isNetErr) {
            return
        }
        // Falls back to NetErrToastUtil's default message when msg is null or empty.
        if (!TextUtils.isEmpty(msg)) {
            NetErrToastUtil.getInstance(this).show(msg)
        } else {
            NetErrToastUtil.getInstance(this).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }
}
