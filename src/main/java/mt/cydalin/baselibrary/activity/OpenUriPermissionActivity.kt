/*
 * Shows a guide screen that asks the user to grant folder access for the chosen app type, and
 * returns RESULT_OK once the grant succeeds. initView reads the request kind and app type from the
 * intent and saved settings, fills the title, description, step texts and step images from them,
 * and wires the request button to AppLauncher. AppLauncher runs the request and reports back
 * through ILaunchActivityResultCallback, where handleActivityResult decides whether the screen
 * closes. A FAQ link opens a popup that is built once, placed at its icon when that position is
 * known, and dismissed on pause.
 */
package mt.cydalin.baselibrary.activity

import android.content.Intent
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import androidx.core.text.HtmlCompat
import databinding.OpenUriPermissionBinding
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback
import mt.cydalin.baselibrary.basevb.BasevbActivity
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import mt.cydalin.baselibrary.widget.FAQPopupWindows
import mt.cydalin.baselibrary.widget.VerticalImageSpan
import permission.AppLauncher

/**
 *     desc   : 路径授权
 */
class OpenUriPermissionActivity : BasevbActivity<OpenUriPermissionBinding>() {
    /**
     * Selects the strings and images; 1 switches both step images to the alternate set.
     */
    private var transType = 0
    /**
     * app_old_uri changes the description and the first step image; any other value, including the
     * empty default, uses the standard ones.
     */
    private var reqType: String = ""
    /**
     * Assigned in initView before the button listener is set, so a click always finds it ready.
     */
    private lateinit var openUriPermissionChannel: AppLauncher


    override fun initData() {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Home_Page,
            AppAnalytics.Authorized_Guide_Page
        )
    }

    override fun initView() {
        reqType = intent.getStringExtra("reqType") ?: ""
        val fromStatus = intent.getBooleanExtra("fromStatus", false)
        // By default this is the saved transfer type. With fromStatus true it becomes the saved
        // status-listener type, and an isTransBusiness extra overrides both: fromStatus true with
        // isTransBusiness 1 gives 1 whatever was saved.
        transType = SaveUtils.getTransType()
        if (fromStatus) {
            transType = SaveUtils.getListenerWhatsStatusType()
            if (intent.hasExtra("isTransBusiness")) {
                transType = intent.getIntExtra("isTransBusiness", 0)
            }
        }

        initToolBar(
            this,
            UIUtils.getString(R.string.wutsapper_uri_permission_title, transType)
        )


        binding?.descText?.setText(
            if (reqType == "app_old_uri") {
                UIUtils.getStringByType(
                    R.string.wutsapper_uri_permission_des_dialog2,
                    transType
                )
            } else {
                UIUtils.getStringByType(R.string.wutsapper_uri_permission_des_dialog, transType)
            }
        )
        openUriPermissionChannel = AppLauncher()
        // The step strings hold HTML markup for the current type, which is parsed so it shows as
        // formatting.
        binding?.step1Text?.text = HtmlCompat.fromHtml(
            UIUtils.getStringByType(
                R.string.wutsapper_uri_permission_step1,
                transType
            ), 2
        )
        binding?.step2Text?.text = HtmlCompat.fromHtml(
            UIUtils.getStringByType(
                R.string.wutsapper_uri_permission_step2,
                transType
            ), 2
        )
        binding?.requestButton?.setOnClickListener {
            launchPermissionRequest(reqType)
        }
        binding?.step1Image?.setImageResource(getStep1ImageRes())
        binding?.step2Image?.setImageResource(getStep2ImageRes())

        // White highlight so tapping the clickable FAQ span shows no coloured flash.
        binding?.faqText?.highlightColor = Color.WHITE


        val verticalImageSpan = UIUtils.getFAQImageDrawableSpan()
        // The handler receives the clicked view, asserted non-null, and passes it to showFaqPopup
        // with the span that records the icon's position.
        binding?.faqText?.text =
            UIUtils.getFaqTxtSpan(R.string.open_uri_faq_title, verticalImageSpan) {
                //解释路径授权的跳转
                showFaqPopup(verticalImageSpan, it!!)
            }
        binding?.faqText?.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun initListener() {

    }

    /**
     * The popup is dismissed before the activity leaves the foreground so it does not stay over a
     * paused window.
     */
    override fun onPause() {
        faqPopup?.dismiss()
        super.onPause()
    }

    /**
     * On a result, handleActivityResult is asked with request code 9011 whether access was
     * granted. Only then are RESULT_OK set and the screen finished; otherwise the user stays on
     * the guide.
     */
    private fun launchPermissionRequest(reqType: String) {
        openUriPermissionChannel.requestPermission(
            this@OpenUriPermissionActivity, reqType,
            object : ILaunchActivityResultCallback {
                override fun onResult(resultCode: Int, intent: Intent?) {
                    if (openUriPermissionChannel.handleActivityResult(
                            9011,
                            resultCode, intent, this@OpenUriPermissionActivity
                        )
                    ) {
                        setResult(RESULT_OK)
                        finish()
                    }
                }

            },
            transType = transType
        )
    }

    /**
     * Built on the first FAQ click and reused afterwards, with an empty link and the detail text.
     */
    private var faqPopup: FAQPopupWindows? = null
    private fun showFaqPopup(span: VerticalImageSpan?, view: View) {
        sendEvent("Click_FAQ_Android_11", "")
        // The y value of the FAQ text's screen position goes to the popup along with the icon's x
        // and top from the span.
        val locations = IntArray(2)
        binding?.faqText?.getLocationOnScreen(locations)

        if (faqPopup == null) {
            //在这里传递的链接初始值为空
            faqPopup = FAQPopupWindows(
                getContext(), "",
                getString(R.string.open_uri_faq_detail)
            )
        }
        // Coordinates are used only when showX is zero or more. The x passed is showX minus
        // dip2Px(15), and dip2Px(16) is the next argument.
        if (span != null && span.showX >= 0) {
            //有图标位置时按坐标显示，否则按默认位置显示
            faqPopup?.showPopupWindowByXY(
                view,
                span.showX - UIUtils.dip2Px(15),
                UIUtils.dip2Px(16),
                locations[1],
                span.topX
            )
        } else {
            faqPopup?.showPopupWindow(view)
        }

    }

    override fun inflateBinding(layoutInflater: LayoutInflater): OpenUriPermissionBinding {
        return OpenUriPermissionBinding.inflate(layoutInflater)
    }

    /**
     * Type 1 outranks the request kind, so with transType 1 the alternate first image is shown
     * even for app_old_uri.
     */
    private fun getStep1ImageRes():Int{
        return if (transType == 1) {
            R.mipmap.wutsapper_img_uri_permission_wb_step1
        } else if (reqType == "app_old_uri") {
            R.mipmap.ic_folder_permission_android_whatsapp
        } else {
            R.mipmap.wutsapper_img_uri_permissionstep1
        }
    }

    /**
     * Only the app type matters here; the request kind does not change the second image.
     */
    private fun getStep2ImageRes():Int{
        return if (transType == 1) {
            R.mipmap.wutsapper_img_uri_permission_wb_step2
        } else {
            R.mipmap.wutsapper_img_uri_permissionstep2
        }
    }

}
