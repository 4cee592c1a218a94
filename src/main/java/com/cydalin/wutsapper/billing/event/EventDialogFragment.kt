/*
 * Shows a full-screen dialog that loads EventManager's alertUrl in a WebView, and lets that page
 * start a purchase or close the dialog through JavaScript calls on the "android" bridge. onAttach
 * decides who handles a buy. A host that implements EventDialogCallback is notified. Any other
 * host gets a new BillingViewModel, whose listener closes the dialog when billing reports a code,
 * posted info or a finished payment. onViewCreated must run before onDestroyView touches the
 * WebView, and load errors for the main page URL dismiss the dialog.
 */
package com.cydalin.wutsapper.billing.event

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment

import com.android.billingclient.api.Purchase
import com.gyf.immersionbar.ImmersionBar
import com.cydalin.wutsapper.billing.R

import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class EventDialogFragment : DialogFragment() {

    /**
     * Created only in onAttach, when the host is not an EventDialogCallback and none exists yet;
     * otherwise it stays null and the purchase call in onBuy does nothing.
     */
    private var mBillingViewModel: BillingViewModel? = null


    /**
     * Set when the attaching context implements EventDialogCallback; in that case no
     * BillingViewModel is built.
     */
    private var mDialogCallback: EventDialogCallback? = null
    /**
     * Assigned in onViewCreated; onDestroyView uses it unchecked, while reloadUrl checks
     * isInitialized first.
     */
    private lateinit var webView: WebView
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EventDialogCallback) {
            mDialogCallback = context
            KLog.i("Event_Manager", "EventDialogCallback")
        } else if (mBillingViewModel == null) {
            // Any host that is not a callback is cast to Activity, whose runOnUiThread moves two
            // of the listener callbacks onto the main thread before dismissing.
            val activity = context as Activity
            mBillingViewModel = BillingViewModel(activity, object : OnPayListener {
                override fun outRetryNum(purchase: Purchase) {}
                override fun onHandleCode(responseCode: Int) {
                    KLog.i("onHandleCode $responseCode ")
                    // isAdded and isVisible keep a late billing answer from dismissing a dialog
                    // that is already detached or hidden.
                    if (isAdded && isVisible) {
                        activity.runOnUiThread(Runnable {
                            onCloseBilling()
                        })
                    }
                }

                // Dismisses on the calling thread, unlike the other two callbacks, which post to
                // the UI thread.
                override fun onPostPayInfo() {
                    if (isAdded && isVisible) {
                        onCloseBilling()
                    }
                }

                override fun onFinishPay() {
                    KLog.i("Event_Manager", "onFinishPay")
                    if (isAdded && isVisible) {
                        activity.runOnUiThread(Runnable {
                            onCloseBilling()
                            ToastUtil.getInstance().show(UIUtils.getString(R.string.pay_success))
                        })
                    }
                }
            })
        }
    }

    /**
     * Page JavaScript calls this as android.onBuy(). It reads the year SKU from EventManager,
     * starts a purchase when a view model exists and tells the callback host when one is set, so
     * whichever of the two is present acts.
     */
    @JavascriptInterface
    fun onBuy() {
        val context = this.requireActivity()
        val sku = EventManager.getInstance(context).yearSku.sku
        mBillingViewModel?.purchase(sku!!)
        mDialogCallback?.onBuy(sku)
    }

    /**
     * Page JavaScript calls this as android.onClose(); the guard makes calls after dismissal do
     * nothing.
     */
    @JavascriptInterface
    fun onClose() {
        if (isAdded && isVisible) {
            dismissAllowingStateLoss()
        }
    }

    fun onCloseBilling() {
        if (isVisible) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window is stretched to match its parent, anchored to the bottom, dimmed by 0.3
        // behind it and given a transparent ColorDrawable background.
        if (dialog != null) {
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog!!.window
            if (window != null) {
                val decorView = window.decorView
                decorView.setPadding(0, 0, 0, 0)
                val lp = window.attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                lp.gravity = Gravity.BOTTOM
                window.attributes = lp
                lp.dimAmount = 0.3f
                lp.flags = (lp.flags
                        or WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.setBackgroundDrawable(ColorDrawable())
            }
        }
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null)
        return inflate
    }

    override fun onDestroy() {
        super.onDestroy()
        KLog.i("Event_Manager", "onDestroy")
    }

    /**
     * Releases billing and removes the JavaScript bridge before super, so the page can no longer
     * reach onBuy or onClose once the view is gone.
     */
    override fun onDestroyView() {
        mBillingViewModel?.destroy()
        webView.stopLoading()
        webView.onPause()
        webView.removeAllViews()
        webView.removeAllViewsInLayout()
        webView.removeJavascriptInterface("android")
        KLog.i("Event_Manager", "onDestroyView")
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Android 10 and above get a white navigation bar, older versions a transparent one; both
        // get dark icons and a transparent status bar.
        val bar = ImmersionBar.with(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bar.navigationBarColor(R.color.wutsapper_white)
        } else {
            bar.transparentNavigationBar()
        }
        bar.transparentStatusBar()
            .statusBarDarkFont(true, 0.2f)
            .navigationBarDarkIcon(true, 0.2f)
            .fullScreen(true)
            .init()

        webView = view.findViewById(R.id.webView) as WebView
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Color 0 is fully transparent, so areas the page leaves unpainted show the dimmed window
        // behind.
        webView.setBackgroundColor(0)
        val context = view.context
        val alertUrl = EventManager.getInstance(context).alertUrl
        webView.loadUrl(alertUrl)

        webView.settings.allowFileAccess = true
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        // The page calls onBuy/onClose through the "android" object
        webView.addJavascriptInterface(this, "android")
        webView.webViewClient = CustomWebView()
    }

    /**
     * Reloads alertUrl so the page picks up changed data; it is skipped when the dialog is hidden
     * or the view was never created.
     */
    fun reloadUrl() {
        if (isAdded && isVisible && ::webView.isInitialized) {
            val context = this.requireContext()
            val alertUrl = EventManager.getInstance(context).alertUrl
            webView.loadUrl(alertUrl)
        }
    }

    /**
     * Only failures of alertUrl itself close the dialog; errors for images, scripts or other
     * sub-resources are only logged, because their request URL differs.
     */
    inner class CustomWebView : WebViewClient() {
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest?,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            KLog.i("Event_Manager", "onReceivedError")
            if (isAdded && isVisible && request != null) {
                val uri = request.getUrl()
                val context = UIUtils.getContext()
                if (uri.toString() == EventManager.getInstance(context).alertUrl) {
                    dismissAllowingStateLoss()
                }
            }
        }

        /**
         * Uses the same URL match as onReceivedError, here for HTTP status errors such as 404 on
         * the main page.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            KLog.i("Event_Manager", "onReceivedHttpError")
            if (isAdded && isVisible && request != null) {
                val uri = request.getUrl()
                val context = UIUtils.getContext()
                if (uri.toString() == EventManager.getInstance(context).alertUrl) {
                    dismissAllowingStateLoss()
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            KLog.i("Event_Manager", "onPageFinished")
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }
    }
}
