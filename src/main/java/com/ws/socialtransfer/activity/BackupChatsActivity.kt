/*
 * Shows a toolbar titled with the chats string and a vertical list of chats loaded from the
 * message-store database at the path SaveUtils returns. The layout, list setup and title come from
 * the base activity's layoutId, initView and initData hooks.
 */
package com.ws.socialtransfer.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ws.socialtransfer.R
import com.ws.socialtransfer.util.MsgStoreUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils

class BackupChatsActivity: AppBaseActivity() {
    private lateinit var chatsListAdapter: ChatsListAdapter

    override fun initData() {
        val title = UIUtils.getString(R.string.chats)
        initToolBar(this, title)
    }

    override fun layoutId(): Int {
        return R.layout.activity_backup_chats
    }

    override fun initView() {
        chatsListAdapter = ChatsListAdapter()
        findViewById<RecyclerView>(R.id.chatsRecyclerView).layoutManager = LinearLayoutManager(getContext())
        findViewById<RecyclerView>(R.id.chatsRecyclerView).adapter = chatsListAdapter

        // The adapter is attached before loading, so setList fills a list that is already on
        // screen; the load runs on the calling thread.
        val dbPath = SaveUtils.getMsgStoreDbPath()
        chatsListAdapter.setList(MsgStoreUtil.loadMsgStore(getContext(), dbPath))
    }
}
