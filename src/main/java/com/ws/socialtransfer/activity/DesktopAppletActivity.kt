/*
 * Shows three HTML-formatted tips about the desktop applet. When the trial flag is set it also
 * shows an underlined button that stores a "redirect buy" flag, opens BillingActivity and closes
 * this screen. A long press on the first tip copies a fixed text to the clipboard and shows a
 * toast.
 */
package com.ws.socialtransfer.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Paint
import android.text.Html
import android.view.View

import com.ws.socialtransfer.R
import com.ws.socialtransfer.billing.BillingActivity

import kotlinx.android.synthetic.main.to_ios_activity_desktop_applet.*

import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils

class DesktopAppletActivity : AppBaseActivity() {
    override fun layoutId(): Int {
        return R.layout.to_ios_activity_desktop_applet
    }

    override fun initData() {}
    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.desktop_applet_title))
        val tipsOne = Html.fromHtml(UIUtils.getString(R.string.desktop_tips_one))
        tv_tips_one.text = tipsOne
        val tipsTwo = Html.fromHtml(UIUtils.getString(R.string.desktop_tips_two))
        tv_tips_two.text = tipsTwo
        val tipsThree = Html.fromHtml(
            UIUtils.getString(R.string.desktop_tips_three)
        )
        tv_tips_three.text = tipsThree
        // The button is shown only in trial mode and hidden otherwise, so users without the flag
        // never get the purchase path.
        if (SaveUtils.getIsTry()) {
            btn_trial_done.visibility = View.VISIBLE
            btn_trial_done.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            btn_trial_done.setOnClickListener {
                // Ignores a second tap that lands too soon after the first, so BillingActivity is
                // not started twice.
                if (ClickUtil.isFastDoubleClick()) return@setOnClickListener
                SaveUtils.getInstance(UIUtils.getContext())
                    .putBoolean("redirect buy", true)
                val purchaseIntent = Intent(context, BillingActivity::class.java)
                context.startActivity(purchaseIntent)
                // Finishing here means that going back from the billing screen skips this page.
                finish()
            }
        } else {
            btn_trial_done.visibility = View.GONE
        }
        tv_tips_one.setOnLongClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The clip is given an empty label; only the text itself is used.
            val clip: ClipData = ClipData.newPlainText("", "applet.example")
            clipboard.setPrimaryClip(clip)
            ToastUtil.getInstance().show(UIUtils.getString(R.string.complete))
            true
        }
    }

    /**
     * Returning false turns off the sign action for this screen.
     */
    override fun showSignAction(): Boolean {
        return false
    }
}
