/*
 * Shows search results as one list made of two sources: the matching chats first, then the
 * matching messages. Positions below contacts.size are chats, and the rest are offset into
 * records. Both kinds share one layout and one holder type. Each kind opens ChatDetailActivity
 * with the search key, and messages also pass their id.
 */
package com.cydalin.whatsdeleted.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.whatsdeleted.R
import model.ChatNotifyEntity
import model.ChatRecord

/**
 * Search results: first the chats whose name matches, then the messages whose text matches.
 * A chat opens that chat; a message opens its chat at that message.
 */
class ChatSearchAdapter(private val context: Context) : RecyclerView.Adapter<ChatSearchAdapter.Holder>() {

    private var contacts: List<ChatNotifyEntity> = emptyList()
    private var records: List<ChatRecord> = emptyList()
    private var searchKey = ""

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_search_title)
        val content: TextView = view.findViewById(R.id.tv_search_content)
    }

    /**
     * The lists and the key are replaced together, so positions and the key used by the click
     * handlers come from the same search.
     */
    fun updateData(contacts: List<ChatNotifyEntity>, records: List<ChatRecord>, searchKey: String) {
        this.contacts = contacts
        this.records = records
        this.searchKey = searchKey
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_deleted_search, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (position < contacts.size) {
            val chat = contacts[position]
            holder.title.text = chat.chatName
            // The typeface is set in both branches because a recycled holder keeps the style of
            // the row it showed last.
            holder.title.setTypeface(null, Typeface.BOLD)
            holder.content.text = chat.content
            holder.itemView.setOnClickListener {
                ChatDetailActivity.startChat(context, chat.chatName, searchKey)
            }
        } else {
            // Messages are offset by the number of chats. For example, with 2 chats, position 2
            // shows records[0].
            val record = records[position - contacts.size]
            holder.title.text = record.chatName
            holder.title.setTypeface(null, Typeface.NORMAL)
            holder.content.text = if (record.sender.isEmpty()) record.content else "${record.sender}: ${record.content}"
            holder.itemView.setOnClickListener {
                // The message id is passed so the chat opens at that message.
                ChatDetailActivity.startChatWithLastId(context, record.chatName, searchKey, record.id)
            }
        }
    }

    /**
     * The count is chats plus messages, which matches the split used in onBindViewHolder.
     */
    override fun getItemCount(): Int = contacts.size + records.size
}
