/*
 * Shows the call logs stored in the message-store database as a vertical list. initData creates
 * the adapter and initView calls loadMedia, which binds the list and then loads the records in a
 * coroutine. While the query runs a loading dialog is shown, and the main thread closes it and
 * hands the records to the adapter.
 */
package com.ws.socialtransfer.activity.file_display

import adapter.CallLogAdapter
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AppBaseActivity
import com.ws.socialtransfer.util.CallLogLoader
import kotlinx.android.synthetic.main.to_ios_activity_image_and_video_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * 通话记录
 *
 */
class CallLogListActivity : AppBaseActivity() {

    /**
     * This is lateinit, so initData must create it before loadMedia binds it, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callLogListAdapter: CallLogAdapter

    override fun layoutId(): Int {
        return R.layout.to_ios_activity_image_and_video_list
    }

    override fun getMenuResId(): Int {
        return 0
    }

    override fun initData() {
        initToolBar(this, UIUtils.getString(R.string.call_logs))
        callLogListAdapter = CallLogAdapter()
        textName.visibility = View.VISIBLE
    }

    override fun initView() {
        loadMedia()
    }

    /**
     * The RecyclerView is bound first, so the list is empty until the query finishes and setList
     * fills it.
     */
    private fun loadMedia() {
        with(rvDataList) {
            layoutManager = LinearLayoutManager(this@CallLogListActivity)
            adapter = callLogListAdapter
        }
        showLoadingDialog()
        launch {
            // The query reads the database at the path from SaveUtils inside the launched
            // coroutine, not in the UI setup path.
            val endList = CallLogLoader.queryCallLogs(SaveUtils.getMsgStoreDbPath())

            // The dialog and the adapter are view state, so the result is handed back on the main
            // dispatcher.
            withContext(Dispatchers.Main) {
                dismissLoadingDialog()
                callLogListAdapter.setList(endList)
            }
        }
    }
}
