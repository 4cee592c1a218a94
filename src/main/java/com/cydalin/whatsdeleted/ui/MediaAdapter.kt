/*
 * Backs a RecyclerView of media items, each row showing the file name, its time and a Glide
 * thumbnail, with a checkbox for selection. Row taps, selectAll, setData and release all change
 * selectedItems and then write its size into the shared MediaState singleton, so the host can read
 * the count without asking the adapter. getSelectedPaths turns the selection into file paths. A
 * row counts as selected through the set's contains, so it follows MediaItem's equality.
 */
package com.cydalin.whatsdeleted.ui

import com.cydalin.whatsdeleted.bean.MediaItem
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydalin.whatsdeleted.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The media files of deleted messages, with a thumbnail; taps toggle the selection that delete
 * and share act on.
 */
class MediaAdapter(private val context: Context) : RecyclerView.Adapter<MediaAdapter.Holder>() {

    val data: MutableList<MediaItem> = mutableListOf()

    /**
     * A LinkedHashSet keeps insertion order, so getSelectedPaths lists paths in the order the
     * items were tapped, or in list order after selectAll(true).
     */
    val selectedItems: MutableSet<MediaItem> = LinkedHashSet()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.iv_media_thumb)
        val name: TextView = view.findViewById(R.id.tv_media_name)
        val time: TextView = view.findViewById(R.id.tv_media_time)
        val check: CheckBox = view.findViewById(R.id.cb_media_select)
    }

    fun setData(list: List<MediaItem>) {
        data.clear()
        data.addAll(list)
        selectedItems.clear()
        MediaState.get().selectedCount = 0
    }

    fun selectAll(all: Boolean) {
        selectedItems.clear()
        if (all) {
            selectedItems.addAll(data)
        }
        MediaState.get().selectedCount = selectedItems.size
        notifyDataSetChanged()
    }

    fun getSelectedPaths(): List<String> = selectedItems.map { it.path }

    /** Drops the items and the selection when the list goes away. */
    fun release() {
        data.clear()
        selectedItems.clear()
        MediaState.get().selectedCount = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_deleted_media, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        val file = File(item.path)
        holder.name.text = file.name
        // item.time is taken as milliseconds since the epoch and shown in the device's default
        // time zone.
        holder.time.text = SimpleDateFormat("yyyy/MM/dd HH:mm").format(Date(item.time))
        Glide.with(context).load(file).into(holder.thumb)
        holder.check.isChecked = selectedItems.contains(item)
        holder.itemView.setOnClickListener {
            // remove returns false when the item was not selected, so one tap unselects a selected
            // item and selects any other.
            if (!selectedItems.remove(item)) {
                selectedItems.add(item)
            }
            MediaState.get().selectedCount = selectedItems.size
            // The position is read when the tap happens, because the row may have moved since it
            // was bound.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    override fun getItemCount(): Int = data.size
}
