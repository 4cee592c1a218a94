/*
 * Shows the stored chats in a list and reloads them on resume and on swipe-to-refresh. A load runs
 * on BackgroundExecutor: it sleeps 800 ms, reads every chat from the chat DAO, then switches to
 * the UI thread through the activity. There it fills the adapter or shows the empty view and
 * resets ChatEditState. EditChatBean events from RxBus drive selection in ChatListAdapter and open
 * a delete confirmation dialog. Confirming deletes the selection in the background, reloads, and
 * posts DELETE_DONE; the subscription lives from onViewCreated to onDestroyView.
 */
package com.cydalin.whatsdeleted.ui

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cydalin.whatsdeleted.BackgroundExecutor
import com.cydalin.whatsdeleted.EventNames
import com.cydalin.whatsdeleted.R
import com.cydalin.whatsdeleted.bean.EditChatBean
import com.cydalin.whatsdeleted.bean.NotifyDatabase

import io.reactivex.disposables.Disposable

import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ViewDialogUtils

class ChatFragment : BaseDeleteFragment() {

    companion object {
        fun createInstance(): ChatFragment {
            val fragment = ChatFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
    /**
     * Assigned in onViewCreated and disposed in onDestroyView; being lateinit, it throws if read
     * before onViewCreated.
     */
    private lateinit var editChatDisposable: Disposable
    /**
     * Stays null if onViewCreated runs without a context; every use goes through ?., so updates
     * are then skipped.
     */
    private var adapter: ChatListAdapter? = null
    /**
     * Limits the restored-count event to one send per fragment instance, however often chats
     * reload.
     */
    private var analyticsSent = false

    private fun loadChatsDelayed() {
        // Keeps the sleep and the database read off the main thread.
        BackgroundExecutor.execute { sleepThenLoadChats() }
    }

    private fun sendRestoredCountAnalytics(countValue: Int) {
        val context = UIUtils.getContext()
        val sharedPreferences: SharedPreferences = context.getSharedPreferences(
            "whats_deleted",
            Activity.MODE_PRIVATE
        )
        val showFirstGuide: Boolean = sharedPreferences.getBoolean("show_first_guide", false)
        // No event is sent before "show_first_guide" is true, nor after one has already been sent.
        if (!showFirstGuide||analyticsSent) {
            return
        }
        // Buckets the count: 3 gives "0~5p", 8 gives "5~10p", and 11 gives "10p+".
        val eventValue = when {
            countValue in 0..5 -> "0~5p"
            countValue in 6..10 -> "5~10p"
            else -> "10p+"
        }
        DataAnalyticsUtil.sendEvent(EventNames.Restored_Chat_Number, eventValue)
        analyticsSent = true
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so chats stored while the fragment was paused show up.
        loadChatsDelayed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rvList = view.findViewById<RecyclerView>(R.id.rv_list)
        context?.let {
            rvList.layoutManager = LinearLayoutManager(it)
            adapter = ChatListAdapter(it)
            rvList.adapter = adapter
        }
        // Actions other than the four handled here, including DELETE_DONE, which this fragment
        // posts itself, fall through to the empty else branch.
        editChatDisposable = RxBus.getInstance().register(EditChatBean::class.java) { bean: EditChatBean ->
            when (bean.actionType) {
                EditChatBean.ActionType.SECELCT_ALL -> adapter?.setAllSelected(true) // 设置全选状态
                EditChatBean.ActionType.SECELCT_NONE -> adapter?.setAllSelected(false) // 设置全不选状态
                EditChatBean.ActionType.QUIT_EDIT_STATUS -> adapter?.setAllSelected(false) // 退出编辑状态
                EditChatBean.ActionType.DELETE_SECELCT -> {
                    try {
                        // 显示删除确认对话框
                        val dialog =
                            View.inflate(context, R.layout.layout_dialog_delete_sure, null)
                        val tvDeleteTips = dialog.findViewById<TextView>(R.id.tv_delete_tips)
                        tvDeleteTips.text = this@ChatFragment.getString(R.string.delete_chat_tip)
                        val mConvertCancel = dialog.findViewById<Button>(R.id.btn_dialog_cancel)
                        val mConvertOK = dialog.findViewById<Button>(R.id.btn_dialog_ok)
                        // The view argument is ignored; cancel just closes the dialog shown
                        // through ViewDialogUtils.
                        fun dismissDeleteDialog(view: View) {
                            ViewDialogUtils.getInstance().dismissCustomDialog()
                        }
                        mConvertCancel.setOnClickListener { dismissDeleteDialog(it)}
                        // Runs on the background thread. It removes the selected chats through the
                        // chat DAO and the selected files through the notify DAO, then reloads
                        // without the 800 ms pause.
                        fun deleteSelectedChats(adapter: ChatListAdapter, fragment: ChatFragment) {
                            NotifyDatabase.getInstance(UIUtils.getContext()).getChatDao().delete(adapter.getSelectedChats().toList()) // 删除聊天记录
                            NotifyDatabase.getInstance(UIUtils.getContext()).getNotifyDao().delete(adapter.getSelectedFiles())
                            fragment.loadChats()
                        }
                        // DELETE_DONE is posted and the dialog dismissed at once, before the
                        // background delete finishes; the list refreshes later, when loadChats
                        // completes.
                        fun confirmDelete(fragment: ChatFragment, view: View) {
                            fragment.adapter?.let { adapter ->
                                BackgroundExecutor.execute { deleteSelectedChats(adapter, fragment) }
                            }

                            val deleteDoneBean = EditChatBean()
                            deleteDoneBean.actionType = EditChatBean.ActionType.DELETE_DONE
                            RxBus.getInstance().post(deleteDoneBean)
                            ViewDialogUtils.getInstance().dismissCustomDialog()
                        }
                        mConvertOK.setOnClickListener { confirmDelete(this@ChatFragment,it) }
                        // With no activity (fragment detached), no dialog is shown.
                        activity?.let { ViewDialogUtils.getInstance().showCustomWrapDialog(dialog, it, false) }
                    } catch (e: Exception) {
                        // Inflation or lookup failures are printed, and the delete request is
                        // dropped.
                        e.printStackTrace()
                    }
                }
                else -> {}
            }
        }
        fun onSwipeRefresh(fragment: ChatFragment) {
            fragment.loadChatsDelayed()
        }

        // Pull-to-refresh uses the same delayed load, whose completion clears the refreshing
        // indicator.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { onSwipeRefresh(this@ChatFragment) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RxBus.getInstance().unregister(editChatDisposable)
    }

    private fun sleepThenLoadChats() {
        try {
            // An interrupted sleep is only logged, and loading continues.
            Thread.sleep(800)
        } catch (e: Exception) {
            KLog.v("sleep error")
        }
        loadChats()
    }

    private fun loadChats() {
        // Runs off the main thread and reads the whole chat table on every load.
        val notifies = NotifyDatabase.getInstance(UIUtils.getContext()).getChatDao().all
        // Without an activity nothing is updated, analytics included.
        activity?.let {
            sendRestoredCountAnalytics(notifies.size)
            // Every reload leaves edit mode and resets the shared ChatEditState position to 0.
            ChatEditState.getInstance().editMode = false
            ChatEditState.getInstance().position = 0
            fun refreshChatList(fragment: ChatFragment) {
                // Checks again on the UI thread because the view may have been destroyed during
                // the background load.
                if (fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    // An empty result shows the empty view but leaves the adapter's previous data
                    // and ChatEditState.count unchanged.
                    if (notifies.isNullOrEmpty()) {
                        fragment.showEmptyView(1)
                    } else {
                        fragment.showList()
                        fragment.adapter?.data = notifies
                        fragment.adapter?.notifyDataSetChanged()
                        // Records how many chats are shown; for example, loading 7 rows sets count
                        // to 7.
                        ChatEditState.getInstance().count = notifies.size
                    }
                    // Stops the refresh indicator in both branches.
                    fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }
            it.runOnUiThread { refreshChatList(this@ChatFragment) }
        }
    }
}
