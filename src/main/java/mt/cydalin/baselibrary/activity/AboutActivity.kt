/*
 * Shows the about screen with a toolbar title and a version line, and opens the user agreement or
 * privacy page by passing openWithWeb a title string and a URL that ToolUtil picks by language.
 */
package mt.cydalin.baselibrary.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * @Description: 关于
 */
class AboutActivity : BaseActivity() {
    override fun layoutId() = R.layout.wutsapper_activity_about

    override fun initView() {
        initToolBar(this,getString(R.string.menu_about))
        // The version label is the localized version prefix followed directly by
        // UIUtils.versionName, with no separator added here.
        findViewById<TextView>(R.id.mobileVersion).text=getString(R.string.version)+ UIUtils.versionName
        findViewById<ImageView>(R.id.ivCompanyLogo).setOnClickListener {  }
    }
    override fun initData() {
    }

    /**
     * The View parameter fits the form that android:onClick handlers need and is not used;
     * onPrivacy follows the same pattern.
     */
    fun onLincese(view: View){
        openWithWeb(this, R.string.user_agreement_line, ToolUtil.getUserUrlByLanguage())

    }

    fun onPrivacy(view: View){
        openWithWeb(this, R.string.privacy_agreement, ToolUtil.getPolicyUrlByLanguage())

    }
}
