/*
 * Shows media items from a local database in a RecyclerView and lets the user select, delete and
 * share them. Each reload queries the file DAO on BackgroundExecutor, can report an analytics
 * bucket of the item count, and then hands the list to updateList on the UI thread. Reloads start
 * on resume, on swipe-to-refresh and after a confirmed delete. RxBus subscriptions made in
 * onViewCreated and released in onDestroyView carry two things: a CloseEvent value that picks a
 * highlighted item to scroll to, and EditMediaBean actions that drive selection, the delete dialog
 * and sharing.
 */
package com.cydalin.whatsdeleted.ui

import model.CloseEvent
import com.cydalin.whatsdeleted.bean.MediaItem
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cydalin.whatsdeleted.BackgroundExecutor
import com.cydalin.whatsdeleted.EventNames
import com.cydalin.whatsdeleted.FileShareUtils
import com.cydalin.whatsdeleted.R
import com.cydalin.whatsdeleted.bean.EditMediaBean
import com.cydalin.whatsdeleted.bean.EditMediaBean.ActionType
import com.cydalin.whatsdeleted.bean.NotifyDatabase
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.layout_fragment_base_deleted.*
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ViewDialogUtils

class MediaFragment : BaseDeleteFragment() {


    private var adapter: MediaAdapter? = null

    private lateinit var registerDisposable: Disposable

    /**
     * Set when the target lies below the visible rows, so the scroll listener can realign it at
     * clickPosition once scrolling goes idle.
     */
    private var isFound = false
    private var clickPosition = 0

    /**
     * Limits the count report to once per fragment instance.
     */
    private var hasShowGuide = false


    companion object {
        fun newInstance(): MediaFragment {
            val fragment = MediaFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * 上报删除文件的数量事件
     */
    private fun reportDeleteFilesCount(size: Int) {
        val context: Context = UIUtils.getContext()
        val sp = context.getSharedPreferences("whats_deleted", Context.MODE_PRIVATE)
        // Nothing is reported until the "show_first_guide" flag has been stored as true.
        val isShowGuide = sp.getBoolean("show_first_guide", false)

        if (isShowGuide && !hasShowGuide) {
            // Bucket edges are inclusive: 10 items gives "0-10p", 11 gives "10-20p", and 21 gives
            // "20p+".
            when (size) {
                in 0..10 -> {
                    DataAnalyticsUtil.sendEvent(EventNames.restoredMediaNumber, "0-10p")
                }
                in 11..20 -> {
                    DataAnalyticsUtil.sendEvent(EventNames.restoredMediaNumber, "10-20p")
                }
                else -> {
                    DataAnalyticsUtil.sendEvent(EventNames.restoredMediaNumber, "20p+")
                }
            }
            hasShowGuide = true
        }
    }

    private fun reloadMedia() {
        val dao = NotifyDatabase.getInstance(UIUtils.getContext()).fileDao
        // Runs the database query on the calling thread, which is why every caller wraps
        // reloadMedia in BackgroundExecutor.
        val mediaList = dao.queryMedia(true)
        // If the fragment is detached, the count is not reported and the list is not updated.
        activity?.run {
            reportDeleteFilesCount(mediaList.size)
            runOnUiThread { updateList(mediaList) }
        }
    }

    private fun updateList(list: List<MediaItem>?) {
        // The shared MediaState is cleared before the view check, so the counters reset even when
        // the view is already gone.
        MediaState.get().refreshing = false
        MediaState.get().selectedCount = 0
        // The load is asynchronous and can finish after onDestroyView, when the synthetic view
        // lookup yields null.
        if (swipeRefresh == null) return

        if (!list.isNullOrEmpty()) {
            showList()
            adapter?.setData(list)
            MediaState.get().totalCount = list.size
            adapter?.notifyDataSetChanged()
            //查找列表中需要高亮位置滚动到的 item 项
            adapter?.data
                ?.find { it.highlighted && it.path == smoothDateTime }
                ?.let { item ->
                    smoothDateTime = ""
                    // smoothDateTime is cleared first so the scroll to a CloseEvent target happens
                    // only once per event.
                    scrollToPosition(rv_list, adapter!!.data.indexOf(item))
                }
        } else showEmptyView(1)

        swipeRefresh.isRefreshing = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the adapter and both RxBus subscriptions made in onViewCreated, so events can
        // no longer reach a destroyed view.
        adapter?.release()
        RxBus.getInstance().unregister(registerDisposable)
        RxBus.getInstance().unregister(editMediaDisposable)
    }

    override fun onResume() {
        super.onResume()
        KLog.v("onResume")
        // Sharing leaves the screen and comes back through onResume, and this flag skips that
        // single reload.
        if (shareStarted) {
            //刚发起过分享，不用重新重载
            shareStarted = false
        } else {//防止仪用分享进出导致也去重载
            BackgroundExecutor.execute { reloadMedia() }
        }
    }

    /**
     * With rows 5 to 12 visible, position 8 scrolls by the top of child 3 so the row lands at the
     * top. Position 2 uses smoothScrollToPosition. Position 20 also uses smoothScrollToPosition,
     * which only brings the row into view, so isFound makes the idle listener call this again to
     * align it to the top.
     */
    private fun scrollToPosition(rv: RecyclerView, position: Int) {
        val firstPosition = rv.getChildLayoutPosition(rv.getChildAt(0))
        val lastPosition = rv.getChildLayoutPosition(rv.getChildAt(rv.childCount - 1))
        if (position < firstPosition) rv.smoothScrollToPosition(position)
        else if (position <= lastPosition) {
            (position - firstPosition)
                .takeIf { it >= 0 && it < rv.childCount }
                ?.also { rv.smoothScrollBy(0, rv.getChildAt(it).top) }
        } else {
            rv.smoothScrollToPosition(position)
            clickPosition = position
            isFound = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        iv_empty.setImageDrawable(resources.getDrawable(R.drawable.empty_media))
        tv_empty_title.text = getString(R.string.no_media_data_title)
        tv_empty_tip.text = getString(R.string.no_media_data_tip)

        val rvList: RecyclerView = view.findViewById(R.id.rv_list)
        // If the context is null, no adapter is created, and every later adapter?. call does
        // nothing.
        context?.let { ctx ->
            rvList.layoutManager = LinearLayoutManager(ctx)
            rvList.adapter = MediaAdapter(ctx).also { adapter = it }
            rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (isFound && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        isFound = false
                        //找到之后再重定位当前项
                        scrollToPosition(recyclerView, clickPosition)
                    }
                }
            })
        }
        // Stores the event's dateTime, which updateList later compares with item paths on the next
        // reload.
        registerDisposable = RxBus.getInstance().register(CloseEvent::class.java) {
            KLog.d("smooth move to position")
            smoothDateTime = it.dateTime
        }
        editMediaDisposable = RxBus.getInstance().register(EditMediaBean::class.java){
            handleEditAction(it)
        }

        swipeRefresh.setOnRefreshListener { onRefresh() }
    }

