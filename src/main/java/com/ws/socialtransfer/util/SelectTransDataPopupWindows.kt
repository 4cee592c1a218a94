package com.ws.socialtransfer.util

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.ws.socialtransfer.R

/**
 * The drop-down under the data page's time field: All, last 3 years, last year, last 3 months
 * (time tags 0 to 3). Picking one closes it and reports the tag; closing it in any way reports
 * onDismiss. The current choice is marked.
 */
class SelectTransDataPopupWindows(private val listener: TimeChooseListener) {

    interface TimeChooseListener {
        fun chooseTime(timeTag: Int)
        fun onDismiss()
    }

    private var popupWindow: PopupWindow? = null
    private var options: List<TextView> = emptyList()
    private var selected = 0

    /** Marks the option of the given time tag as the current one. */
    fun select(timeTag: Int) {
        selected = timeTag
        options.forEachIndexed { index, option -> option.isSelected = index == selected }
    }

    /** Shows the options right under the anchor, as wide as it. */
    fun showAt(anchor: View) {
        val popup = popupWindow ?: create(anchor)
        popup.width = anchor.width
        select(selected)
        popup.showAsDropDown(anchor)
    }

    private fun create(anchor: View): PopupWindow {
        val content = LayoutInflater.from(anchor.context).inflate(R.layout.to_ios_popup_select_time, null)
        options = listOf(
            content.findViewById(R.id.tvTimeAll),
            content.findViewById(R.id.tvTime3Year),
            content.findViewById(R.id.tvTime1Year),
            content.findViewById(R.id.tvTime3Month)
        )
        val popup = PopupWindow(content, anchor.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.isOutsideTouchable = true
        popup.setOnDismissListener { listener.onDismiss() }
        options.forEachIndexed { index, option ->
            option.setOnClickListener {
                select(index)
                popup.dismiss()
                listener.chooseTime(index)
            }
        }
        popupWindow = popup
        return popup
    }
}
