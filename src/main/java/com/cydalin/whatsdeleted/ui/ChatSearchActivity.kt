/*
 * Runs a live search over stored chats and contacts as the user types, showing matches in a list
 * or an empty view. Each non-blank text change cancels the previous search job and starts a new
 * one that queries two DAOs with the same text, then updates the adapter on the main thread. The
 * searchJob field is the state shared between keystrokes. A CloseEvent on RxBus finishes the
 * screen, and that subscription is released in onDestroy.
 */
package com.cydalin.whatsdeleted.ui

import model.CloseEvent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.whatsdeleted.R
import com.cydalin.whatsdeleted.bean.NotifyDatabase
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.UIUtils

class ChatSearchActivity : BaseActivity() {

    val adapter = ChatSearchAdapter(this@ChatSearchActivity)

    private lateinit var registerDisposable: Disposable

    /**
     * Holds only the latest search, so cancelling it before each new launch keeps older, slower
     * queries from overwriting newer results.
     */
    private var searchJob: Job? = null
    override fun layoutId() = R.layout.activity_chat_search

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 返回
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        //  文案编辑
        findViewById<TextEditText>(R.id.et_search_name).setOnTextChange { cs ->
            if (cs!!.isBlank().not()) {
                // Copying to a String fixes the query text at this keystroke, so the job and
                // adapter highlight use the same value.
                val nameText = cs.toString()
                searchJob?.cancel()
                searchJob = launch {
                    val list = NotifyDatabase.getInstance(UIUtils.getContext()).getNotifyDao().queryChats(nameText)
                    val contactList = NotifyDatabase.getInstance(UIUtils.getContext()).getChatDao().queryContacts(nameText)
                    // Both queries finish before this switch, so views are touched only on the
                    // main thread.
                    withContext(Dispatchers.Main) {
                        // Skip the UI update if the search was cancelled meanwhile
                        if (isActive) {
                            // The empty view appears only when both lists are empty; one contact
                            // match with zero chats still shows the list.
                            if (contactList.isEmpty() && list.isEmpty()) {
                                setEmptyViewVisible(true)
                            } else {
                                setEmptyViewVisible(false)
                                adapter.updateData(contactList, list, nameText)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            } else {
                // Cancelling here stops a pending result from replacing the empty view after the
                // field is cleared.
                searchJob?.cancel()
                setEmptyViewVisible(true)
            }
        }

        findViewById<RecyclerView>(R.id.rv_chat_search).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_chat_search).adapter = adapter

        // onDestroy unregisters this lateinit disposable, so it must be assigned before the
        // activity can be destroyed.
        registerDisposable = RxBus.getInstance().register(CloseEvent::class.java) {
            finish()
        }
    }

    private fun setEmptyViewVisible(isVisible: Boolean) {
        if (isVisible) {
            findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_chat_search).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_chat_search).visibility = View.VISIBLE
        }
    }

    override fun initView() {

    }

    override fun initData() {
    }


    override fun onDestroy() {
        super.onDestroy()
        RxBus.getInstance().unregister(registerDisposable)
    }


}
