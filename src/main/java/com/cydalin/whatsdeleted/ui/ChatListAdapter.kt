/*
 * Lists the chats that have recorded messages, with each chat's last message, its time and its
 * new-message count. Whether chats are being selected is not kept here but in the ChatEditState
 * singleton. Binding, clicks and setAllSelected all read or write that flag. The chosen chats stay
 * in the adapter's own selected set. Because each row's checkbox visibility comes from the flag at
 * bind time, any change to editMode is followed by notifyDataSetChanged.
 */
package com.cydalin.whatsdeleted.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.whatsdeleted.R
import java.text.SimpleDateFormat
import java.util.Date
import model.ChatNotifyEntity

/**
 * The chats with recorded messages. A tap opens the chat; a long press starts selecting chats
 * (ChatEditState.editMode), and taps then toggle the selection.
 */
class ChatListAdapter(private val context: Context) : RecyclerView.Adapter<ChatListAdapter.Holder>() {

    /**
     * Assigning new data keeps only the selected chats whose id still appears in the new list.
     * Chats that have gone drop out of the selection.
     */
    var data: List<ChatNotifyEntity> = emptyList()
        set(value) {
            field = value
            selected.retainAll { chat -> value.any { it.id == chat.id } }
        }

    private val selected = LinkedHashSet<ChatNotifyEntity>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_chat_name)
        val content: TextView = view.findViewById(R.id.tv_chat_content)
        val time: TextView = view.findViewById(R.id.tv_chat_time)
        val count: TextView = view.findViewById(R.id.tv_chat_count)
        val check: CheckBox = view.findViewById(R.id.cb_chat_select)
    }

    /** Selects every chat (true) or none (false, which also ends selecting). */
    fun setAllSelected(all: Boolean) {
        // The selection is cleared first, so selecting all never mixes with an earlier partial
        // selection.
        selected.clear()
        if (all) {
            selected.addAll(data)
            ChatEditState.getInstance().editMode = true
        } else {
            ChatEditState.getInstance().editMode = false
        }
        notifyDataSetChanged()
    }

    fun getSelectedChats(): Set<ChatNotifyEntity> = selected

    /** Names of the selected chats, whose messages go with them. */
    fun getSelectedFiles(): List<String> = selected.map { it.chatName }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_deleted_chat, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val chat = data[position]
        holder.name.text = chat.chatName
        holder.content.text = if (chat.sender.isEmpty()) chat.content else "${chat.sender}: ${chat.content}"
        holder.time.text = SimpleDateFormat("MM/dd HH:mm").format(Date(chat.time))
        holder.count.text = chat.count.toString()
        holder.count.visibility = if (chat.count > 0) View.VISIBLE else View.GONE
        // The checkboxes follow the shared edit flag, so they show or hide for every row at once.
        val editMode = ChatEditState.getInstance().editMode
        holder.check.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.check.isChecked = selected.contains(chat)
        holder.itemView.setOnClickListener {
            // The edit flag is read when the click happens rather than when the row was bound, so
            // a row bound before editing started still toggles.
            if (ChatEditState.getInstance().editMode) {
                toggle(chat, holder.bindingAdapterPosition)
            } else {
                // The chat opens with an empty search key, so no text is coloured.
                ChatDetailActivity.startChat(context, chat.chatName, "")
            }
        }
        holder.itemView.setOnLongClickListener {
            if (!ChatEditState.getInstance().editMode) {
                ChatEditState.getInstance().editMode = true
                // Records the row the edit started from in ChatEditState, where the host can read
                // it.
                ChatEditState.getInstance().position = holder.bindingAdapterPosition
                selected.add(chat)
                notifyDataSetChanged()
            }
            true
        }
    }

    private fun toggle(chat: ChatNotifyEntity, position: Int) {
        // remove returns false when the chat is not selected, so one call toggles it either way,
        // and only that row is redrawn.
        if (!selected.remove(chat)) {
            selected.add(chat)
        }
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = data.size
}
