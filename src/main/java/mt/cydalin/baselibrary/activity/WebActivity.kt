/*
 * Shows a web page inside the activity, taking the URL and a title string resource from the
 * launching intent, and lets page scripts call back into native code to open battery-optimisation
 * and notification-listener settings. initView configures the single WebView, installs a chrome
 * client for the progress bar and full-screen video and a view client for certificate errors, then
 * loads the URL. The chrome client and the activity share customView and customViewCallback, which
 * are set while a full-screen view is shown in the video_fullView frame and cleared when it is
 * hidden. Lifecycle overrides pause, resume and finally tear down the WebView, and the back key
 * first leaves full screen, then walks page history, then closes the activity.
 */
package mt.cydalin.baselibrary.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.PermissionUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WebSoftInputHelper
import mt.cydalin.baselibrary.utils.klog.KLog

open class WebActivity : BaseActivity() {
    /**
     * Assigned in initView; calling hideCustomView before initView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var xwebchromeclient:CustomWebChromeClient
    /**
     * Non-null only while a full-screen view supplied by the page is attached to video_fullView;
     * hasCustomView tests exactly this.
     */
    private var customView: View? = null
    /**
     * Kept alongside customView so the page can be told when the full-screen view has been
     * dismissed.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    override fun layoutId(): Int {
       return R.layout.wutsapper_activity_web
    }

    override fun initData() {

    }

    private fun hasCustomView() = customView != null

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        // With no Key_title extra the title falls back to the blank string resource.
        val titleId = intent.getIntExtra("Key_title", R.string.blank)
        val url = intent.getStringExtra("Key_url")
        val title = UIUtils.getString(titleId)
        initToolBar(this, title)
        KLog.d(TAG, "request url:$url")

        // Only URLs containing that marker text fire the Customer_Service_View analytics event; a
        // null URL skips the check.
        if(url!=null&&url.contains("YOUR_CUSTOMER_SERVICE_ID")){
            DataAnalyticsUtil.sendEvent("Customer_Service_View")
        }

        val setting = findViewById<WebView>(R.id.webView)?.settings
        setting?.javaScriptEnabled = true
        setting?.cacheMode = WebSettings.LOAD_NO_CACHE
        findViewById<WebView>(R.id.webView)?.clearCache(true)
        // File URLs may be opened, but their scripts cannot reach other file or web origins
        // because both cross-origin flags are off.
        findViewById<WebView>(R.id.webView).settings.run {
            allowContentAccess = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
            databaseEnabled = true
            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            saveFormData = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false
            javaScriptCanOpenWindowsAutomatically = true
            setNeedInitialFocus(false)
            setGeolocationEnabled(true)
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        }
        findViewById<WebView>(R.id.webView)?.webViewClient = SslWebViewClient()

        xwebchromeclient = CustomWebChromeClient()
        findViewById<WebView>(R.id.webView)?.webChromeClient = xwebchromeclient
        // Page scripts reach the methods marked @JavascriptInterface through a global object named
        // nativeMethod; WebView calls them on a background thread, which is why each one posts its
        // work to the UI thread.
        findViewById<WebView>(R.id.webView)?.addJavascriptInterface(this, "nativeMethod")

        // When the WebView has focus it sees the back key first; it consumes only the key-down and
        // only when there is history, otherwise onKeyDown below handles the press.
        findViewById<WebView>(R.id.webView)?.setOnKeyListener { v, keyCode, event ->
            KLog.d("setOnKeyListener keyCode:$keyCode")
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && this.findViewById<WebView>(R.id.webView).canGoBack()) {
                findViewById<WebView>(R.id.webView)?.goBack()
                return@setOnKeyListener true
            }
            false
        }
        // Callers must supply Key_url; without it url!! throws NullPointerException before
        // anything loads.
        findViewById<WebView>(R.id.webView).loadUrl(url!!)
        // Reports the same load to the Sensors Analytics helper.
        SensorsDataAutoTrackHelper.loadUrl2(findViewById<WebView>(R.id.webView), url);

        WebSoftInputHelper.assistActivity(this)

    }


    @JavascriptInterface
    fun clickBatteryPermission() {
        runOnUiThread {
            PermissionUtil.ignoringBatteryOptimizations(this)
        }
    }




    @JavascriptInterface
    fun clickNotifyPermission() {
        runOnUiThread{
            val intent = Intent()
            // Uses the raw action string to open the notification-listener access settings screen.
            intent.action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
            startActivity(intent)
        }
    }

    inner class CustomWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Example: a progress of 40 shows the bar at 40; at 100 the bar is hidden, and any
            // later load below 100 shows it again.
            if (newProgress == 100) findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE
            else {
                findViewById<ProgressBar>(R.id.progressBar1).run {
                    visibility = View.VISIBLE
                    progress = newProgress
                }
            }
        }


        override fun onHideCustomView() {
            KLog.d(TAG, "onHideCustomView")
            // Returns early when nothing is shown, so a repeated hide never fires the callback
            // twice.
            if (customView == null) {
                return
            }
            // Order: detach and clear the view, hide the frame, notify the page, then show the
            // WebView again.
            customView?.visibility = View.GONE
            findViewById<FrameLayout>(R.id.video_fullView).removeView(customView)
            customView = null
            findViewById<FrameLayout>(R.id.video_fullView).visibility = View.GONE
            customViewCallback?.onCustomViewHidden()
            findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            KLog.d(TAG, "onShowCustomView")
            findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
            // If a view is already shown, the new one is refused by telling the page it was hidden
            // at once, so the frame holds at most one view.
            if (customView != null) {
                // 避免重复调用
                callback.onCustomViewHidden()
                return
            }
            findViewById<FrameLayout>(R.id.video_fullView).addView(view)
            customView = view
            customViewCallback = callback
            findViewById<FrameLayout>(R.id.video_fullView).visibility = View.VISIBLE
        }

    }

    private fun hideCustomView() {
        xwebchromeclient.onHideCustomView()
    }

    private inner class SslWebViewClient : WebViewClient() {
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handleSslError(this@WebActivity, handler)
        }

        fun handleSslError(context: Context, handler: SslErrorHandler) {
            // An Activity context cancels the request at once, so the page is not loaded over a
            // connection whose certificate check failed.
            if (context is Activity) {
                handler.cancel()
                return
            }
            try {
                showDialog(UIUtils.getString(R.string.lbNetworkSSLError),
                        UIUtils.getString(R.string.btn_continue),
                        UIUtils.getString(R.string.ok),
                        View.OnClickListener { v: View? ->
                            handler.proceed()
                            if (mDialog != null) mDialog!!.dismiss()
                            SensorsDataAutoTrackHelper.trackViewOnClick(v)
                        },
                        View.OnClickListener { v: View? ->
                            handler.cancel()
                            if (mDialog != null) mDialog!!.dismiss()
                            SensorsDataAutoTrackHelper.trackViewOnClick(v)
                        })
                val builder = AlertDialog.Builder(context)
                builder.setMessage(R.string.lbNetworkSSLError)
                builder.setPositiveButton("continue") { dialog: DialogInterface?, which: Int -> SensorsDataAutoTrackHelper.trackDialog(dialog, which) }
                builder.setNegativeButton("cancel") { dialog: DialogInterface?, which: Int -> SensorsDataAutoTrackHelper.trackDialog(dialog, which) }
                builder.create().show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }
    }

    /**
     * pauseTimers is process-wide, stopping JavaScript timers for every WebView in the app until
     * resumeTimers runs in onResume.
     */
    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webView).onPause()
        findViewById<WebView>(R.id.webView).pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webView).onResume()
        findViewById<WebView>(R.id.webView).resumeTimers()
    }

    /**
     * The chrome client is detached first so no further progress or full-screen callbacks reach
     * this finishing activity; the full-screen references are dropped at the end.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<WebView>(R.id.webView)?.webChromeClient = null
        findViewById<WebView>(R.id.webView)?.onPause()
        findViewById<WebView>(R.id.webView)?.stopLoading()
        findViewById<WebView>(R.id.webView)?.destroy()
        findViewById<WebView>(R.id.webView)?.removeAllViews()
        customView = null
        customViewCallback = null
    }

    /**
     * Back is handled in priority order: leave full screen, else go back in page history, else
     * finish; every back press is consumed here, while other keys go to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            when {
                hasCustomView() -> {
                    hideCustomView()
                }
                findViewById<WebView>(R.id.webView).canGoBack()->{
                    //返回上一页面
                    findViewById<WebView>(R.id.webView).goBack()
                }
                else -> finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }



}
