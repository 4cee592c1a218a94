/*
 * Displays a swipeable pager of status images or videos and lets the user delete, save or share
 * the item on screen. The path list comes from WhatsStatusFragment.getStatusPaths(), a shared list
 * that is read again on every click; the adapter gets ToolUtil.depCopy of it and is rebuilt after
 * each deletion. Every action branches on whether the path starts with "content": plain paths are
 * handled as File objects, the rest through DocumentFile on the parsed URI. Saving tries
 * saveToStorage first and falls back to a plain copy. hideChrome and showChrome switch between a
 * full-screen view and one with bars.
 */
package cn.cydalin.whatsstatus

import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.WindowManager

import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import androidx.documentfile.provider.DocumentFile

import cn.cydalin.whatsstatus.beans.WhatsStatusFileDeleteEvent
import cn.cydalin.whatsstatus.fragment.StatusesImageOrVideoFragment
import cn.cydalin.whatsstatus.views.FragmentStatePagerAdapterEx

import com.gyf.immersionbar.ImmersionBar

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.URLConnection

import kotlinx.android.synthetic.main.whats_status_activity_image_and_video_display.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.bean.events.ShowTitleEvent
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ZoomPagerTransformer

class StatusesImageAndVideoDisplayActivity : BaseActivity() {
    /**
     * Read from the intent in initData and used for analytics names, the MediaStore collection,
     * default MIME types and the share type; false when the extra is absent.
     */
    private var isVideo: Boolean = false

    /**
     * Builds one page per path string, all of the same media kind. The base adapter uses
     * dataEquals and getDataPosition to match pages to their strings. Equality is plain string
     * equality. The position is the first matching index, or -1 when the string is no longer in
     * the list.
     */
    inner class MediaPagerAdapter(private val mList: List<String>, private val isVideo: Boolean, fragmentActivity: FragmentActivity) :
            FragmentStatePagerAdapterEx<String>(fragmentActivity.supportFragmentManager) {
        override fun getCount(): Int {
            return mList.size
        }

        override fun getItem(position: Int): Fragment {
            val url = mList[position]
            // The same path is passed for both of the first two arguments, and the fixed value 1
            // is passed as the last.
            return StatusesImageOrVideoFragment.newInstance(url, url, isVideo, 1)
        }

        override fun dataEquals(oldData: String, newData: String): Boolean {
            return oldData == newData
        }

        override fun getDataPosition(data: String): Int {
            return mList.indexOf(data)
        }

        override fun getItemData(position: Int): String {
            return mList[position]
        }

    }

    override fun layoutId(): Int {
        return R.layout.whats_status_activity_image_and_video_display
    }

