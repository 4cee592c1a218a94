/*
 * Shows the messages of one chat as a flat list with a date row between days. updateRecords
 * converts each record into a ChatItem and adds a status row whenever the day changes. The two
 * view types are chosen by isStatus. Selection lives in selecting and selected: a long press turns
 * selecting on, taps then toggle items, and each change is reported to the OnChangeListener.
 * updateRecords and exitSelectMode both reset the selection. The host reads getItems and
 * getSelectedItems, and status rows may be among them.
 */
package com.cydalin.whatsdeleted.ui

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.whatsdeleted.R
import java.text.SimpleDateFormat
import java.util.Date
import model.ChatItem
import model.ChatRecord

/**
 * The messages of one chat, oldest first, with a status row for each new day. Deleted messages
 * are marked; the search key is coloured in the text. A long press starts selecting messages;
 * a tap on a media message closes the screen to show the media.
 */
class ChatAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks go to the host screen. Only one listener is kept, and each call is skipped while
     * none is set.
     */
    interface OnChangeListener {
        /** A media message was tapped; [time] names the media item to show. */
        fun onClosed(time: String)

        /** The number of selected messages changed. */
        fun onSelectionCount(count: Int)

        /** Selecting started, with one message selected. */
        fun onSelectionCleared()
    }

    /**
     * Holds status and message rows together, so every adapter position indexes directly into this
     * list.
     */
    private val items = mutableListOf<ChatItem>()
    /**
     * Holds items from items. It is cleared whenever items is rebuilt, so it never keeps rows from
     * an earlier list.
     */
    private val selected = LinkedHashSet<ChatItem>()
    private var selecting = false
    private var searchKey = ""
    private var listener: OnChangeListener? = null

    class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sender: TextView = view.findViewById(R.id.tv_message_sender)
        val content: TextView = view.findViewById(R.id.tv_message_content)
        val time: TextView = view.findViewById(R.id.tv_message_time)
        val deleted: TextView = view.findViewById(R.id.tv_message_deleted)
    }

    class StatusHolder(view: View) : RecyclerView.ViewHolder(view) {
        val status: TextView = view.findViewById(R.id.tv_message_status)
    }

    fun setOnChangeListener(listener: OnChangeListener) {
        this.listener = listener
    }

    /** Shows [records] (oldest first), colouring [searchKey]; any selection ends. */
    fun updateRecords(records: List<ChatRecord>, searchKey: String) {
        this.searchKey = searchKey
        items.clear()
        selected.clear()
        selecting = false
        // Days are formatted in the default time zone. The input must already be oldest first, as
        // NotifyDao returns it, or a day would get more than one status row. For example, two
        // messages on one day and one on the next give five rows: status, message, message,
        // status, message.
        val dayFormat = SimpleDateFormat("yyyy/MM/dd")
        var lastDay = ""
        for (record in records) {
            val day = dayFormat.format(Date(record.time))
            if (day != lastDay) {
                val status = ChatItem()
                status.isStatus = true
                status.statusText = day
                // The status row takes the time of the first message of its day.
                status.time = record.time
                items.add(status)
                lastDay = day
            }
            val item = ChatItem()
            item.id = record.id
            item.time = record.time
            item.sender = record.sender
            item.content = record.content
            item.path = record.path
            item.isDeleted = record.isDeleted
            item.isMedia = record.isMedia
            items.add(item)
        }
        notifyDataSetChanged()
    }

    fun getItems(): List<ChatItem> = items

    fun getSelectedItems(): Set<ChatItem> = selected

    fun isSelecting(): Boolean = selecting

    fun exitSelectMode() {
        selecting = false
        selected.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = if (items[position].isStatus) TYPE_STATUS else TYPE_MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_STATUS) {
            StatusHolder(inflater.inflate(R.layout.item_deleted_status, parent, false))
        } else {
            MessageHolder(inflater.inflate(R.layout.item_deleted_message, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is StatusHolder) {
            holder.status.text = item.statusText
            return
        }
        holder as MessageHolder
        holder.sender.text = item.sender
        // Rows without a sender, such as messages from a one-to-one chat, hide the sender line
        // instead of leaving an empty gap.
        holder.sender.visibility = if (item.sender.isEmpty()) View.GONE else View.VISIBLE
        holder.content.text = highlight(item.content)
        holder.time.text = SimpleDateFormat("HH:mm").format(Date(item.time))
        holder.deleted.visibility = if (item.isDeleted) View.VISIBLE else View.GONE
        holder.itemView.setBackgroundColor(
            if (selected.contains(item)) ContextCompat.getColor(context, R.color.deleted_selected_bg) else Color.TRANSPARENT
        )
        // The click handlers capture this row's item. They read bindingAdapterPosition when the
        // click happens, because the row may have moved since it was bound.
        holder.itemView.setOnClickListener {
            if (selecting) {
                // remove returns false when the item is not selected, so one tap toggles the item
                // either way.
                if (!selected.remove(item)) {
                    selected.add(item)
                }
                notifyItemChanged(holder.bindingAdapterPosition)
                listener?.onSelectionCount(selected.size)
            } else if (item.isMedia && item.path.isNotEmpty()) {
                listener?.onClosed(item.path)
            }
        }
        // Returning true consumes the long press, so the click handler does not also fire. A long
        // press while already selecting does nothing.
        holder.itemView.setOnLongClickListener {
            if (!selecting) {
                selecting = true
                selected.clear()
                selected.add(item)
                // Every row is rebound so the selected row gets its background.
                notifyDataSetChanged()
                listener?.onSelectionCleared()
            }
            true
        }
    }

    /**
     * Colours only the first occurrence of the key, ignoring case. For example, for the text Hello
     * hello and the key HEL, the span covers characters 0 to 3.
     */
    private fun highlight(text: String): CharSequence {
        if (searchKey.isEmpty()) {
            return text
        }
        val index = text.indexOf(searchKey, ignoreCase = true)
        if (index < 0) {
            return text
        }
        val span = SpannableString(text)
        span.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.deleted_search_key)),
            index, index + searchKey.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return span
    }

    override fun getItemCount(): Int = items.size

    companion object {
        private const val TYPE_MESSAGE = 0
        private const val TYPE_STATUS = 1
    }
}
