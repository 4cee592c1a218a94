/*
 * Shows a toolbar titled with the graphic-tutorial string and fills two step labels with text
 * parsed from HTML string resources.
 */
package com.ws.socialtransfer.activity

import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.ws.socialtransfer.R

import mt.cydalin.baselibrary.utils.UIUtils

class GuideImgActivity : AppBaseActivity() {

    override fun layoutId(): Int {
        return R.layout.to_ios_activity_guide_img
    }

    override fun getMenuResId(): Int {
        return 0
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.graphic_tutorials))
        // The parsed HTML is set straight on each TextView, so markup such as bold shows as styled
        // text rather than as tags.
        findViewById<TextView>(R.id.tvBackupGuideStep1).text = HtmlCompat.fromHtml(getString(R.string.backup_guide_step1), 2)
        findViewById<TextView>(R.id.tvBackupGuideStep2).text = HtmlCompat.fromHtml(getString(R.string.backup_guide_step5), 2)
    }

    override fun initData() {

    }
}
