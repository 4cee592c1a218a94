package com.ws.socialtransfer.activity.step_childs

import android.view.View
import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.base.BaseFragment

/**
 * Login step "TwoStep" (page 3 of the login step): the page for an account protected by
 * WhatsApp's two-step verification. The host titles it with the phone number.
 */
class TwoStepActivity : BaseFragment() {

    override fun layoutId(): Int = R.layout.to_ios_activity_two_step

    override fun initView() {
    }

    override fun initData() {
    }

    override fun lazyLoad(view: View) {
    }
}
