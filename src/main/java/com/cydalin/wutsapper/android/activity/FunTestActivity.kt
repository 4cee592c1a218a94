/*
 * A test screen in which each of five buttons opens one dialog or one toast. A new dialog instance
 * is built on every tap, so nothing is shared between taps. The screen holds no state of its own,
 * and its data and view setup do nothing. The encrypt-type chooser is the only dialog built with
 * extra arguments: a title, an image, two option labels and two callbacks.
 */
package com.cydalin.wutsapper.android.activity

import android.view.LayoutInflater
import com.connection.R
import com.cydalin.wutsapper.android.view.NewFunctionDialog
import com.ws.wutsandroid.widget.Android12InstallAppDialog
import databinding.ActivityFunTestBinding
import dialog.ChooseDialog
import mt.cydalin.baselibrary.basevb.BasevbActivity
import mt.cydalin.baselibrary.dialog.CaptchaDialog
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * 功能测试，弹窗测试
 */
class FunTestActivity : BasevbActivity<ActivityFunTestBinding>() {

    companion object {}

    override fun inflateBinding(inflater: LayoutInflater): ActivityFunTestBinding {
        return ActivityFunTestBinding.inflate(inflater)
    }

    override fun initListener() {
        binding?.btnNewFunction?.setOnClickListener {
            showNewFunctionDialog()
        }
        binding?.btnCaptcha?.setOnClickListener {
            showCaptchaDialog()
        }
        binding?.btnInstallApp?.setOnClickListener {
            showInstallAppDialog()
        }
        binding?.btnEncryptType?.setOnClickListener {
            showEncryptTypeDialog()
        }
        binding?.btnDeprecated?.setOnClickListener {
            showDeprecatedToast()
        }
    }

    override fun initData() = Unit

    override fun initView() = Unit

    private fun showInstallAppDialog() {
        Android12InstallAppDialog(this).show()
    }

    private fun showCaptchaDialog() {
        CaptchaDialog(this).show()
    }

    /**
     * 加密格式选择弹窗
     */
    private fun showEncryptTypeDialog() {
        // Kept in a local variable so that both callbacks can dismiss this same instance.
        val dialog = ChooseDialog(this)
        val tvTitle = UIUtils.getString(R.string.choose_crypt15_encode_type)
        val tvFirst = UIUtils.getString(R.string.crypt15_encode_type_64_key)
        val tvSecond = UIUtils.getString(R.string.login_password_hit)

        // build returns the dialog to show. Both option callbacks only dismiss it, so picking
        // either option closes the dialog without recording a choice.
        val result = dialog.build(tvTitle, R.mipmap.wuts_img_encrypted_type_choose,tvFirst, tvSecond, {
            dialog.dismiss()
        }, {
            dialog.dismiss()
        })
        result.show()
    }

    private fun showDeprecatedToast() {
        // The toast says that this dialog is no longer used.
        ToastUtil.getInstance().show("这个弹窗已经不用了")
    }

    /**
     * 新增功能弹窗
     */
    private fun showNewFunctionDialog() {
        NewFunctionDialog(this).show()
    }
}
