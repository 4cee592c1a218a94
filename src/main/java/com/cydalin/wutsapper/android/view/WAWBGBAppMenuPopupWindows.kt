/*
 * Shows a dropdown under an anchor view listing three app entries and reports the tapped entry to
 * the listener as 0, 1 or 2. The first showPopupWindow call inflates the layout, creates the
 * PopupWindow and wires every click handler once. Later calls reuse them and only refresh which
 * check mark matches choosing before showing again. Each tap dismisses the window before calling
 * chooseApp, and dismissal is also reported through onDismiss.
 */
package com.cydalin.wutsapper.android.view

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.cydalin.wutsapper.android.R

class WAWBGBAppMenuPopupWindows constructor(private val onWebMenuClickListener: OnAppMenuClickListener) {
    /**
     * Stays null until the first show, and that null check is what limits setup to a single run.
     */
    private var popupWindow: PopupWindow? = null
    private lateinit var contentView: View

    interface OnAppMenuClickListener {
        fun chooseApp(choosing: Int)

        fun onDismiss()
    }

    fun dismiss() {
        popupWindow?.dismiss()
    }

    fun showPopupWindow(showView: View, choosing: Int) {
        if (popupWindow == null) {
            contentView = LayoutInflater.from(showView.context).inflate(R.layout.popup_window_app_menu_horizontal, null)
            //设置PopupWindow的View
            popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // This empty listener is replaced further down by one that forwards to onDismiss.
            popupWindow?.setOnDismissListener {
            }

            contentView.findViewById<View>(R.id.view_menu_r).visibility = View.VISIBLE
            contentView.findViewById<LinearLayout>(R.id.app_menu_gbwab).visibility = View.VISIBLE
            //设置PopupWindow弹出窗体可点击
            popupWindow?.setOutsideTouchable(true)
            // Focusable plus a non-null transparent background lets a touch outside the window
            // close it, alongside the outside-touchable flag.
            popupWindow?.setFocusable(true)
            popupWindow?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

            contentView.findViewById<LinearLayout>(R.id.app_menu_wa).setOnClickListener {
                dismiss()
                onWebMenuClickListener.chooseApp(0)
            }
            contentView.findViewById<LinearLayout>(R.id.app_menu_wb).setOnClickListener {
                dismiss()
                onWebMenuClickListener.chooseApp(1)
            }
            contentView.findViewById<LinearLayout>(R.id.app_menu_gbwab).setOnClickListener {
                dismiss()
                onWebMenuClickListener.chooseApp(2)
            }
            //popupWindow的dismiss监听
            popupWindow?.setOnDismissListener { onWebMenuClickListener.onDismiss() }
        }

        // Only the mark whose index equals choosing is shown. A value such as 3 hides all three,
        // and INVISIBLE keeps each mark's space so the rows stay aligned.
        contentView.findViewById<ImageView>(R.id.app_menu_wa_choose).visibility = if (choosing == 0) View.VISIBLE else View.INVISIBLE
        contentView.findViewById<ImageView>(R.id.app_menu_wab_choose).visibility = if (choosing == 1) View.VISIBLE else View.INVISIBLE
        contentView.findViewById<ImageView>(R.id.app_menu_gbwau_choose).visibility = if (choosing == 2) View.VISIBLE else View.INVISIBLE

        popupWindow?.showAsDropDown(showView)
    }
}
