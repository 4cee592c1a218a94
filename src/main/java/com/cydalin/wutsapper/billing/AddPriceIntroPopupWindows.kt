/*
 * Shows a reusable popup that displays a string resource as an explanation placed above an anchor
 * view. The window is built on the first call. Every call sets the text, measures the content and
 * uses that size to shift the dropdown up and left. Arabic locales instead get a 1 dp left offset.
 */
package com.cydalin.wutsapper.billing

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class AddPriceIntroPopupWindows {
    private var popupWindow: PopupWindow? = null
    private lateinit var contentView: View

    fun showPopupWindow(showView: View, introId: Int) {
        if (popupWindow == null) {
            contentView = LayoutInflater.from(showView.context).inflate(R.layout.popup_window_menu_add_price_intro, null)
            //设置PopupWindow的View
            popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            popupWindow?.setOnDismissListener {
            }
            //设置PopupWindow弹出窗体可点击
            popupWindow?.setOutsideTouchable(true)
            popupWindow?.setFocusable(true)
            popupWindow?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        contentView.findViewById<TextView>(R.id.tvAddPriceIntro).text = contentView.context.getString(introId)
        // Zero specs are UNSPECIFIED in both directions, so the measured size is the content's
        // natural size for the new text.
        contentView.measure(0, 0)
        val measuredHeight = contentView.measuredHeight
        val measuredWidth = contentView.measuredWidth
        KLog.e("measuredHeight:::${measuredHeight}")
        KLog.e("measuredWidth:::${measuredWidth}")
        // Width and height stay 0 until the content has been laid out, which is the case only
        // before the first show.
        if (contentView.width == 0 || contentView.height == 0) {
            if (measuredWidth!=0&&measuredHeight!=0){
                // Example at 3x density: measured 300 by 100 px gives x = -300 + 84 = -216 and y =
                // -100 - 66 = -166, placing the popup above the anchor.
                popupWindow?.showAsDropDown(showView, if (ToolUtil.getLanguage().startsWith("ar")) -UIUtils.dip2Px(1)
                    else -measuredWidth +UIUtils.dip2Px(28), -measuredHeight-UIUtils.dip2Px(22),Gravity.TOP)
            }else{
                // When measurement returns zero, fixed offsets of 172 dp left and 110 dp up are
                // used instead.
                popupWindow?.showAsDropDown(
                    showView,
                    if (ToolUtil.getLanguage().startsWith("ar")) -UIUtils.dip2Px(1) else -UIUtils.dip2Px(172),
                    -UIUtils.dip2Px(110),
                    Gravity.TOP
                )
            }

        } else {
            // Uses the size from the previous layout pass, which reflects the text shown last time
            // rather than the new measure.
            popupWindow?.showAsDropDown(showView, if (ToolUtil.getLanguage().startsWith("ar")) -UIUtils.dip2Px(1)
                else -contentView.width +UIUtils.dip2Px(28), -contentView.height-UIUtils.dip2Px(22),Gravity.TOP)
        }

    }
}
