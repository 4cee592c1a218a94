/*
 * Lists message-store items of one chosen type, loaded in the background from a database path and
 * a time limit, and opens the item the user taps. initData copies the type from the intent into
 * the companion's shared dataType and builds three adapters. initView branches on that value, so
 * it depends on initData having set it first, and it picks a title and one of three loaders.
 * Photos, videos and unknown types go to a three-column grid with date header rows, emoji and GIFs
 * to a grid without headers, and audio, files and voice notes to a vertical list. File taps copy
 * the file into a share folder and hand a content URI to an external viewer.
 */
package com.ws.socialtransfer.activity.file_display

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AppBaseActivity
import com.ws.socialtransfer.bean.MsgStoreInfoBean
import com.ws.socialtransfer.bean.MsgStoreInfoGroupBean
import com.ws.socialtransfer.billing.BillingActivity
import com.ws.socialtransfer.util.CallLogLoader

import java.io.File
import java.net.URLConnection
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.to_ios_activity_image_and_video_list.rvDataList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

import adapter.FileListAdapter
import adapter.ImageAdapter
import adapter.VideoAdapter

class ImageAndVideoListActivity : AppBaseActivity() {

    /**
     * Process-wide state, shared by every instance of this screen and readable by other classes
     * through the getters. The image and media loaders store the raw, ungrouped list here, so a
     * tapped position can be resolved against it.
     */
    companion object {
        private var storeInfos: List<MsgStoreInfoBean>? = null
        /**
         * Also used as the fallback when the intent carries no type extra.
         */
        private var dataType: String = "1"

        fun getStoreInfos(): List<MsgStoreInfoBean>? {
            return storeInfos
        }

        fun getDataType(): String {
            return dataType
        }

        fun setStoreInfos(infos: List<MsgStoreInfoBean>?) {
            storeInfos = infos
        }
    }

    private lateinit var imageAdapter: ImageAdapter
    private lateinit var videoAdapter: VideoAdapter
    private lateinit var fileListAdapter: FileListAdapter
    /**
     * Captured once when the activity is created; formatGroupDate compares every message's week
     * and year against this moment.
     */
    private val calendar = Calendar.getInstance()

    override fun layoutId(): Int {
        return R.layout.to_ios_activity_image_and_video_list
    }

    override fun getMenuResId(): Int {
        return 0
    }

    /**
     * Any type not matched below falls through to the generic title and the grouped image grid.
     */
    override fun initView() {
        if (dataType == CallLogLoader.TYPE_PHOTO) {
            val title = UIUtils.getString(R.string.transfer_photo)
            initToolBar(this, title)
            loadImage()
        } else if (dataType == CallLogLoader.TYPE_AUDIO) {
            val title = UIUtils.getString(R.string.transfer_audio)
            initToolBar(this, title)
            loadFiles()
        } else if (dataType == CallLogLoader.TYPE_VIDEO) {
            val title = UIUtils.getString(R.string.transfer_video)
            initToolBar(this, title)
            loadImage()
        } else if (dataType == CallLogLoader.TYPE_FILE) {
            val title = UIUtils.getString(R.string.transfer_file)
            initToolBar(this, title)
            loadFiles()
        } else if (dataType == CallLogLoader.TYPE_EMOJI) {
            val title = UIUtils.getString(R.string.transfer_emoji)
            initToolBar(this, title)
            loadMedia()
        } else if (dataType == CallLogLoader.TYPE_GIF) {
            val title = UIUtils.getString(R.string.animated_gifs)
            initToolBar(this, title)
            loadMedia()
        } else if (dataType == CallLogLoader.TYPE_VOICE_NOTE) {
            val title = UIUtils.getString(R.string.voice_notes)
            initToolBar(this, title)
            loadFiles()
        } else {
            val title = UIUtils.getString(R.string.whats_data)
            initToolBar(this, title)
            loadImage()
        }
    }

