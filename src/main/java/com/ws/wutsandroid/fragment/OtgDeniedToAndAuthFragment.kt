/*
 * Fragment for the OTG authorization-denied step; it only supplies its layout and leaves every
 * hook empty.
 */
package com.ws.wutsandroid.fragment

import android.view.View
import com.ws.wutsandroid.R

class OtgDeniedToAndAuthFragment : BaseToAndConnectFragment() {
    override fun layoutId(): Int = R.layout.fragment_to_and_otg_denied_auth
    override fun initData() {

    }

    override fun initView() {
    }

    override fun lazyLoad(view: View) {
    }
}
