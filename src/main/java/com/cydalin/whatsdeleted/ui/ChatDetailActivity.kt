/*
 * Shows the stored records of one chat in a list and lets the user switch between all records and
 * a filtered set, multi-select and delete records, or export the chat as a text file shared
 * through a chooser. Each onResume calls requestData(true), which queries the DAO in a coroutine,
 * hands the result to ChatAdapter on the main thread and then scrolls to the record given by
 * lastId, or to the end. scrollToItem and the scroll listener share pendingScroll and scrollTarget
 * to finish a scroll in two steps. After a delete, the chat's summary entry in the chat table is
 * rebuilt from the newest remaining record, or removed if none remain.
 */
package com.cydalin.whatsdeleted.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.cydalin.whatsdeleted.EventNames
import com.cydalin.whatsdeleted.FileShareUtils
import com.cydalin.whatsdeleted.R
import com.cydalin.whatsdeleted.bean.NotifyDatabase
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ChatItem
import model.ChatNotifyEntity
import model.ChatRecord
import model.CloseEvent
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ViewDialogUtils

class ChatDetailActivity : BaseActivity() {

    /**
     * Taken from the launch intent; while it stays empty, requestData skips the query and the list
     * never loads.
     */
    var chatName: String = ""
        private set
    /**
     * Toggled by the select icon. When true, queries use queryRecords(chatName, true) instead of
     * queryAllRecords. This is separate from the adapter's multi-select state.
     */
    private var selectMode = false
    var searchKey: String = ""
        private set
    /**
     * Id of the record to scroll to on the first load; 0, the default when the extra is absent,
     * means scroll to the last record instead.
     */
    var lastId = 0
        private set

    /**
     * Set by scrollToItem when the target lies below the visible rows; the scroll listener
     * finishes the scroll once scrolling goes idle.
     */
    private var pendingScroll = false
    private var scrollTarget = 0

    /**
     * Guards against a second export while one is still writing; it is cleared on the main thread
     * in the success and IOException paths.
     */
    private var exporting = false

    val chatAdapter = ChatAdapter(this)

