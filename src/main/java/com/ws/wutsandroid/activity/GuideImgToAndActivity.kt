/*
 * Shows a guide of four tips, each built from an HTML string resource shown in its own text view.
 * The third tip is formatted with the saved international phone code and the phone number.
 */
package com.ws.wutsandroid.activity

import android.text.Html

import com.ws.wutsandroid.R

import kotlinx.android.synthetic.main.activity_to_and_guide_img.*

import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.UIUtils

class GuideImgToAndActivity :AppToAndBaseActivity(){
    override fun layoutId(): Int {
        return R.layout.activity_to_and_guide_img
    }

    override fun initData() {
    }

    override fun initView() {
        initToolBar(this,UIUtils.getString(R.string.tutor_guide))

        tv_tips_one.text=Html.fromHtml(UIUtils.getString(R.string.guide_tips_one))
        // The resources are not in view order: the second view shows guide_tips_four and the last
        // view shows guide_tips_three.
        tv_tips_two.text=Html.fromHtml(UIUtils.getString(R.string.guide_tips_four))

        val phoneCode = SaveInstanceUtil.getInstance().getPhoneCode()
        // The saved code has no plus sign, so a code of "44" is formatted as "+44 " followed by
        // getPhoneNumber().
        tv_tips_three.text=Html.fromHtml(UIUtils.getString(R.string.guide_tips_two,"+"+phoneCode+" "+getPhoneNumber()))
        tv_tips_four.text=Html.fromHtml(UIUtils.getString(R.string.guide_tips_three))


    }

    override fun showBaseMenu(): Boolean {
        return false
    }

    override fun showSignAction(): Boolean {
        return false
    }
}
