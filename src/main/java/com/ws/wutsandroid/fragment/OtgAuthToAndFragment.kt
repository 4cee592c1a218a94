/*
 * Fragment for the OTG authorization step. Its only work is in initView, which fills two text
 * views with hint strings run through Html.fromHtml so the markup in those resources shows as
 * styled text.
 */
package com.ws.wutsandroid.fragment

import android.text.Html
import android.view.View
import android.widget.TextView
import com.ws.wutsandroid.R
import mt.cydalin.baselibrary.utils.UIUtils

/**
 *  Auth to anroid
 */
class OtgAuthToAndFragment : BaseToAndConnectFragment() {

    override fun layoutId(): Int = R.layout.fragment_to_and_otg_auth
    override fun initData() {
    }

    override fun initView() {
        requireView().findViewById<TextView>(R.id.tvConnectContent1).text =
            Html.fromHtml(UIUtils.getString(R.string.conncet_ios_hint_content_1))

        requireView().findViewById<TextView>(R.id.tvConnectContent2).text =
            Html.fromHtml(UIUtils.getString(R.string.conncet_ios_hint_content_2))

    }

    override fun lazyLoad(view: View) {
    }

}
