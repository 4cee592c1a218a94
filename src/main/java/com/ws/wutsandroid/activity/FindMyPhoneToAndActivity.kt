/*
 * Hosts TransferIosUpFragment under the find_phone toolbar title and hides the base menu and sign
 * action. It is registered as the fragment's listener, and any callback closes the screen,
 * whatever page or payload it carries.
 */
package com.ws.wutsandroid.activity

import com.ws.wutsandroid.R
import com.ws.wutsandroid.fragment.TransferIosUpFragment

import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.UIUtils

class FindMyPhoneToAndActivity : AppToAndBaseActivity(), IBaseFragment.FragmentListener<TransferToAndActivity.TransferPage> {

    override fun initData() {
    }

    override fun layoutId(): Int {
        return R.layout.activity_to_and_connect
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.find_phone))
        val fragment = TransferIosUpFragment()
        // replace swaps out any fragment already in fragment_container, and the title string also
        // serves as the fragment's tag.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, UIUtils.getString(R.string.find_phone)).commit()
    }

    override fun showBaseMenu(): Boolean {
        return false
    }

    override fun showSignAction(): Boolean {
        return false
    }

    override fun onFragmentCallback(page: TransferToAndActivity.TransferPage, e: Any) {
        finish()
    }
}
