/*
 * Hosts a screen whose only action opens WhatsAppWebActivity: initView shrinks the image on short
 * screens and wires the button, while initData and lazyLoad do nothing.
 */
package com.cydalin.wutsapper.android.activity.function

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.connection.R
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.wa_web.WhatsAppWebActivity
import tracking.TrackingHelper

class WAWebToolkitFragment : BaseFragment() {
    companion object {
        fun newInstance(): WAWebToolkitFragment =
            WAWebToolkitFragment().apply {
                arguments = Bundle()
            }
    }

    override fun layoutId(): Int = R.layout.layout_wa_web_tool_kit

    override fun initView() {

        // 判断屏幕大小，如果高度小于600dp 那么图片尺寸缩小一点
        val displayMetrics = resources.displayMetrics
        // Height in dp is pixels divided by density: 1080 px at density 2.0 gives 540 dp, so the
        // image is shrunk, while 1280 px gives 640 dp and the image keeps its size.
        if (displayMetrics.heightPixels / displayMetrics.density < 600) {
            val params = requireView().findViewById<ImageView>(R.id.ivWhatsAppWebSmart).layoutParams
            (params as LinearLayout.LayoutParams).apply {
                width = UIUtils.dip2Px(208)
                height = UIUtils.dip2Px(208)
                // Reassigning the params is what makes the view apply the new 208 dp size.
                requireView().findViewById<ImageView>(R.id.ivWhatsAppWebSmart).layoutParams = params
            }
        }

       requireView().findViewById<Button>(R.id.btnOpenWhatsAppWeb).setOnClickListener {
           TrackingHelper.onOpenWhatsAppWebClick()
           startActivity(
               Intent(
                   requireContext(),
                   WhatsAppWebActivity::class.java
               )
           )
       }
    }

    override fun initData() {
    }

    override fun lazyLoad(view: View) {
    }
}
