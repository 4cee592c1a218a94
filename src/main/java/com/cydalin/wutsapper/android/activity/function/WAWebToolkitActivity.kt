/*
 * Opens the web toolkit screen. It reuses the del_recover layout for its contentLayout container,
 * sets the wuts_tab2 title through initToolBar and places WAWebToolkitFragment there.
 */
package com.cydalin.wutsapper.android.activity.function

import com.connection.R

import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.UIUtils

class WAWebToolkitActivity : BaseActivity() {

    override fun initData() {
    }

    override fun layoutId(): Int = R.layout.wutsapper_activity_del_recover

    override fun initView() {
        val title = getString(R.string.wuts_tab2)
        initToolBar(this, title)

        supportFragmentManager.beginTransaction()
            .replace(R.id.contentLayout, WAWebToolkitFragment.newInstance(), UIUtils.getString(R.string.wuts_tab2))
            .commit()
    }
}
