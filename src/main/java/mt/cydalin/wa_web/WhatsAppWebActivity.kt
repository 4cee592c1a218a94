/*
 * initView sets up the toolbar and the WebView and loads the page; back presses step back through
 * the WebView's history before leaving the screen, and the WebView is destroyed together with the
 * activity.
 */
package mt.cydalin.wa_web

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.base.BaseActivity

/**
 * WhatsApp Web in a WebView, loaded as the desktop site (WhatsApp Web serves phones only a
 * redirect), so this phone can use another phone's WhatsApp account.
 */
class WhatsAppWebActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun layoutId(): Int = R.layout.activity_whatsapp_web

    override fun initData() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        initToolBar(this, getString(R.string.whatsapp_web))
        webView = findViewById(R.id.web_whatsapp)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A wide viewport with overview mode fits the desktop-width page to the screen, and pinch
        // zoom stays available without the on-screen zoom buttons.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.userAgentString = DESKTOP_USER_AGENT
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(WHATSAPP_WEB_URL)
    }

    override fun onBackPressed() {
        // The isInitialized check covers a back press that arrives before initView has assigned
        // the WebView.
        if (this::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        if (this::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val WHATSAPP_WEB_URL = "https://web.whatsapp.com/"
        private const val DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    }
}
