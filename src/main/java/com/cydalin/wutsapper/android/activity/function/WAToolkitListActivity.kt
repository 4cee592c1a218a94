/*
 * Hosts WAToolkitListFragment in contentLayout, tagged with the whatsapp_toolkit string. initView
 * stays empty because the fragment sets up its own toolbar.
 */
package com.cydalin.wutsapper.android.activity.function

import com.connection.R
import com.ws.socialtransfer.activity.AppBaseActivity

import mt.cydalin.baselibrary.utils.UIUtils

class WAToolkitListActivity : AppBaseActivity() {
    override fun layoutId(): Int = R.layout.wutsapper_activity_toolkit_list

    override fun initData() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.contentLayout, WAToolkitListFragment.newInstance(), UIUtils.getString(R.string.whatsapp_toolkit))
            .commit()
    }

    override fun initView() {
    }
}
