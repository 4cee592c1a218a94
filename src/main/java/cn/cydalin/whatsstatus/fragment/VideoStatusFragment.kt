/*
 * Shows the video statuses found by WhatsStatusesUtil in a three-column grid, newest first, with
 * an empty view that either explains how to get statuses or leads the user to grant folder access.
 * Every load is gated by hasStatusAccess, which stores its verdict in the shared flag on
 * WhatsStatusFragment. reloadData and requestData build the list in a coroutine and hand it to the
 * adapter on the main thread. RxBus events registered in initView trigger immediate reloads,
 * deferred reloads through needsReload, or a single insertion. initView must run before refreshUI
 * or requestData, because both use the lateinit emptyView and imageAdapter.
 */
package cn.cydalin.whatsstatus.fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.cydalin.whatsstatus.R
import cn.cydalin.whatsstatus.StatusesImageAndVideoDisplayActivity
import cn.cydalin.whatsstatus.WhatsStatusFragment
import cn.cydalin.whatsstatus.adapters.ImageAndVideoListAdapter
import cn.cydalin.whatsstatus.beans.WhatsStatusFileAddEvent
import cn.cydalin.whatsstatus.beans.WhatsStatusFileDeleteEvent
import cn.cydalin.whatsstatus.beans.WhatsStatusRefreshChangeEvent
import cn.cydalin.whatsstatus.beans.WhatsStatusWaWbChangeEvent
import cn.cydalin.whatsstatus.utils.WhatsStatusesUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.activity.OpenUriPermissionActivity
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class VideoStatusFragment : BaseFragment() {


    /**
     * Holds status file paths; setDataItems replaces the whole list and addData(0, …) prepends a
     * single path.
     */
    private lateinit var imageAdapter: ImageAndVideoListAdapter
    /**
     * Set by video delete events and consumed by onResume, which clears it and reloads, so a
     * deletion seen while paused is applied on return.
     */
    private var needsReload = false
    /**
     * Kept as a field so the file-add handler can read the first fully visible position before
     * inserting.
     */
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var emptyView: View

    companion object {
        fun newInstance() = VideoStatusFragment()
    }

    /**
     * Once the shared flag is true it returns true without checking again. Otherwise, when storage
     * permission is missing, it looks for document URIs for the new and old statuses folders and
     * the Android media folder. Only when all three are null does it store false and return false;
     * every other path, including having storage permission, stores true and returns true.
     */
    private fun hasStatusAccess(): Boolean {
        when {
            WhatsStatusFragment.isPermissionGranted() -> {
                return WhatsStatusFragment.isPermissionGranted()
            }

            !hasStoragePermission() -> {
                val newStatusesUri = DocumentFileHelper.getNewWhatsAppStatusesUri(
                    UIUtils.getContext(),
                    SaveUtils.getListenerWhatsStatusType()
                )
                val oldStatusesUri = DocumentFileHelper.getOldWhatsAppStatusesUri(
                    UIUtils.getContext(),
                    SaveUtils.getListenerWhatsStatusType()
                )
                // Example: new and old URIs both null but the media URI present gives true.
                if (newStatusesUri == null && oldStatusesUri == null) {
                    if (DocumentFileHelper.getAndroidMediaUri(UIUtils.getContext()) == null) {
                        KLog.d(" no permission")
                        WhatsStatusFragment.setPermissionGranted(false)
                        return false
                    }
                }
            }
        }
        WhatsStatusFragment.setPermissionGranted(true)
        return true
    }


    override fun layoutId(): Int {
        return R.layout.wuts_fragment_whats_status_videos
    }

    /**
     * While the flag is false, the check is re-run so access gained since the pause triggers a
     * full reload. While it is true, hasStatusAccess returns true at once, so the list reloads
     * only if needsReload was set. refreshUI always runs so the empty-view texts follow the
     * current status type.
     */
    override fun onResume() {
        super.onResume()
        if (!WhatsStatusFragment.isPermissionGranted()) {
            if (hasStatusAccess()) {
                reloadData()
            }
        } else if (hasStatusAccess()) {
            if (needsReload) {
                needsReload = false
                reloadData()
            }
        }
        refreshUI()

    }

    /**
     * The loading dialog shown here is dismissed by requestData once results arrive.
     */
    override fun initData() {
        if (hasStatusAccess()) {
            showLoadingDialog()
            requestData()
        }
    }


    override fun initView() {
        emptyView = layoutInflater.inflate(R.layout.layout_list_empty_view, null)
        imageAdapter = ImageAndVideoListAdapter()
        gridLayoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.rvData).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvData).adapter = imageAdapter
        imageAdapter.setEmptyView(emptyView)
        // The full adapter list is stored in the shared holder first, so the position passed in
        // the intent indexes into that stored list.
        imageAdapter.setOnItemClickListener { adapter, view, position ->
            WhatsStatusFragment.setStatusPaths(imageAdapter.data.toMutableList())
            val intent = Intent(requireContext(), StatusesImageAndVideoDisplayActivity::class.java)
            intent.putExtra("selectPosition", position)
            intent.putExtra("isVideo", true)
            startActivity(intent)
        }
        // Without access requestData is not called, so the spinner started by the pull gesture is
        // stopped here instead.
        requireView().findViewById<SwipeRefreshLayout>(R.id.videoRefresh)
            .setOnRefreshListener {
                if (hasStatusAccess()) {
                    requestData()
                } else {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.videoRefresh)
                        .setRefreshing(false)
                }
            }

        // A status-type change and a refresh request both reload at once; bindToLifecycle ties
        // each subscription to this fragment's lifecycle.
        RxBus.getInstance().register(
            WhatsStatusWaWbChangeEvent::class.java,
            bindToLifecycle(),
            {
                KLog.d("WhatsStatusVideoChangeEvent")
                reloadData()
            })
        RxBus.getInstance().register(
            WhatsStatusRefreshChangeEvent::class.java,
            bindToLifecycle(),
            {
                KLog.d("WhatsStatusVideoChangeEvent")
                reloadData()
            })
        // Deletions only set a flag; the reload waits until onResume.
        RxBus.getInstance().register(
            WhatsStatusFileDeleteEvent::class.java,
            bindToLifecycle(),
            {
                if (it.isVideo()) {
                    needsReload = true
                }
            })
        // A new video is prepended without a full reload. The item count and first fully visible
        // index are captured before the insert. After 200 ms the grid scrolls to that index, so a
        // user at the top (index 0) sees the new item. If the list had been empty (size 0), the
        // empty-state panel is also hidden.
        RxBus.getInstance().register(
            WhatsStatusFileAddEvent::class.java,
            bindToLifecycle(),
            {
                KLog.d("WhatsStatusFileAddEvent")
                val filePath = it.getFilePath()
                if (WhatsStatusesUtil.checkIsVideo(filePath)) {
                    val size = imageAdapter.itemCount
                    val position = gridLayoutManager.findFirstCompletelyVisibleItemPosition()
                    imageAdapter.addData(0, filePath)
                    launch {
                        delay(200)
                        withContext(Dispatchers.Main) {
                            requireView().findViewById<RecyclerView>(R.id.rvData)
                                .scrollToPosition(position)
                            if (size == 0) {
                                emptyView.findViewById<LinearLayout>(R.id.viewDetailDataEmpty).visibility =
                                    View.INVISIBLE
                            }
                        }
                    }

                }

            })
        emptyView.findViewById<TextView>(R.id.tvStatusTitle).setText(UIUtils.getString(R.string.how_to_save_video_status))
        // Without access this button opens the URI permission screen; with access it launches the
        // statuses app.
        emptyView.findViewById<Button>(R.id.btnToWhatsApp)
            .setOnClickListener {
                if (!hasStatusAccess()) {
                    val statusesType = SaveUtils.getListenerWhatsStatusType()
                    val intentToPermission = Intent(activity,OpenUriPermissionActivity::class.java)
                    // The reqType depends on storage permission and on which folder exists. With
                    // permission, an existing new folder gives app_new_uri; otherwise the old or
                    // GB request is used. Without permission the order is reversed. Example: no
                    // storage permission, old folder present and status type 2 gives
                    // app_gb_whatsapp_uri.
                    if (hasStoragePermission()) {
                        if (File(WhatsStatusesUtil.android11BelowNewDirPath).exists()) {
                            intentToPermission.putExtra(
                                "reqType",
                                "app_new_uri"
                            )
                        } else {
                            intentToPermission.putExtra(
                                "reqType",
                                if (statusesType != 2) "app_old_uri" else "app_gb_whatsapp_uri"
                            )
                        }
                    } else {
                        if (File(WhatsStatusesUtil.android11BelowOldDirPath).exists()) {
                            intentToPermission.putExtra(
                                "reqType",
                                if (statusesType != 2) "app_old_uri" else "app_gb_whatsapp_uri"
                            )
                        } else {
                            intentToPermission.putExtra("reqType", "app_new_uri")
                        }
                    }
                    intentToPermission.putExtra("fromStatus", true)
                    startActivity(intentToPermission)
                } else {
                    openWhatsApp()
                }


            }
    }

    /**
     * Resolves the package for the current status type and starts its launch intent. The same
     * toast is shown when the app is not installed and when the launch throws.
     */
    private fun openWhatsApp(){
        sendEvent("Click_Open_WhatsApp","")
        val appPackageName = FileUtils.getStatusesAppPackageName(SaveUtils.getListenerWhatsStatusType())
        if (FileUtils.checkAppInstalled(UIUtils.getContext(),appPackageName)) {
            try {
                requireActivity().startActivity(requireActivity().packageManager.getLaunchIntentForPackage(appPackageName))
            }catch (e:Exception){
                ToastUtil.getInstance().show(
                    UIUtils.getStringByType(
                        R.string.no_whatsapp_tip,
                        SaveUtils.getListenerWhatsStatusType()
                    )
                )
            }

        } else {
            ToastUtil.getInstance().show(
                UIUtils.getStringByType(
                    R.string.no_whatsapp_tip,
                    SaveUtils.getListenerWhatsStatusType()
                )
            )
        }
    }


    /**
     * With access, the spinner is turned on and the texts are refreshed before loading. Without
     * access, refreshUI switches the page to its permission state and clears the list.
     */
    private fun reloadData() {
        if (hasStatusAccess()) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.videoRefresh)?.let {
                it.isRefreshing = true
                refreshUI()
            }
            requestData()
        } else {
            refreshUI()
        }
    }

    /**
     * Runs in a coroutine: keeps only the video paths from pathAllFilePath and sorts them by
     * modification time, newest first. On the main thread it then replaces the adapter data, stops
     * the spinner, dismisses the dialog and toggles the empty panel.
     */
    private fun requestData() {
        launch {
            val allFilePath = WhatsStatusesUtil.pathAllFilePath
            KLog.d("all search data size=${allFilePath.size}")
            val list = mutableListOf<String>()
            allFilePath.forEach {
                if (WhatsStatusesUtil.checkIsVideo(it)) {
                    list.add(it)
                }
            }
            // Newest files first
            list.sortWith { o1, o2 ->
                val l1 = NumberUtils.toLong(File(o1).lastModified())
                val l2 = NumberUtils.toLong(File(o2).lastModified())
                when {
                    l1 > l2 -> -1
                    l1 < l2 -> 1
                    else -> 0
                }
            }
            withContext(Dispatchers.Main) {
                imageAdapter.setDataItems(list)
                requireView().findViewById<SwipeRefreshLayout>(R.id.videoRefresh)?.let {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.videoRefresh)
                        .isRefreshing = false
                    dismissLoadingDialog()
                    // An empty result shows the help panel and logs the blank-page event;
                    // otherwise the panel is hidden and the video-user event is logged.
                    if (list.isEmpty()) {
                        emptyView.findViewById<LinearLayout>(R.id.viewDetailDataEmpty).visibility =
                            View.VISIBLE
                        sendEvent("Enter_Blank_Page","")
                    } else {
                        emptyView.findViewById<LinearLayout>(R.id.viewDetailDataEmpty).visibility =
                            View.INVISIBLE
                        sendEvent("Viedo_User","")
                    }
                }
            }

        }
    }

    /**
     * Rewrites the three step tips and the button label from type-specific strings, parsing the
     * tips as HTML.
     */
    private fun refreshUI() {
        emptyView.findViewById<TextView>(R.id.tvStatusTip1)
            .setText(
                HtmlCompat.fromHtml(
                    UIUtils.getStringByType(
                        R.string.step_1_open_whatsapp_status,
                        SaveUtils.getListenerWhatsStatusType()
                    ), HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                )
            )
        emptyView.findViewById<TextView>(R.id.tvStatusTip2)
            .setText(
                HtmlCompat.fromHtml(
                    UIUtils.getStringByType(
                        R.string.step_2_view_status_from_whatsapp,
                        SaveUtils.getListenerWhatsStatusType()
                    ), HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                )
            )
        emptyView.findViewById<TextView>(R.id.tvStatusTip3)
            .setText(
                HtmlCompat.fromHtml(
                    UIUtils.getStringByType(
                        R.string.step_3_open_wutsapper_to_download,
                        SaveUtils.getListenerWhatsStatusType()
                    ), HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                )
            )
        emptyView.findViewById<Button>(R.id.btnToWhatsApp)
            .setText(
                UIUtils.getStringByType(
                    R.string.open_whatsapp,
                    SaveUtils.getListenerWhatsStatusType()
                )
            )
        // Without access the button becomes the storage-permission action, both empty panels are
        // shown and the list is cleared. This matches the button handler, which then takes the
        // permission path.
        if (!hasStatusAccess()) {
            emptyView.findViewById<Button>(R.id.btnToWhatsApp)
                .setText(UIUtils.getString(R.string.permission_storage))
            emptyView.findViewById<LinearLayout>(R.id.viewDetailDataEmpty).visibility =
                View.VISIBLE
            emptyView.findViewById<LinearLayout>(R.id.viewDataEmpty).visibility =
                View.VISIBLE
            imageAdapter.setDataItems(arrayListOf())

        }
    }

    /**
     * Loading is driven by initData and onResume, so the lazy-load hook does nothing here.
     */
    override fun lazyLoad(view: View) {

    }


}