    override fun initData() {
        // Writes the shared companion field, so the getDataType() calls inside the loader
        // coroutines see this screen's type. FileListAdapter receives the same value at
        // construction.
        dataType = intent.getStringExtra(BillingActivity.Key_Data_Type) ?: "1"
        imageAdapter = ImageAdapter()
        fileListAdapter = FileListAdapter(dataType)
        videoAdapter = VideoAdapter()
        imageAdapter.setOnItemClickListener { adapter, view, position ->
            onImageItemClick(adapter, view, position)
        }
        videoAdapter.setOnItemClickListener { adapter, view, position ->
            onVideoItemClick(adapter, view, position)
        }
        fileListAdapter.setOnItemClickListener { adapter, view, position ->
            onFileItemClick(adapter, view, position)
        }
    }

    private fun onImageItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (dataType == CallLogLoader.TYPE_PHOTO) {
            sendEvent("Check_Photo", "")
        } else {
            sendEvent("Check_Video", "")
        }
        // The image adapter's list mixes date header rows with data rows, so the adapter position
        // is not an index into storeInfos. item.position carries the bean's index in the ungrouped
        // list instead.
        val item = imageAdapter.getItem(position) as MsgStoreInfoGroupBean
        val intent = Intent(this, ImageAndVideoDisplayActivity::class.java)
        intent.putExtra("selectPosition", item.position)
        startActivity(intent)
    }

    /**
     * The media grid has no header rows, so the adapter position already equals the index in the
     * stored list.
     */
    private fun onVideoItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (dataType == CallLogLoader.TYPE_PHOTO) {
            sendEvent("Check_Photo", "")
        } else {
            sendEvent("Check_Video", "")
        }
        val intent = Intent(this, ImageAndVideoDisplayActivity::class.java)
        intent.putExtra("selectPosition", position)
        startActivity(intent)
    }

    private fun onFileItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = fileListAdapter.getItem(position) as MsgStoreInfoBean
        val file = File(item.filePath)
        // Files reported as smaller than one byte are ignored without a message or event.
        if (FileUtils.getFileSize(file) < 1) {
            return
        }
        sendEvent("Check_Files", "")
        val photoURI: Uri
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val hasPermission = hasStoragePermission()
        // Without storage permission and with a stored document URI, the file is copied through
        // that URI. Otherwise it is read directly from filePath.
        if (!hasPermission && !TextUtils.isEmpty(item.fileUri)) {
            val mime: String?
            photoURI = getWhatsAppShareUri(item)
            val file = File(item.filePath)
            val contentResolver = contentResolver
            val dataType = contentResolver.getType(photoURI)
            if (!file.name.endsWith(".") && !TextUtils.isEmpty(dataType)) {
                if (item.filePath.lowercase(Locale.US).endsWith("apk")) {
                    mime = "*/*"
                } else {
                    mime = dataType
                }
            } else {
                mime = getMimeType(item)
            }
            KLog.d("data mime=$mime")
            intent.setDataAndType(photoURI, mime)
        } else {
            var mime: String
            val file = File(item.filePath)
            try {
                // Unknown extensions give null, which becomes an empty string and then falls back
                // to getMimeType below.
                mime = URLConnection.guessContentTypeFromName(file.name) ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                mime = "*/*"
            }
            if (TextUtils.isEmpty(mime)) {
                mime = getMimeType(item)
            }
            KLog.d("data mime=$mime")
            photoURI = getFileUri(item)
            intent.setDataAndType(photoURI, mime)
        }
        // photoURI is assigned in both branches above, so the retry reuses the same copied file
        // with only the type widened. A second failure ends in a toast.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Retry with a generic MIME type
            KLog.d("open file error:" + e.message)
            try {
                intent.setDataAndType(photoURI, "*/*")
                context.startActivity(intent)
            } catch (e: Exception) {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.unsupport_open_file))
            }
        }
    }

    /**
     * Builds the share copy under the external cache dir, or under FileUtils' storage dir when
     * there is no external cache. The copy is then exposed through FileProvider.
     */
    private fun getFileUri(item: MsgStoreInfoBean): Uri {
        val file = File(item.filePath)
        var shareDir = ""
        if (externalCacheDir != null) {
            shareDir = externalCacheDir!!.path + "/share/" + file.name
        } else {
            shareDir = FileUtils.getStorageDir() + "/share/" + file.name
        }
        // Copies are keyed only by file name. An existing copy with the same name is replaced
        // by a fresh copy.
        File(shareDir).delete()
        // Because the delete just ran, this is false only when the delete failed, which leaves the
        // old copy in place.
        if (!File(shareDir).exists()) {
            FileUtils.copyFile(item.filePath, shareDir)
        }
        // The authority is the package name plus ".fileprovider"; FileProvider resolves it against
        // a provider registered under that exact name.
        val photoURI = FileProvider.getUriForFile(
            this,
            UIUtils.getPackageName() + ".fileprovider",
            File(shareDir))
        return photoURI ?: Uri.parse("file://${item.filePath}")
    }

    private fun getMimeType(item: MsgStoreInfoBean): String {
        val mime: String?
        val name = File(item.filePath).name.lowercase(Locale.US)
        if (item.media_type == 2 ||
            name.contains("aud") ||
            name.endsWith("opus") ||
            name.endsWith("aac") ||
            name.endsWith("3ga") ||
            name.endsWith("mp3") ||
            name.endsWith("amr") ||
            name.endsWith("m4a") ||
            dataType == CallLogLoader.TYPE_AUDIO ||
            dataType == CallLogLoader.TYPE_VOICE_NOTE
        ) {
            mime = "audio/*"
        } else if (name.endsWith("pdf")) {
            mime = "application/pdf"
        } else if (name.endsWith("ppt") || name.endsWith("pptx")) {
            mime = "application/vnd.ms-powerpoint"
        } else if (name.endsWith("doc") || name.endsWith("docx")) {
            mime = "application/msword"
        } else if (name.endsWith("xls") || name.endsWith("xlsx")) {
            mime = "application/vnd.ms-excel"
        } else if (name.endsWith("txt")) {
            mime = "text/plain"
        } else if (name.endsWith("chm")) {
            mime = "application/x-chm"
        } else if (name.endsWith("html") || name.endsWith("htm")) {
            mime = "text/html"
        } else if (name.endsWith("apk")) {
            mime = "application/vnd.android.package-archive"
        } else {
            mime = "*/*"
        }
        return mime
    }

    /**
     * Mirrors getFileUri but reads the source through the stored document URI. Both helpers write
     * to the same share path, so same-named files from either route overwrite each other.
     */
    private fun getWhatsAppShareUri(item: MsgStoreInfoBean): Uri {
        val file = File(item.filePath)
        var shareDir = ""
        if (externalCacheDir != null) {
            shareDir = externalCacheDir!!.path + "/share/" + file.name
        } else {
            shareDir = FileUtils.getStorageDir() + "/share/" + file.name
        }
        File(shareDir).delete()
        if (!File(shareDir).exists()) {
            DocumentFileHelper.copyFileFromWA(this, Uri.parse(item.fileUri), shareDir)
        }
        val photoURI =
            FileProvider.getUriForFile(this,
                UIUtils.getPackageName() + ".fileprovider",
                File(shareDir))
        return photoURI ?: Uri.parse(item.fileUri)
    }

    /**
     * Vertical list for audio, files and voice notes. Only the UI step is switched to the main
     * thread. A null or empty result shows a toast and leaves the adapter's existing items
     * untouched.
     */
    private fun loadFiles() {
        rvDataList.layoutManager = LinearLayoutManager(this@ImageAndVideoListActivity)
        rvDataList.adapter = fileListAdapter
        showLoadingDialog()
        launch {
            val list = CallLogLoader.loadStoreInfos(
                SaveUtils.getWssAppDbPath(),
                ImageAndVideoListActivity.getDataType(),
                SaveUtils.getToIosDataTimeLimit())
            withContext(Dispatchers.Main) {
                dismissLoadingDialog()
                if (list.isNullOrEmpty()) {
                    ToastUtil.getInstance()
                        .show(getString(R.string.share_message_empty_tip))
                }
                if (!list.isNullOrEmpty()) {
                    KLog.d("data size=${list.size}")
                    fileListAdapter.setDataItems(list)
                }
            }
        }
    }

    /**
     * Builds the grouped grid. Each bean keeps its index in the loaded list, and a header row is
     * inserted whenever its date label differs from the previous bean's. For example, two beans
     * from this week and one from an earlier month give five rows: header, item 0, item 1, header,
     * item 2.
     */
    private fun loadImage() {
        val spanCount = 3
        rvDataList.layoutManager = GridLayoutManager(this@ImageAndVideoListActivity, spanCount)
        rvDataList.adapter = imageAdapter
        showLoadingDialog()
        launch {
            val list = CallLogLoader.loadStoreInfos(
                SaveUtils.getWssAppDbPath(),
                ImageAndVideoListActivity.getDataType(),
                SaveUtils.getToIosDataTimeLimit())
            // Stores the ungrouped list so item.position indexes can be resolved against it later.
            setStoreInfos(list)
            var lastData: String = ""
            val lastList = ArrayList<MsgStoreInfoGroupBean>()
            if (!list.isNullOrEmpty()) {
                KLog.d("data size=${list.size}")
                var item = MsgStoreInfoGroupBean()
                list.forEachIndexed { index, bean ->
                    val dateStr = formatGroupDate(bean.timestamp)
                    item = MsgStoreInfoGroupBean()
                    // A new date starts with a header entry
                    if (lastData != dateStr) {
                        item.timestampStr = dateStr
                        lastList.add(item)
                        item = MsgStoreInfoGroupBean()
                        lastData = dateStr
                    }
                    item.position = index
                    item.data = bean
                    lastList.add(item)
                }
                KLog.d("last data size=${lastList.size}")
            }
            withContext(Dispatchers.Main) {
                dismissLoadingDialog()
                if (lastList.isEmpty()) {
                    ToastUtil.getInstance()
                        .show(getString(R.string.share_message_empty_tip))
                }
                // Unlike loadFiles, the adapter is always replaced, even with an empty list.
                imageAdapter.setDataItems(lastList)
            }
        }
    }

    /**
     * Returns the "this week" string when the timestamp falls in the same week-of-year and year as
     * the activity's calendar. Otherwise it returns a year/month label, so older weeks of the
     * current month share their month's header.
     */
    private fun formatGroupDate(timestamp: Long): String {
        val msgCalendar = Calendar.getInstance()
        msgCalendar.timeInMillis = timestamp
        val msgDateStr = if (msgCalendar.get(Calendar.WEEK_OF_YEAR) == calendar.get(Calendar.WEEK_OF_YEAR) && msgCalendar.get(
                Calendar.YEAR) == calendar.get(Calendar.YEAR)
        ) {
            UIUtils.getString(R.string.this_week)
        } else {
            TimeUtil.longToTimeStr(timestamp, "yyyy/MM")
        }
        return msgDateStr
    }

    /**
     * Ungrouped grid for emoji and GIFs. The list goes to the adapter as loaded, including null,
     * and is also stored in the companion so positions map straight onto it.
     */
    private fun loadMedia() {
        val spanCount = 3
        rvDataList.layoutManager = GridLayoutManager(this@ImageAndVideoListActivity, spanCount)
        rvDataList.adapter = videoAdapter
        showLoadingDialog()
        launch {
            val list = CallLogLoader.loadStoreInfos(
                SaveUtils.getWssAppDbPath(),
                ImageAndVideoListActivity.getDataType(),
                SaveUtils.getToIosDataTimeLimit())
            setStoreInfos(list)
            KLog.d("data size=${list?.size}")
            withContext(Dispatchers.Main) {
                dismissLoadingDialog()
                if (list.isNullOrEmpty()) {
                    ToastUtil.getInstance()
                        .show(getString(R.string.share_message_empty_tip))
                }
                videoAdapter.setDataItems(list)
            }
        }
    }
}
