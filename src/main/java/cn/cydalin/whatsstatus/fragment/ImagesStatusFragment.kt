/*
 * Shows image status files in a three-column grid and keeps that list in step with storage access
 * and bus events. initView builds the grid, the adapter and its empty view, and registers four
 * event handlers. initData wires pull-to-refresh and starts the first load. requestData takes the
 * paths from WhatsStatusesUtil.pathAllFilePath, keeps the images, sorts them newest first and
 * applies them on the main dispatcher. checkStoragePermission stores its verdict in
 * WhatsStatusFragment's shared flag, which onResume, reloadData and refreshUI all read. An added
 * file is inserted at the top at once, while a deleted image only sets needsRefresh, which the
 * next onResume handles.
 */
package cn.cydalin.whatsstatus.fragment

import android.content.Intent
import android.view.View
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import cn.cydalin.whatsstatus.R
import cn.cydalin.whatsstatus.StatusesImageAndVideoDisplayActivity
import cn.cydalin.whatsstatus.WhatsStatusFragment
import cn.cydalin.whatsstatus.adapters.ImageAndVideoListAdapter
import cn.cydalin.whatsstatus.beans.WhatsStatusFileAddEvent
import cn.cydalin.whatsstatus.beans.WhatsStatusFileDeleteEvent
import cn.cydalin.whatsstatus.beans.WhatsStatusRefreshChangeEvent
import cn.cydalin.whatsstatus.beans.WhatsStatusWaWbChangeEvent
import cn.cydalin.whatsstatus.utils.WhatsStatusesUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.io.File
import kotlinx.android.synthetic.main.layout_list_empty_view.view.*
import kotlinx.android.synthetic.main.wuts_fragment_whats_status_images.*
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

class ImagesStatusFragment:BaseFragment() {
    /**
     * imageAdapter, gridLayoutManager and emptyView are set only in initView, so any handler that
     * uses them must run after it.
     */
    private lateinit var imageAdapter: ImageAndVideoListAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var emptyView:View
    /**
     * Set by onFileDeleted for image deletions only. onResume clears it and reloads once, provided
     * storage access still holds.
     */
    private var needsRefresh = false

    companion object {
        fun newInstance(): ImagesStatusFragment {
            return ImagesStatusFragment()
        }
    }

    /**
     * Once the shared flag is true, returns true without checking again, and this method never
     * resets it to false. If hasStoragePermission() is true, the URI lookups are skipped and the
     * flag is set to true. Otherwise, either status URI or the media URI is enough. Only when all
     * three lookups are null is the flag set false.
     */
    private fun checkStoragePermission(): Boolean {
        //已经授权过，直接返回结果
        if (WhatsStatusFragment.isPermissionGranted()) return WhatsStatusFragment.isPermissionGranted()

        if (!hasStoragePermission()){
            // Both the new and the old status location are looked up for the status type currently
            // selected in SaveUtils.
            val storageUriWp = DocumentFileHelper.getNewWhatsAppStatusesUri(UIUtils.getContext(), SaveUtils.getListenerWhatsStatusType())
            val storageUriWp1 = DocumentFileHelper.getOldWhatsAppStatusesUri(UIUtils.getContext(), SaveUtils.getListenerWhatsStatusType())
            if (storageUriWp == null && storageUriWp1 == null) {
                val storageUriImages = DocumentFileHelper.getAndroidMediaUri(UIUtils.getContext())
                if (storageUriImages == null) {
                    KLog.d(" no permission")
                    WhatsStatusFragment.setPermissionGranted(false)
                    return false
                }
            }
        }

        WhatsStatusFragment.setPermissionGranted(true)
        return true
    }

    //刷新数据
    private fun onPullRefresh() {
        if (checkStoragePermission()) {
            requestData()
        } else {
            // requestData is what normally clears the spinner, so it has to be stopped here when
            // no load starts.
            imageRefresh.isRefreshing = false
        }
    }