    override fun isInitStatusBar(): Boolean {
        return false
    }
    /**
     * The immersion bar draws under a transparent status bar and does not fit system windows. The
     * toolbar is therefore padded down by the status bar height plus UIUtils.px2dip(1) so that it
     * does not sit under the bar.
     */
    override fun initData() {
        //设置共同沉浸式样式
        val immersionBar = ImmersionBar.with(this)
                .statusBarColor(android.R.color.transparent)
                .statusBarDarkFont(true)
                .fitsSystemWindows(false)
                .navigationBarEnable(true)
        this.immersionBar = immersionBar
        this.immersionBar.init()
        if (UIUtils.statusbarheight > 0) {
            toolbarView.setPadding(0, UIUtils.statusbarheight + UIUtils.px2dip(1), 0, 0)
        } else {
            toolbarView.setPadding(0, UIUtils.statusbarheight + UIUtils.px2dip(1), 0, 0)
        }
        // Raises the toolbar above the pager in the shared parent so that zoomed pages do not
        // cover it.
        viewDisplay.bringChildToFront(toolbarView)
        isVideo = intent.getBooleanExtra("isVideo", false)
        val selectPosition = intent.getIntExtra("selectPosition", 0)
        val statusPaths = WhatsStatusFragment.getStatusPaths()
        // With no shared list there is no adapter, so the pager stays empty and selectPosition is
        // ignored.
        if (statusPaths != null) {
            viewpager.adapter = MediaPagerAdapter(ToolUtil.depCopy(statusPaths), isVideo, this)
            viewpager.setCurrentItem(selectPosition, false)
        }
        // Keeps up to five pages on each side of the current one alive, so swiping back does not
        // recreate nearby fragments.
        viewpager.offscreenPageLimit = 5
        // The final 0 is View.LAYER_TYPE_NONE, so transformed pages are drawn without a hardware
        // layer.
        viewpager.setPageTransformer(false, ZoomPagerTransformer(), 0)
        sendEvent(if(isVideo)"View_Viedo" else "View_Photo", "")
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.blank))
        tvTab1.setOnClickListener {
            sendEvent("Click_Delete", "")
            val currentItem = viewpager.currentItem
            // Guards against a missing list and against a pager index past the end of the shared
            // list, which may have shrunk elsewhere.
            if (WhatsStatusFragment.getStatusPaths() != null && currentItem < (WhatsStatusFragment.getStatusPaths()?.size ?: 0)) {
                launch {
                    val path = WhatsStatusFragment.getStatusPaths()!![currentItem]
                    // The saved value is a comma-joined string. If it is "a.jpg" and b.mp4 is
                    // deleted, "a.jpg,b.mp4" is stored. The name is recorded before the file
                    // itself is removed.
                    var whatsStatusDeleteFileNames = SaveUtils.getWhatsStatusDeleteFileNames()
                    if (!path.startsWith("content")) {
                        val file = File(path)
                        SaveUtils.saveWhatsStatusDeleteFileNames(whatsStatusDeleteFileNames + "," + file.name)
                        file.delete()
                    } else {
                        val delete = DocumentFile.fromSingleUri(UIUtils.getContext(), Uri.parse(path))
                        if (delete != null) {
                            SaveUtils.saveWhatsStatusDeleteFileNames(whatsStatusDeleteFileNames + "," + delete.name)
                        }
                        delete?.delete()
                    }
                    // Toast, event and pager updates run on the main dispatcher because they touch
                    // views.
                    withContext(Dispatchers.Main) {
                        ToastUtil.getInstance().show(UIUtils.getString(R.string.delete_success))
                        // Tells subscribers that a file of this kind was removed so they can
                        // refresh their own lists.
                        RxBus.getInstance().post(WhatsStatusFileDeleteEvent(isVideo))
                        // When this was the last item, the activity closes without removing it
                        // from the shared list.
                        if (WhatsStatusFragment.getStatusPaths()!!.size <= 1) {
                            this@StatusesImageAndVideoDisplayActivity.finish()
                        } else {
                            (WhatsStatusFragment.getStatusPaths() as MutableList<String>).removeAt(currentItem)
                            // Worked example: there are 3 items and item 2 is deleted. Size
                            // becomes 2 and 2 >= 2, so index 1 is shown. If item 0 is deleted
                            // instead, position 0 is kept and now shows what was item 1.
                            if (currentItem >= WhatsStatusFragment.getStatusPaths()!!.size) {
                                val index = WhatsStatusFragment.getStatusPaths()!!.size - 1
                                if (index >= 0) {
                                    if (WhatsStatusFragment.getStatusPaths()!!.size != 0) {
                                        val statusPaths = WhatsStatusFragment.getStatusPaths()
                                        if (statusPaths != null) {
                                            // A fresh adapter is built from the shortened list, so
                                            // the pager drops the deleted page.
                                            viewpager.adapter = MediaPagerAdapter(ToolUtil.depCopy(statusPaths), isVideo, this@StatusesImageAndVideoDisplayActivity)
                                            viewpager.setCurrentItem(index, false)
                                        }
                                    } else {
                                        this@StatusesImageAndVideoDisplayActivity.finish()
                                    }
                                } else {
                                    this@StatusesImageAndVideoDisplayActivity.finish()
                                }
                            } else {
                                val statusPaths = WhatsStatusFragment.getStatusPaths()
                                if (statusPaths != null) {
                                    viewpager.adapter = MediaPagerAdapter(ToolUtil.depCopy(statusPaths), isVideo, this@StatusesImageAndVideoDisplayActivity)
                                    viewpager.setCurrentItem(currentItem, false)
                                }
                            }
                        }
                    }
                }
            }
        }
        tvTab2.setOnClickListener {
            sendEvent(if(isVideo)"Download_Video" else "Download_Photo", "")
            val currentItem = viewpager.currentItem
            if (WhatsStatusFragment.getStatusPaths() != null && currentItem < (WhatsStatusFragment.getStatusPaths()?.size ?: 0)) {
                val path = WhatsStatusFragment.getStatusPaths()!![currentItem]
                if (!path.startsWith("content")) {
                    launch {
                        var success = false
                        val file = File(path)
                        val type: String = try {
                            URLConnection.guessContentTypeFromName(file.name)
                        } catch (e: java.lang.Exception) {
                            "*/*"
                        }
                        success = saveToStorage(path, type, isVideo, null)
                        // On API levels below 29, saveToStorage copies the file but returns false,
                        // so execution continues into this fallback too. The fallback writes to
                        // Pictures/StatusSaver when storage permission is held, otherwise to
                        // Download.
                        if (!success){
                            val downUrl = if (hasStoragePermission()) {
                                FileUtils.getSDCardDir().path + "/Pictures/StatusSaver/" + file.name
                            } else {
                                FileUtils.getSDCardDir().path + "/Download/" + file.name
                            }
                            success = FileUtils.copyFile(path, downUrl)
                            if (success) {
                                try {
                                    // Registers the copy with the media scanner so it shows up in
                                    // gallery apps; any failure here is ignored.
                                    MediaScannerConnection.scanFile(UIUtils.getContext(), arrayOf(downUrl), arrayOf(type), null)
                                }catch (e : java.lang.Exception) {}
                            }
                        }
                        withContext(Dispatchers.Main) {
                            if (success) {
                                ToastUtil.getInstance().show(UIUtils.getString(R.string.save_success))
                            } else {
                                ToastUtil.getInstance().show(UIUtils.getString(R.string.save_fail))
                            }
                        }
                    }
                } else {
                    launch {
                        var success = false
                        val fromUri = DocumentFile.fromSingleUri(UIUtils.getContext(), Uri.parse(path))
                        if (fromUri != null) {
                            // The MIME type comes from the content resolver. When that returns
                            // null, it defaults to video/mp4 or image/jpeg depending on isVideo.
                            var type = UIUtils.getContext().contentResolver.getType(fromUri.uri)
                            if(type == null) {
                                type = if(isVideo) "video/mp4" else "image/jpeg"
                            }
                            // The URI is converted to a file path only so saveToStorage can take
                            // the name and size from it. The bytes are still read from fromUri.uri
                            // because srcUri is passed.
                            val covertWAUriToPath = DocumentFileHelper.covertWAUriToPath(path)
                            if (!TextUtils.isEmpty(covertWAUriToPath)) {
                                success = saveToStorage(covertWAUriToPath!!, type, isVideo, fromUri.uri)
                            }
                            // Reached when conversion gave an empty path or saveToStorage failed.
                            // The content is then copied from the URI into Download under the
                            // document's name.
                            if (!success) {
                                success = DocumentFileHelper.copyFileFromWA(UIUtils.getContext(), fromUri.uri, FileUtils.getSDCardDir().path + "/Download/" + fromUri.name)
                            }
                        }

                        withContext(Dispatchers.Main) {
                            if (success) {
                                ToastUtil.getInstance().show(UIUtils.getString(R.string.save_success))
                            } else {
                                ToastUtil.getInstance().show(UIUtils.getString(R.string.save_fail))
                            }
                        }
                    }
                }
            }
        }
        tvTab3.setOnClickListener {
            val currentItem = viewpager.currentItem
            if (WhatsStatusFragment.getStatusPaths() != null && currentItem < (WhatsStatusFragment.getStatusPaths()?.size ?: 0)) {
                val path = WhatsStatusFragment.getStatusPaths()!![currentItem]
                // Plain files are first copied into the hidden .statuses folder, then exposed
                // through the app's FileProvider authority (package name plus ".fileprovider") so
                // the receiving app can read them. Content URIs are shared as they are.
                if (!path.startsWith("content")) {
                    val src = File(path)
                    val dstPath = FileUtils.getStorageDir() + "/.statuses/" + src.name
                    FileUtils.copyFile(path, dstPath)
                    val uri = FileProvider.getUriForFile(this@StatusesImageAndVideoDisplayActivity, UIUtils.getPackageName() + ".fileprovider", File(dstPath))
                    shareContent(src.name, uri)
                } else {
                    val fromUri = DocumentFile.fromSingleUri(this@StatusesImageAndVideoDisplayActivity, Uri.parse(path))
                    if (fromUri != null) {
                        // When the document has no name, the generic share string is used as the
                        // title.
                        shareContent(fromUri.name?:UIUtils.getString(R.string.share), fromUri.uri)
                    }

                }
            }
        }
    }
    private fun shareContent(title: String, uri: Uri?) {
        val intent = Intent(Intent.ACTION_SEND)
        if(uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = if(isVideo) "video/*" else "image/*"
        }else {
            intent.type = "text/plain"
        }
        intent.putExtra(Intent.EXTRA_TEXT, title)
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TITLE, title)
        startActivity(Intent.createChooser(intent, title))
    }

    /**
     * Returns true only on API 29 and above, and only after all bytes have been streamed into a
     * new MediaStore entry. Every exception, an empty file name, a null insert result or a null
     * output stream leaves it false.
     */
    private fun saveToStorage(srcFilePath: String, mineType: String, isVideo: Boolean, srcUri: Uri?): Boolean {
        val srcFile = File(srcFilePath)
        var success = false
        var out: OutputStream? = null
        try {
            if(!TextUtils.isEmpty(srcFile.name)) {
                if (Build.VERSION.SDK_INT < 29) {
                    // Below Android 10 the file is copied directly and false is returned
                    val dstPath =FileUtils.getSDCardDir().path + "/Pictures/StatusSaver/" + srcFile.name
                    FileUtils.copyFile(srcFilePath, dstPath)
                    MediaScannerConnection.scanFile(this, arrayOf(dstPath), null, null)
                } else {
                    // Android 10+: insert a MediaStore entry and stream the content into it
                    val values = ContentValues(7)
                    values.put(MediaStore.Video.Media.TITLE, srcFile.name)
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, srcFile.name)
                    values.put(MediaStore.MediaColumns.DATA, FileUtils.getSDCardDir().path + "/Pictures/StatusSaver/" + srcFile.name)
                    // MediaStore expects seconds, so milliseconds are divided by 1000: 12_345 ms
                    // is stored as 12.
                    values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
                    values.put(MediaStore.Video.Media.SIZE, NumberUtils.toLong(srcFile.length()))
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/StatusSaver/")
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mineType)
                    val uri = UIUtils.getContext().contentResolver.insert(if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        out = UIUtils.getContext().contentResolver.openOutputStream(uri)
                        if (out != null) {
                            // With a source URI, bytes are read through the content resolver.
                            // Otherwise they are read from the file at srcFilePath.
                            if (srcUri != null) {
                                try {
                                    try {
                                        val openInputStream = UIUtils.getContext().contentResolver.openInputStream(srcUri)
                                        try {
                                            // A 10240-byte buffer: a 25,000-byte source is written
                                            // in chunks of 10240, 10240 and 4520 bytes before read
                                            // returns -1.
                                            val bufferSize = 10 * 1024
                                            val buffer = ByteArray(bufferSize)
                                            var len = 0
                                            while ((openInputStream!!.read(buffer).also { len = it }) != -1) {
                                                out.write(buffer, 0, len)
                                            }
                                        } finally {
                                            try {
                                                openInputStream?.close()
                                            } catch (e: java.lang.Exception) {
                                                KLog.d("input close fail")
                                            }
                                        }
                                        // Set only after the whole copy loop finishes. A failure
                                        // while closing either stream is logged but does not undo
                                        // success.
                                        success = true
                                    } catch (e: java.lang.Exception) {
                                        KLog.d("write fail")
                                    }
                                } finally {
                                    try {
                                        out.close()
                                    } catch (e: java.lang.Exception) {
                                        KLog.d("output close fail")
                                    }
                                }
                            } else {
                                try {
                                    try {
                                        val fis = FileInputStream(srcFile)
                                        try {
                                            val bufferSize = 10 * 1024
                                            val buffer = ByteArray(bufferSize)
                                            var len = 0
                                            while ((fis.read(buffer).also { len = it }) != -1) {
                                                out.write(buffer, 0, len)
                                            }
                                        } finally {
                                            try {
                                                fis?.close()
                                            } catch (e: java.lang.Exception) {
                                                KLog.d("input close fail")
                                            }
                                        }
                                        // Same rule as the URI branch: success is set only once
                                        // every chunk has been written.
                                        success = true
                                    } catch (e: java.lang.Exception) {
                                        KLog.d("write fail")
                                    }
                                } finally {
                                    try {
                                        out.close()
                                    } catch (e: java.lang.Exception) {
                                        KLog.d("output close fail")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (e : java.lang.Exception){}
        return success
    }

    /**
     * Switches to full screen: hides the toolbar and bottom bar and turns the pager background
     * black. On API 30+ the status bar is hidden through the pager's insets controller; below
     * that, window fullscreen flags are used. A ShowTitleEvent(false) tells subscribers that the
     * title is hidden.
     */
    fun hideChrome() {
        toolbarView.visibility = View.GONE
        mToolbar?.visibility = View.GONE
        viewpager.setBackgroundColor(Color.BLACK)
        if (Build.VERSION.SDK_INT >= 30) {
            viewpager.windowInsetsController?.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        RxBus.getInstance().post(ShowTitleEvent(false))
        bottomView.visibility = View.GONE
    }

    /**
     * Reverses hideChrome: restores both bars and a white background, and shows the status bar
     * again. Below API 30, it also swaps the fullscreen flag for FORCE_NOT_FULLSCREEN plus a
     * translucent status bar.
     */
    fun showChrome() {
        toolbarView.visibility = View.VISIBLE
        mToolbar?.visibility = View.VISIBLE
        viewpager.setBackgroundColor(Color.WHITE)
        if (Build.VERSION.SDK_INT >= 30) {
            viewpager.windowInsetsController?.show(WindowInsetsCompat.Type.statusBars())
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // Lets subscribers show their title again, mirroring the event posted by hideChrome.
        RxBus.getInstance().post(ShowTitleEvent(true))
        bottomView.visibility = View.VISIBLE
    }
}
