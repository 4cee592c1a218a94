/*
 * Shows a drop-down menu under an anchor view for picking one of four apps, indexed 0 to 3. It
 * reports each pick and each dismissal to the listener given at construction. The popup and its
 * content are built on the first showPopupWindow call and reused after that. So the click handlers
 * are wired once, while the check marks are refreshed on every show.
 */
package com.cydalin.wutsapper.android.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.kanyun.kace.KaceViewUtils
import com.cydalin.wutsapper.android.R

import mt.cydalin.baselibrary.utils.SaveUtils

/**
 * 应用菜单 弹窗
 */
class AppMenuPopupWindows(private val onWebMenuClickListener: OnAppMenuClickListener) {

    /**
     * Stays null until the first show, and its being null is what triggers the one-time setup
     * there.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Assigned only during that first-show setup, so it must not be read before showPopupWindow
     * has run once.
     */
    private lateinit var contentView: View

    /**
     * 点击应用回调 ，0:wts 1:bz 2:tg 3:qr
     */
    interface OnAppMenuClickListener {
        /**
         * Receives 0 to 3 in the order of the menu rows, after the popup has already been
         * dismissed.
         */
        fun chooseApp(index: Int)
        /**
         * Called on every dismissal: a row pick, dismiss(), a touch outside or the back key.
         */
        fun onDismiss()
    }


    /**
     * 选择对应应用
     * @param index 0：wts 1：bz、2：tg、3：qr
     */
    private fun chooseApp(index: Int) {
        // Dismissing first means the listener's onDismiss runs before its chooseApp.
        popupWindow?.dismiss()
        onWebMenuClickListener.chooseApp(index)
    }

    fun dismiss() {
        popupWindow?.dismiss()
    }

    /**
     * 展示菜单
     * @param showView 锚点
     * @param transType 当前选中的应用
     */
    fun showPopupWindow(showView: View, transType: Int = SaveUtils.getTransType()) {
        if (popupWindow == null) {
            //设置View
            contentView = LayoutInflater.from(showView.context)
                .inflate(2131493091, null)

            // 初始化PopupWindow
            popupWindow = PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setOnDismissListener {

                }
            }

            // 设置PopupWindow的属性
            popupWindow?.isOutsideTouchable = true
            // Being focusable as well as outside-touchable lets an outside touch or a back press
            // close the menu.
            popupWindow?.isFocusable = true

            // 设置透明背景
            popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            //item点击事件
            KaceViewUtils.findViewById(contentView, R.id.linWTs, LinearLayout::class.java).setOnClickListener { chooseApp(0) }
            KaceViewUtils.findViewById(contentView, R.id.linBz, LinearLayout::class.java).setOnClickListener { chooseApp(1) }
            KaceViewUtils.findViewById(contentView, R.id.linTg, LinearLayout::class.java).setOnClickListener { chooseApp(2) }
            KaceViewUtils.findViewById(contentView, R.id.linQr, LinearLayout::class.java).setOnClickListener { chooseApp(3) }

            popupWindow?.setOnDismissListener { onWebMenuClickListener.onDismiss() }
        }
        //设置选中
        KaceViewUtils.findViewById(contentView, R.id.ivCheckWTs, ImageView::class.java).visibility =
            if (transType == 0) View.VISIBLE else View.INVISIBLE
        // Together with the neighbouring lines, this shows exactly one check mark for transType 0
        // to 3. Any other value, say 5, hides all four.
        KaceViewUtils.findViewById(contentView, R.id.ivCheckBz, ImageView::class.java).visibility =
            if (transType == 1) View.VISIBLE else View.INVISIBLE
        KaceViewUtils.findViewById(contentView, R.id.ivCheckTg, ImageView::class.java).visibility =
            if (transType == 2) View.VISIBLE else View.INVISIBLE
        KaceViewUtils.findViewById(contentView, R.id.ivCheckQr, ImageView::class.java).visibility =
            if (transType != 3) View.INVISIBLE else View.VISIBLE

        // 显示PopupWindow
        popupWindow?.showAsDropDown(showView)
    }
}