    //点击item
    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Copies the current adapter list into WhatsStatusFragment before launching the display
        // activity, so the position passed as selectPosition indexes that same list.
        WhatsStatusFragment.setStatusPaths(imageAdapter.data.toMutableList())
        val intent = Intent(requireContext(), StatusesImageAndVideoDisplayActivity::class.java).apply {
            putExtra("selectPosition", position)
            putExtra("isVideo", false)
        }
        startActivity(intent)
    }

    private fun onWaWbChanged(event: WhatsStatusWaWbChangeEvent) {
        KLog.d("WhatsStatusWaWbChangeEvent")
        reloadData()
    }

    private fun onRefreshChanged(event: WhatsStatusRefreshChangeEvent) {
        KLog.d("WhatsStatusWaWbChangeEvent")
        reloadData()
    }

    private fun onFileDeleted(event: WhatsStatusFileDeleteEvent) {
        // Only image deletions matter here. Reloading is deferred to onResume rather than done
        // now.
        if (!event.isVideo) {
            KLog.d("WhatsStatusFileDeleteEvent")
            needsRefresh = true
        }
    }

    private fun onFileAdded(event: WhatsStatusFileAddEvent) {
        KLog.d("WhatsStatusFileAddEvent")
        val path = event.filePath
        if (WhatsStatusesUtil.checkIsImage(path)) {
            // Both values are read before the insert. A size of 0 means the empty view has to be
            // hidden afterwards. Scrolling back to the old first visible position keeps the insert
            // at index 0 from moving what the user sees.
            val size = imageAdapter.itemCount
            val visiblePosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition()
            imageAdapter.addData(0, event.filePath)
            // After a 200 ms delay, the scroll and the empty-view change run on the main
            // dispatcher.
            launch {
                delay(200)
                withContext(Dispatchers.Main) {
                    rvData.scrollToPosition(visiblePosition)
                    if (size == 0) {
                        emptyView.viewDetailDataEmpty.visibility = View.INVISIBLE
                    }
                }

            }
        }
    }

    //-----------------------------打开whatsapp -------------------------------------------------
    @SensorsDataInstrumented
    private fun onOpenWhatsAppClick(view: View) {
        // Without access, chooses a reqType for OpenUriPermissionActivity. When
        // hasStoragePermission() is true, an existing new directory gives app_new_uri and
        // otherwise the old or gb type is used. When it is false, an existing old directory picks
        // the old or gb type and otherwise app_new_uri is used.
        if (!checkStoragePermission()) {
            val whatsType = SaveUtils.getListenerWhatsStatusType()
            val intent = Intent(activity, OpenUriPermissionActivity::class.java)
            if (hasStoragePermission()) {
                val actionUri11 = File(WhatsStatusesUtil.android11BelowNewDirPath)
                if (actionUri11.exists()) {

                    intent.putExtra("reqType", "app_new_uri")
                } else {
                    // Example: whatsType 2 gives app_gb_whatsapp_uri; any other type gives
                    // app_old_uri.
                    val type = if (whatsType == 2) "app_gb_whatsapp_uri" else "app_old_uri"
                    intent.putExtra("reqType", type)
                }
            } else {
                val actionUri11Old = File(WhatsStatusesUtil.android11BelowOldDirPath)

                if (actionUri11Old.exists()) {
                    val  type = if (whatsType == 2) "app_gb_whatsapp_uri" else "app_old_uri"
                    intent.putExtra("reqType", type)
                } else {
                    intent.putExtra("reqType", "app_new_uri")
                }
            }
            intent.putExtra("fromStatus", true)
            startActivity(intent)
        } else {
            openWhatsApp()
        }

        // The click is tracked after either branch.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun openWhatsApp() {
        sendEvent("Click_Open_WhatsApp","")

        // The package name depends on the selected status type.
        val packageName = FileUtils.getStatusesAppPackageName(SaveUtils.getListenerWhatsStatusType())
        val intent: Intent?
        var success = FileUtils.checkAppInstalled(UIUtils.getContext(), packageName)
        if (success) {
            try {
                intent = requireActivity().packageManager.getLaunchIntentForPackage(packageName)
                requireActivity().startActivity(intent)
            } catch (e: Exception) {
                // Any exception during launch counts as failure and leads to the same toast as an
                // app that is not installed.
                success = false
            }
        }
        if (!success) {
            ToastUtil.getInstance().show(UIUtils.getStringByType(R.string.no_whatsapp_tip, SaveUtils.getListenerWhatsStatusType()))
        }
    }
    //-----------------------------打开whatsapp -------------------------------------------------

    private fun reloadData() {
        if (checkStoragePermission()) {
            // The synthetic imageRefresh is null when the fragment's view is unavailable. In that
            // case only the spinner and the tip refresh are skipped, and the data is still
            // requested.
            if (imageRefresh != null) {
                imageRefresh.isRefreshing = true
                refreshUI()
            }
            requestData()
        } else {
            // Without access, refreshUI clears the list and shows the permission prompt.
            refreshUI()
        }
    }

    private fun requestData() {
        launch {
            // Filtering and sorting run inside launch. Only the adapter and view updates are moved
            // to Dispatchers.Main.
            val newList = WhatsStatusesUtil.pathAllFilePath
            KLog.d("all search data size=${newList.size}")
            val result = arrayListOf<String>()
            newList.forEach {
                if (WhatsStatusesUtil.checkIsImage(it)) {
                    result.add(it)
                }
            }
            // Puts the newest files first, using compareByLastModified.
            result.sortWith { o1, o2 -> compareByLastModified(o1, o2) }
            withContext(Dispatchers.Main) {
                imageAdapter.setDataItems(result)
                if (imageRefresh != null) {
                    dismissLoadingDialog()
                    imageRefresh.isRefreshing = false
                    // The empty view's visibility and the reported event both depend on whether
                    // any image was found.
                    if (result.isEmpty()) {
                        emptyView.viewDetailDataEmpty.visibility = View.VISIBLE
                        sendEvent("Enter_Blank_Page","")
                    } else {
                        emptyView.viewDetailDataEmpty.visibility = View.INVISIBLE
                        sendEvent("Photo_User","")
                    }
                }
            }
        }
    }

    /**
     * Sorts by descending modification time. Example: times 2000 and 1000 return -1, so the newer
     * path comes first. A missing file reports 0 from lastModified and therefore sorts last.
     */
    private fun compareByLastModified(o1: String, o2: String): Int {
        val time1 = NumberUtils.toLong(File(o1).lastModified())
        val time2 = NumberUtils.toLong(File(o2).lastModified())
        return when {
            time1 > time2 -> {
                -1
            }
            time1 < time2 -> {
                1
            }
            else -> {
                0
            }
        }
    }

    /**
     * Resets the tip texts and the button label for the current status type on every call. Without
     * access, it swaps the label for the permission text, shows both empty views and clears the
     * list. A later call made with access restores the label.
     */
    private fun refreshUI() {
        emptyView.tvStatusTip1.text = HtmlCompat.fromHtml(UIUtils.getStringByType(R.string.step_1_open_whatsapp_status, SaveUtils.getListenerWhatsStatusType()), 2)
        emptyView.tvStatusTip2.text = HtmlCompat.fromHtml(UIUtils.getStringByType(R.string.step_2_view_status_from_whatsapp, SaveUtils.getListenerWhatsStatusType()), 2)
        emptyView.tvStatusTip3.text = HtmlCompat.fromHtml(UIUtils.getStringByType(R.string.step_3_open_wutsapper_to_download, SaveUtils.getListenerWhatsStatusType()), 2)
        emptyView.btnToWhatsApp.text = UIUtils.getStringByType(R.string.open_whatsapp, SaveUtils.getListenerWhatsStatusType())
        if (!checkStoragePermission()) {
            emptyView.btnToWhatsApp.text = UIUtils.getString(R.string.permission_storage)
            emptyView.viewDetailDataEmpty.visibility = View.VISIBLE
            emptyView.viewDataEmpty.visibility = View.VISIBLE
            imageAdapter.setDataItems(ArrayList())
        }
    }

    override fun initData() {
        imageRefresh.setOnRefreshListener { onPullRefresh() }
        // The loading dialog is shown only when a load actually starts, and requestData dismisses
        // it.
        if (checkStoragePermission()) {
            showLoadingDialog()
            requestData()
        }
    }

    override fun initView() {
        gridLayoutManager = GridLayoutManager(requireContext(),3)
        rvData.apply {
            layoutManager = gridLayoutManager
            adapter = ImageAndVideoListAdapter().also {
                // The empty view is inflated with no parent and kept in a field, so later code can
                // reach its child views.
                emptyView = layoutInflater.inflate(R.layout.layout_list_empty_view, null)
                it.setEmptyView(emptyView)
                imageAdapter = it
            }
        }

        //添加adapter中的item监听
        imageAdapter.setOnItemClickListener { adapter, view, position -> onItemClick(adapter, view, position) }

        //注册rxBus
        //刷新数据
        RxBus.getInstance().register(WhatsStatusWaWbChangeEvent::class.java, bindToLifecycle(), ::onWaWbChanged)
        //刷新数据
        RxBus.getInstance().register(WhatsStatusRefreshChangeEvent::class.java, bindToLifecycle(), ::onRefreshChanged)
        //删除item
        RxBus.getInstance().register(WhatsStatusFileDeleteEvent::class.java, bindToLifecycle(), ::onFileDeleted)
        // Each registration passes bindToLifecycle() along with the handler for its event type.
        RxBus.getInstance().register(WhatsStatusFileAddEvent::class.java, bindToLifecycle(), ::onFileAdded)

        // The button either starts the permission flow or launches the app, depending on
        // checkStoragePermission.
        emptyView.btnToWhatsApp.setOnClickListener(::onOpenWhatsAppClick)
    }

    override fun layoutId(): Int {
        return R.layout.wuts_fragment_whats_status_images
    }

    override fun onResume() {
        super.onResume()
        // When the shared flag is false, access is checked again, and it may now pass after
        // returning from the permission screen. If it passes, the list reloads. Otherwise, a
        // reload happens only when a deletion was flagged. refreshUI always runs last, so the tips
        // and prompt match the current state.
        if (!WhatsStatusFragment.isPermissionGranted()) {
            if (checkStoragePermission()) {
                reloadData()
            }
        } else if (checkStoragePermission() && needsRefresh) {
            needsRefresh = false
            reloadData()
        }
        refreshUI()
    }

    override fun lazyLoad(view: View) {
    }
}
