/*
 * Builds the status saver's dropdown menu from a layout the first time it is shown and keeps that
 * PopupWindow for later calls. A tap on any of its three rows goes through onItem, which closes
 * the window before passing the row number to the listener.
 */
package cn.cydalin.whatsstatus.views

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import cn.cydalin.whatsstatus.R

/**
 * The overflow menu of the status saver: FAQ (position 1), Feedback (2) and About (3).
 */
class StatusMenuPopupWindows(private val listener: OnAppMenuClickListener) {

    private var popupWindow: PopupWindow? = null

    interface OnAppMenuClickListener {
        fun menuClick(position: Int)
    }

    fun dismiss() {
        popupWindow?.dismiss()
    }

    /** Shows the menu below [anchor]; it is built on the first call and reused after. */
    fun showPopupWindow(anchor: View) {
        var window = popupWindow
        if (window == null) {
            val contentView = LayoutInflater.from(anchor.context).inflate(R.layout.popup_window_status_menu, null)
            window = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Outside touches, focus and a background together let a tap elsewhere or Back close
            // the menu.
            window.isOutsideTouchable = true
            window.isFocusable = true
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            contentView.findViewById<View>(R.id.status_menu_faq).setOnClickListener { onItem(1) }
            contentView.findViewById<View>(R.id.status_menu_feedback).setOnClickListener { onItem(2) }
            contentView.findViewById<View>(R.id.status_menu_about).setOnClickListener { onItem(3) }
            popupWindow = window
        }
        window.showAsDropDown(anchor)
    }

    private fun onItem(position: Int) {
        // Dismissing first means the menu is already gone by the time the listener acts on the
        // choice.
        dismiss()
        listener.menuClick(position)
    }
}
