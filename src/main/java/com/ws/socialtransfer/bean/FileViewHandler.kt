/*
 * View holder for one file row that looks up an icon, name, content, time text and a divider line
 * once, when the holder is constructed.
 */
package com.ws.socialtransfer.bean

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ws.socialtransfer.R

class FileViewHandler(val view: View):BaseViewHolder(view)  {
    val ivImageIcon: ImageView = view.findViewById<ImageView>(R.id.image_icon)
    val tvTxtName: TextView = view.findViewById<TextView>(R.id.text_name)
    val tvTxtContent: TextView = view.findViewById<TextView>(R.id.text_content)
    /**
     * Unlike CallLogViewHandler, the time slot in this row is text rather than an image.
     */
    val tvTxtContentTime: TextView = view.findViewById<TextView>(R.id.text_content_time)
    val viewLine: View = view.findViewById<View>(R.id.viewLine)
}