    override fun layoutId(): Int {
        return R.layout.activity_chat_detail
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The title and chatName are only set when the extra is present.
        val name = intent.getStringExtra(KEY_CHAT_NAME)
        if (name != null) {
            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.text = name
            chatName = name
        }

        val searchKeyValue = intent.getStringExtra(KEY_SEARCH_KEY)
        if (searchKeyValue != null) {
            searchKey = searchKeyValue
        }

        lastId = intent.getIntExtra(KEY_LAST_ID, 0)

        val ivBack = findViewById<ImageView>(R.id.fl_back)
        ivBack.setOnClickListener { view -> onBackClick(view) }

        val rvChatDetail = findViewById<RecyclerView>(R.id.rv_chat_detail)
        rvChatDetail.layoutManager = LinearLayoutManager(this)
        chatAdapter.setOnChangeListener(object : ChatAdapter.OnChangeListener {
            // Posts a CloseEvent carrying type 1 and the given time, then closes this screen.
            override fun onClosed(time: String) {
                RxBus.getInstance().post(CloseEvent(1, time))
                finish()
            }

            // The selection count replaces the chat name in the title; at zero the delete icon is
            // disabled and shows its greyed drawable.
            override fun onSelectionCount(count: Int) {
                findViewById<TextView>(R.id.tvTitle).text = count.toString()
                findViewById<ImageView>(R.id.delete_chat).isEnabled = count != 0
                if (count != 0) {
                    findViewById<ImageView>(R.id.delete_chat).setImageDrawable(resources.getDrawable(R.drawable.ic_deleted_delete))
                } else {
                    findViewById<ImageView>(R.id.delete_chat).setImageDrawable(resources.getDrawable(R.drawable.ic_deleted_delete_uneable))
                }
            }

            // Switches the toolbar into its selection layout: chat icon hidden, delete shown,
            // select and export hidden, title starting at "1". onBackClick reverses each of these
            // changes.
            override fun onSelectionCleared() {
                findViewById<ImageView>(R.id.iv_chat_icon).visibility = View.GONE
                if (findViewById<ImageView>(R.id.delete_chat) != null) {
                    findViewById<ImageView>(R.id.delete_chat).visibility = View.VISIBLE
                }
                if (findViewById<ImageView>(R.id.change_select) != null) {
                    findViewById<ImageView>(R.id.change_select).visibility = View.GONE
                }
                if (findViewById<ImageView>(R.id.export_chat) != null) {
                    findViewById<ImageView>(R.id.export_chat).visibility = View.GONE
                }
                findViewById<TextView>(R.id.tvTitle).text = "1"
            }
        })
        rvChatDetail.adapter = chatAdapter
        // Second half of the two-step scroll. When smoothScrollToPosition only brings the target
        // into view, this listener realigns it once scrolling stops.
        rvChatDetail.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The flag is cleared before the call because scrollToItem may set it again if the
                // target is still below the last visible row, so the listener keeps stepping until
                // the target is in range.
                if (pendingScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pendingScroll = false
                    scrollToItem(recyclerView, scrollTarget)
                }
            }
        })
        bindClickListeners()
    }

    override fun initView() {
    }

    private fun bindClickListeners() {
        val ivSelect = findViewById<ImageView>(R.id.change_select)
        ivSelect.setOnClickListener { view -> onChangeSelectClick(view) }

        val ivExport = findViewById<ImageView>(R.id.export_chat)
        ivExport.setOnClickListener { view -> onExportClick(view) }

        val ivDeleteChat = findViewById<ImageView>(R.id.delete_chat)
        ivDeleteChat.setOnClickListener { view -> onDeleteClick(view) }
    }

    @SensorsDataInstrumented
    private fun onChangeSelectClick(view: View) {
        // A pending scroll target is dropped so it cannot fire against the reloaded list, and
        // requestData(false) reloads without any automatic scroll.
        selectMode = !selectMode
        if (selectMode) {
            findViewById<ImageView>(R.id.change_select).setImageDrawable(resources.getDrawable(R.drawable.ic_deleted_select1))
        } else {
            findViewById<ImageView>(R.id.change_select).setImageDrawable(resources.getDrawable(R.drawable.ic_deleted_select2))
        }
        scrollTarget = 0
        pendingScroll = false
        requestData(false)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onExportClick(view: View) {
        // Every early return still reports the click to analytics, matching the normal exit at the
        // end.
        if (exporting) {
            // 防止重复操作
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }
        // The item list is read on the main thread before the IO coroutine starts, so the file
        // reflects the list as it was at the moment of the tap.
        val records = chatAdapter.getItems()
        // Emptiness is judged by the placeholder's visibility, which only showEmptyState sets.
        if (findViewById<LinearLayout>(R.id.ll_empty).visibility == View.VISIBLE) {
            Toast.makeText(this, getString(R.string.share_message_empty_tip), Toast.LENGTH_SHORT).show()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }

        exporting = true

        launch(Dispatchers.IO) {
            // The name has minute precision (yyyyMMddHHmm), so two exports in the same minute use
            // the same file, and the older one is deleted first.
            val newFile = File(getExternalFilesDir("share")!!.absolutePath + "/wutsapper_" + formatFullTime(System.currentTimeMillis()) + ".txt")
            if (newFile.exists()) {
                newFile.delete()
            }
            var fw: FileWriter? = null
            try {
                // The writer opens in append mode, but since the old file was just deleted, it
                // starts from an empty file.
                fw = FileWriter(newFile, true)
                for (r: ChatItem in records) {
                    // Status items are written as their text alone; other items become "HH:mm
                    // sender: content" lines.
                    if (r.isStatus) {
                        fw.write(r.statusText + "\n")
                    } else {
                        fw.write(formatTime(r.time) + " " + r.sender + ": " + r.content + "\n")
                    }
                }

                withContext(Dispatchers.Main) {
                    if (isActive) {
                        exporting = false
                        DataAnalyticsUtil.sendEvent(EventNames.Export_chat)
                        // Builds the share intent for the file through FileShareUtils and shows it
                        // inside a system chooser.
                        startActivity(Intent.createChooser(FileShareUtils.getShareIntent(UIUtils.getContext(), newFile), getString(R.string.choose_share_to)))
                    }
                }
            } catch (e: IOException) {
                KLog.e("exception:", e.toString())
                // An IOException shows no share sheet; it only logs and clears the guard so export
                // can be tried again.
                withContext(Dispatchers.Main) { exporting = false }
            } finally {
                // The writer is always closed here, and any error while flushing or closing is
                // ignored.
                try {
                    fw?.flush()
                    fw?.close()
                } catch (e: Exception) {
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onDeleteClick(view: View) {
        try {
            // Builds a confirmation dialog; only its OK button leads to deleteSelected.
            val dialogView = View.inflate(getContext(), R.layout.layout_dialog_delete_sure, null)
            val btnCancel: Button = dialogView.findViewById(R.id.btn_dialog_cancel)
            val btnOk: Button = dialogView.findViewById(R.id.btn_dialog_ok)
            btnCancel.setOnClickListener { v -> onDialogCancelClick(v) }
            btnOk.setOnClickListener { v -> onDialogConfirmClick(v) }
            ViewDialogUtils.getInstance().showCustomWrapDialog(dialogView, this, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onDialogCancelClick(view: View) {
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }

    private fun onDialogConfirmClick(view: View) {
        DataAnalyticsUtil.sendEvent(EventNames.Click_Chat_Detail_Delete)
        // The delete runs in a coroutine, so the dialog is dismissed right away without waiting
        // for it to finish.
        deleteSelected()
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }

    @SensorsDataInstrumented
    private fun onBackClick(view: View) {
        // In selection mode, back leaves selection and restores the normal toolbar and chat name;
        // outside selection mode, it closes the screen.
        if (chatAdapter.isSelecting()) {
            chatAdapter.exitSelectMode()
            findViewById<ImageView>(R.id.iv_chat_icon).visibility = View.VISIBLE
            if (findViewById<ImageView>(R.id.delete_chat) != null) {
                findViewById<ImageView>(R.id.delete_chat).visibility = View.GONE
            }
            if (findViewById<ImageView>(R.id.change_select) != null) {
                findViewById<ImageView>(R.id.change_select).visibility = View.VISIBLE
            }
            if (findViewById<ImageView>(R.id.export_chat) != null) {
                findViewById<ImageView>(R.id.export_chat).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tvTitle).text = chatName
        } else {
            finish()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    override fun initData() {
    }

    /**
     * Gives only hour and minute for export lines, so the day is not part of each line.
     */
    private fun formatTime(time: Long): String {
        val format = SimpleDateFormat("HH:mm")
        return format.format(time)
    }

    private fun formatFullTime(time: Long): String {
        val format = SimpleDateFormat("yyyyMMddHHmm")
        return format.format(time)
    }

    /**
     * isFirst is true only when called from onResume, so the automatic scroll runs on every
     * resume, but not after the select-mode toggle.
     */
    private fun requestData(isFirst: Boolean) {
        if (chatName.isNotEmpty()) {
            // 子线程
            launch {
                val records: List<ChatRecord> = if (selectMode) {
                    NotifyDatabase.getInstance(UIUtils.getContext()).getNotifyDao().queryRecords(chatName, selectMode)
                } else {
                    NotifyDatabase.getInstance(UIUtils.getContext()).getNotifyDao().queryAllRecords(chatName)
                }
                // 主线程
                withContext(Dispatchers.Main) {
                    if (isActive) {
                        // An empty result shows the placeholder and leaves the adapter's old items
                        // in place, hidden.
                        if (!records.isEmpty()) {
                            showEmptyState(false)
                            chatAdapter.updateRecords(records, searchKey)
                            if (isFirst) {
                                val rvChatDetail = findViewById<RecyclerView>(R.id.rv_chat_detail)
                                if (lastId > 0) {
                                    val items = chatAdapter.getItems()
                                    // The id is searched in the adapter's items after
                                    // updateRecords, not in the raw records; if no match is found,
                                    // no scroll happens.
                                    val position = items.indexOfLast { it.id == lastId }
                                    if (position >= 0) {
                                        scrollToItem(rvChatDetail, position)
                                    }
                                } else {
                                    // Without a lastId, the list scrolls to the index of the last
                                    // fetched record.
                                    scrollToItem(rvChatDetail, records.size - 1)
                                }
                            }
                        } else {
                            showEmptyState(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the target with the layout positions of the first and last attached children, which
     * mark the visible range.
     */
    private fun scrollToItem(rvChatDetail: RecyclerView, position: Int) {
        val firstVisible = rvChatDetail.getChildLayoutPosition(rvChatDetail.getChildAt(0))
        val lastVisible = rvChatDetail.getChildLayoutPosition(rvChatDetail.getChildAt(rvChatDetail.childCount - 1))
        if (position < firstVisible) {
            // 目标在第一条之上 → 向上滚动到目标
            rvChatDetail.smoothScrollToPosition(position)
        } else if (position > lastVisible) {
            // 目标在最后一条之下 → 等滚动停止后再滚动到目标
            rvChatDetail.smoothScrollToPosition(position)
            scrollTarget = position
            pendingScroll = true
        } else {
            // 目标在可见范围内 → 直接滚动到该 item 的顶部
            val idx = position - firstVisible
            if (idx >= 0 && idx < rvChatDetail.childCount) {
                rvChatDetail.smoothScrollBy(0, rvChatDetail.getChildAt(idx).top)
            }
        }
    }

    private fun showEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_chat_detail).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_chat_detail).visibility = View.VISIBLE
        }
    }

    /**
     * Deletes the selected records, reloads the list for the current mode, then rebuilds the chat
     * summary from the full record set, all in one coroutine.
     */
    private fun deleteSelected() {
        launch {
            val dao = NotifyDatabase.getInstance(UIUtils.getContext())
            dao.getNotifyDao().deleteRecords(chatAdapter.getSelectedItems().toList())
            val records: List<ChatRecord> = if (selectMode) {
                dao.getNotifyDao().queryRecords(chatName, selectMode)
            } else {
                dao.getNotifyDao().queryAllRecords(chatName)
            }
            // Queried apart from records because the summary must reflect the whole chat even when
            // selectMode filters the list.
            val allRecords: List<ChatRecord> = dao.getNotifyDao().queryAllRecords(chatName)
            if (allRecords.isEmpty()) {
                dao.getChatDao().deleteChat(chatName)
            } else {
                // The last element of queryAllRecords is used as the newest record for the
                // summary.
                val record = allRecords[allRecords.size - 1]

                val entity = ChatNotifyEntity()
                entity.chatName = record.chatName
                entity.sender = record.sender
                entity.time = record.time
                entity.content = record.content
                entity.type = record.type
                entity.path = record.path
                // The summary's count is reset to 0 after a delete.
                entity.count = 0
                entity.extra = record.extra

                // Inserts a new summary when none exists; otherwise it updates the first match,
                // keeping that match's id.
                val chatRecords: List<ChatNotifyEntity> = dao.getChatDao().queryChat(record.chatName)
                if (chatRecords.isEmpty()) {
                    KLog.d("WhatsappNotify", "this is new chat:$record")
                    dao.getChatDao().insertChat(entity)
                } else {
                    entity.id = chatRecords[0].id
                    KLog.d("WhatsappNotify", "update chat:$record")
                    dao.getChatDao().updateChat(entity)
                }
            }
            // 主线程
            withContext(Dispatchers.Main) {
                if (isActive) {
                    if (!records.isEmpty()) {
                        showEmptyState(false)
                        chatAdapter.updateRecords(records, searchKey)
                    } else {
                        showEmptyState(true)
                    }
                    val tvTitle = findViewById<TextView>(R.id.tvTitle)
                    // The title is set straight to "0" without going through onSelectionCount, so
                    // the delete icon is not updated here.
                    tvTitle.text = "0"
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so the list reflects records stored while the screen was in the
        // background.
        requestData(true)
    }

    companion object {
        private const val KEY_CHAT_NAME = "chat_name"
        private const val KEY_LAST_ID = "last_id"
        private const val KEY_SEARCH_KEY = "search_key"

        /**
         * Opens without a lastId, so the first load scrolls to the last record.
         */
        fun startChat(activity: Context, chatName: String, searchKey: String) {
            val intent = Intent(activity, ChatDetailActivity::class.java)
            intent.putExtra(KEY_CHAT_NAME, chatName)
            intent.putExtra(KEY_SEARCH_KEY, searchKey)
            activity.startActivity(intent)
        }

        /**
         * Also passes a record id, so the first load scrolls to the last item with that id, if it
         * is found.
         */
        fun startChatWithLastId(activity: Context, chatName: String, searchKey: String, id: Int) {
            val intent = Intent(activity, ChatDetailActivity::class.java)
            intent.putExtra(KEY_CHAT_NAME, chatName)
            intent.putExtra(KEY_SEARCH_KEY, searchKey)
            intent.putExtra(KEY_LAST_ID, id)
            activity.startActivity(intent)
        }
    }

}
