/*
 * Fragment that shows the OTG authorization layout and fills its two hint text views from string
 * resources, leaving lazyLoad and initData empty.
 */
package com.ws.socialtransfer.fragment

import android.text.Html
import android.view.View

import com.ws.socialtransfer.R

import kotlinx.android.synthetic.main.to_ios_fragment_otg_auth.*

import mt.cydalin.baselibrary.utils.UIUtils

class OtgAuthFragment : BaseConnectFragment() {

    override fun lazyLoad(view: View) {
    }

    override fun initData() {

    }

    override fun initView() {
        // Html.fromHtml parses markup inside the resource strings, so tags render as styled text
        // rather than as raw characters.
        tvConnectContent1.text = Html.fromHtml(UIUtils.getString(R.string.conncet_ios_hint_content_1))
        tvConnectContent2.text = Html.fromHtml(UIUtils.getString(R.string.conncet_ios_hint_content_2))
    }

    override fun layoutId() = R.layout.to_ios_fragment_otg_auth

}