    private lateinit var editMediaDisposable: Disposable

    /**
     * The SECELCT_* names are used as the enum declares them; actions not listed here are ignored.
     */
    private fun handleEditAction(editBean: EditMediaBean) {
        when (editBean.actionType) {
            ActionType.SECELCT_ALL -> {
                adapter?.selectAll(true)
            }
            ActionType.QUIT_EDIT_STATUS, ActionType.SECELCT_NONE -> {
                adapter?.selectAll(false)
            }
            ActionType.DELETE_SECELCT -> {
                // Failures such as requireActivity on a detached fragment are printed and
                // swallowed, so no dialog appears.
                try {
                    val v = View.inflate(context, R.layout.layout_dialog_delete_sure, null)
                    val tvDeletePrompt: TextView = v.findViewById(R.id.tv_delete_tips)
                    tvDeletePrompt.text=getString(R.string.delete_meida_tip)
                    val btnCancel: Button = v.findViewById(R.id.btn_dialog_cancel)
                    val btnConfirm: Button = v.findViewById(R.id.btn_dialog_ok)

                    btnCancel.setOnClickListener { onCancelDelete(it) }
                    btnConfirm.setOnClickListener { onConfirmDelete(it) }
                    ViewDialogUtils.getInstance().showCustomWrapDialog(v, requireActivity(), false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            ActionType.SHARE_MEDIA -> {
                adapter?.apply {
                    // A share with nothing selected only shows a toast and leaves shareStarted
                    // unset.
                    if(selectedItems.isEmpty()){
                        Toast.makeText(requireContext(),getString(R.string.share_media_empty_tip), Toast.LENGTH_SHORT).show()
                    }else {
                        DataAnalyticsUtil.sendEvent(EventNames.clickMediaShare)
                        //注意这里用"调用分享面板"的方式
                        startActivity(
                            Intent.createChooser(
                                FileShareUtils.getShareUris(requireContext(),getSelectedPaths()),
                                getString(R.string.choose_share_to)
                            )
                        )
                        // Set after startActivity, so the onResume that follows the chooser skips
                        // the reload.
                        shareStarted=true
                    }
                }
            }
            else ->{}
        }
    }

    /**
     * 取消删除
     */
    private fun onCancelDelete(v: View) {
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }

    /**
     * 确定删除
     */
    private fun onConfirmDelete(v: View) {
        // selectedItems is read inside the background task, after the dialog closes, and the
        // reload then refreshes the list with the remaining rows.
        adapter?.apply {
            BackgroundExecutor.execute {
                NotifyDatabase.getInstance(UIUtils.getContext())
                    .fileDao
                    .deleteFiles(selectedItems.toMutableList())
                reloadMedia()
            }
        }

        // DELETE_DONE is posted at once, even if the adapter is null, without waiting for the
        // background delete to finish.
        RxBus.getInstance().post(EditMediaBean().apply {
            actionType = ActionType.DELETE_DONE
        })
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }

    /**
     * Swipe-to-refresh uses the same background reload path as onResume.
     */
    private fun onRefresh() {
        BackgroundExecutor.execute {
            refreshMediaOnUi()
        }
    }

    private fun refreshMediaOnUi() {
        reloadMedia()
    }


    /**
     * Empty means there is no pending scroll target.
     */
    private var smoothDateTime: String = ""

    private var shareStarted = false
}
