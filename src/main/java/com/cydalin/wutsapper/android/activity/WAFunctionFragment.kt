/*
 * Shows the entry screen for the WhatsApp web feature: a logo, a button that logs a click event
 * and opens WhatsAppWebActivity, and a toolbar with a custom bold title and an overflow menu.
 * initView sizes the logo, wires the button and builds the toolbar and its menu through
 * setupToolbar. onResume then reads that inflated menu on every resume to show or hide the restart
 * item, so it depends on the menu already existing.
 */
package com.cydalin.wutsapper.android.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.cydalin.wutsapper.android.R
import com.cydalin.wutsapper.android.analytics.event.WonderUtilsPushSDK
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.wa_web.WhatsAppWebActivity

class WAFunctionFragment : BaseFragment() {
    companion object Factory {
        /**
         * Attaches an empty argument bundle, so arguments is never null for this fragment.
         */
        fun newInstance(): WAFunctionFragment {
            val fragment = WAFunctionFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }


    override fun initView() {
        val displayMetrics = resources.displayMetrics
        // Converts the pixel height to dp. For example, 1920 px at density 3.0 gives 640 dp and
        // keeps the layout size, while 1600 px gives about 533 dp and shrinks the logo.
        val screenHeight = displayMetrics.heightPixels / displayMetrics.density
        if(screenHeight < 600){
            //处理小屏幕的界面，图片大小的适配
            val imageView = requireView().findViewById<ImageView>(R.id.ivLogoWebWA)
            // The cast requires the logo's parent to be a LinearLayout. Both sides become 208 dp
            // converted to pixels.
            val layoutParams : LinearLayout.LayoutParams= imageView.layoutParams as LinearLayout.LayoutParams
            layoutParams.width = UIUtils.dip2Px(208)
            layoutParams.height = UIUtils.dip2Px(208)
            requireView().findViewById<ImageView>(R.id.ivLogoWebWA).layoutParams = layoutParams
        }
        // The click is logged before the activity starts, so the event is recorded even if the new
        // screen fails to open.
        requireView().findViewById<Button>(R.id.btnToWaWeb).setOnClickListener {
            //埋点-我要使用WhatsApp网页版
            WonderUtilsPushSDK.logToWaWebClick()
            startActivity(Intent(requireContext(), WhatsAppWebActivity::class.java))
        }
        var toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar, R.string.wutsapper_app_name)
    }

    /**
     * Replaces the toolbar's children with a custom title view, sets the overflow icon, then
     * inflates the menu whose item clicks the listener below dispatches by id.
     */
    private fun setupToolbar(toolbar: Toolbar, title: Int) {
        val titleString = getString(title)
        addTitleView(toolbar, titleString)
        toolbar.overflowIcon = ContextCompat.getDrawable(requireContext(), R.mipmap.icon_toolbar_menu)
        toolbar.inflateMenu(R.menu.menu_whats_deleted)
        toolbar.setOnMenuItemClickListener {
            var processed = true
            when (it.itemId) {
                R.id.deleted_feedback -> {
                    // Feedback and about screens are opened through implicit actions built from
                    // the package name plus a fixed suffix such as ".action.FEEDBACK".
                    startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
                }
                R.id.deleted_about -> {
                    startActivity(Intent(UIUtils.getPackageName() + ".action.ABOUT"))
                }
                R.id.deleted_faq -> {
                    openWithWeb(requireActivity(), R.string.menu_faq, "file:////android_asset/faq_whats_deleted.html")
                }
                R.id.deleted_restart -> {
                    val listenerIntent = Intent()
                    // Opens the system screen where the user grants notification listener access.
                    listenerIntent.action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
                    startActivity(listenerIntent)
                }
                else -> {
                    processed = false
                }
            }
            // The listener returns true for the four known items and false for anything else,
            // telling the toolbar the click was not handled.
            processed
        }
    }

    private fun addTitleView(toolbar: Toolbar, title: String) {
        val titleText = TextView(requireContext())
        //采用品牌色
        titleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.wutsapperColorAccent))
        titleText.text = title
        titleText.textSize = 20f
        titleText.maxLines = 1
        titleText.isSingleLine = true
        // Together with single-line mode, titles longer than 16 ems are shortened with an ellipsis
        // in the middle.
        titleText.maxEms = 16
        titleText.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        titleText.fitsSystemWindows = false
        titleText.ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
        titleText.setPadding(0, 0, UIUtils.dip2Px(16), 0)
        // Removing existing children first keeps repeated calls from stacking several title views.
        toolbar.removeAllViews()
        toolbar.addView(titleText)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_function_wa
    }

    override fun lazyLoad(view: View) {
    }

    override fun onResume() {
        super.onResume()
        var toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        // Restart menu item is visible once the first guide has been shown.
        val showFirstGuide = requireContext().getSharedPreferences("whats_deleted", Context.MODE_PRIVATE).getBoolean("show_first_guide", false)
        // A missing show_first_guide flag counts as false. Because the check runs on every resume,
        // a change made on another screen shows up when the user returns.
        toolbar.menu.findItem(R.id.deleted_restart).isVisible = showFirstGuide
    }

    override fun initData() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
