package com.ws.socialtransfer.activity

import com.ws.socialtransfer.R

import mt.cydalin.baselibrary.utils.UIUtils

class GuideImgActivity : AppBaseActivity() {

    override fun layoutId(): Int {
        return R.layout.to_ios_activity_guide_img
    }

    override fun getMenuResId(): Int {
        return 0
    }

    /**
     * Only the toolbar title is set here, and initData has nothing to load.
     */
    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.graphic_tutorials))
    }

    override fun initData() {

    }
}
