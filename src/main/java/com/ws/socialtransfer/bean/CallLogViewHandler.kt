/*
 * View holder for one call-log row that looks up an icon, name text, content text, a time image
 * and a divider line once, when the holder is constructed.
 */
package com.ws.socialtransfer.bean

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ws.socialtransfer.R

class CallLogViewHandler(val view: View):BaseViewHolder(view)  {
    val ivImageIcon: ImageView = view.findViewById<ImageView>(R.id.image_icon)
    val tvTxtName: TextView = view.findViewById<TextView>(R.id.text_name)
    val tvTxtContent: TextView = view.findViewById<TextView>(R.id.text_content)
    /**
     * Unlike FileViewHandler, the time slot in this row is an image rather than text.
     */
    val imageContentTime: ImageView = view.findViewById<ImageView>(R.id.image_content_time)
    val viewLine: View = view.findViewById<View>(R.id.viewLine)
}
