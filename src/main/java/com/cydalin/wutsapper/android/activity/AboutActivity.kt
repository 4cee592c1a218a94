/*
 * Shows an About screen with the app version and connects its logo, social buttons and legal links
 * to click handlers. Each handler does its action first and then reports the click to the
 * analytics helper. Social links try an external viewer and fall back to the base class's in-app
 * web opener if that throws. The legal links open that in-app opener directly, with a URL chosen
 * by language.
 */
package com.cydalin.wutsapper.android.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.connection.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.ABTestUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils

class AboutActivity : BaseActivity() {

    /**
     * Counts logo taps for the life of this activity instance, so leaving the screen starts the
     * count over.
     */
    private var clickCount = 0

    override fun layoutId() = R.layout.activity_about

    override fun initView() {

        val title = UIUtils.getString(R.string.menu_about)
        initToolBar(this, title)
        findViewById<TextView>(R.id.version).let {
            // The localized prefix and versionName are joined with no separator, so the prefix
            // string must carry its own spacing.
            it.text = "${UIUtils.getString(R.string.version)}${UIUtils.versionName}"
        }
        findViewById<ImageView>(R.id.ivlogo).setOnClickListener { onLogoClick(it) }

        findViewById<ImageButton>(R.id.ibFacebook).setOnClickListener { onFacebookClick(it) }

        findViewById<ImageButton>(R.id.ibTwitter).setOnClickListener { onTwitterClick(it) }
        findViewById<ImageButton>(R.id.ibYoutube).setOnClickListener { onYoutubeClick(it) }
        findViewById<TextView>(R.id.tvUserAgreement).setOnClickListener { onUserAgreementClick(it) }
        findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener { onPrivacyPolicyClick(it) }
    }

    override fun initData() {
    }


    // Tapping the logo five times toggles the stored time-price flag
    @SensorsDataInstrumented
    private fun onLogoClick(view: View?) {
        // Pre-increment makes the first tap read 1. Taps 1 to 4 only count, tap 5 writes and
        // resets, and tap 10 fires again.
        if (++clickCount == 5) {
            clickCount = 0
            // Stores the opposite of what ABTestUtils.timePriceFlag reports now: true stores 0 and
            // false stores 1.
            SaveUtils.getInstance(UIUtils.getContext()).putInt("TimePriceFlag", if (ABTestUtils.timePriceFlag) 0 else 1)
            ToastUtil.getInstance().show("modify success 2")
        }
        // Tracking runs on every tap, not only the fifth.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onFacebookClick(view: View?) {
        openLink("https://www.facebook.com/exampleapp")
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onTwitterClick(view: View?) {
        openLink("https://twitter.com/ExampleApp")
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onYoutubeClick(view: View?) {
        openLink("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }


    @SensorsDataInstrumented
    private fun onUserAgreementClick(view: View?) {
        openUserAgreement()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onPrivacyPolicyClick(view: View?) {
        openPrivacyPolicy()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun openUserAgreement() {
        // Only the URL varies with language; the page title always comes from
        // R.string.user_agreement.
        val url = ToolUtil.getUserUrlByLanguage()
        openWithWeb(this, R.string.user_agreement, url)
    }

    private fun openPrivacyPolicy() {
        val url = ToolUtil.getPolicyUrlByLanguage()
        openWithWeb(this, R.string.privacy_agreement, url)
    }


    private fun openLink(link: String) {
        // startActivity throws when no installed app can handle ACTION_VIEW for the URI. The catch
        // then loads the same link in-app with a blank title.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(link)
            startActivity(intent)
        } catch (e: Exception) {
            openWithWeb(this, R.string.blank, link)
        }
    }

}
