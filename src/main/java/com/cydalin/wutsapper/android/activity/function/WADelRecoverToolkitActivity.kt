/*
 * Opens the deleted-message recovery screen. It logs a Click_WhatsDeleted analytics event, hides
 * the layout's toolbar and places ChatMainFragment in contentLayout, tagged with the wuts_tab3
 * string.
 */
package com.cydalin.wutsapper.android.activity.function

import android.view.View

import com.connection.R
import com.cydalin.whatsdeleted.ui.ChatMainFragment

import kotlinx.android.synthetic.main.wutsapper_activity_del_recover.*

import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.UIUtils

class WADelRecoverToolkitActivity : BaseActivity() {

    override fun initData() {
    }

    override fun layoutId(): Int = R.layout.wutsapper_activity_del_recover

    override fun initView() {
        // The event is sent from initView, so it fires each time this activity builds its view.
        DataAnalyticsUtil.sendEvent("Click_WhatsDeleted")

        toolbar.visibility = View.GONE;

        supportFragmentManager.beginTransaction()
            .replace(
                R.id.contentLayout,
                ChatMainFragment.newInstance(),
                UIUtils.getString(R.string.wuts_tab3)
            )
            .commit()

    }
}
