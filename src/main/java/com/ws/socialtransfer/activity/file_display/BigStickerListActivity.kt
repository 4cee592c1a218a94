/*
 * Lists the sticker packages recorded in a stickers.db in the sticker parse directory and lets the
 * user open one. loadMedia shows a loading dialog and launches a coroutine that queries the
 * packages, keeps only sticker files that exist on disk and totals their sizes. It then switches
 * to the main dispatcher to dismiss the dialog and hand the remaining packages to the adapter.
 * Tapping a package stores its sticker list in ImageAndVideoListActivity's static slot and starts
 * BigStickerGroupDetailActivity, which reads that slot.
 */
package com.ws.socialtransfer.activity.file_display

import adapter.StickerPackageAdapter
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AppBaseActivity
import com.ws.socialtransfer.bean.MsgStoreInfoBean
import com.ws.socialtransfer.bean.StickerPackageBean
import com.ws.socialtransfer.util.DbTableUtils
import kotlinx.android.synthetic.main.to_ios_activity_image_and_video_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

class BigStickerListActivity : AppBaseActivity() {
    private lateinit var imageListAdapter: StickerPackageAdapter
    override fun initData() {
        val titleDefault = UIUtils.getString(R.string.whatsapp_sticker)
        initToolBar(this, titleDefault)
        imageListAdapter = StickerPackageAdapter()
        imageListAdapter.setOnItemClickListener { _, _, position ->
            ImageAndVideoListActivity.setStoreInfos(imageListAdapter.getItem(position).stickerList)
            startActivity(Intent(this, BigStickerGroupDetailActivity::class.java))
        }

    }

    override fun initView() {
        loadMedia()
    }

    override fun layoutId() = R.layout.to_ios_activity_image_and_video_list
    override fun getMenuResId() = 0

    private fun loadMedia() {
        rvDataList.layoutManager = LinearLayoutManager(this)
        rvDataList.adapter = imageListAdapter
        showLoadingDialog()

        // launch relies on the coroutine scope from the base class, and its dispatcher is not
        // chosen here. For that reason the UI updates below switch to Main explicitly.
        launch {
            val stickerPackages: List<StickerPackageBean> =
                DbTableUtils.queryStickerPackages(SaveUtils.getStickerParseDbPath() + "stickers.db")
            val packageBeans: MutableList<StickerPackageBean> = ArrayList()
            KLog.d("StickerDataList size=" + stickerPackages.size)
            // For example, a package listing three files with one missing on disk ends with two
            // entries, and stickersFileSize is the sum of those two lengths.
            for (stickerPackage in stickerPackages) {
                var stickersFileSize = 0L
                val msgStoreInfos = ArrayList<MsgStoreInfoBean>()
                for (singleSticker in stickerPackage.stickerFileList) {
                    // Entry names are joined to the parse directory by plain string concatenation,
                    // the same way the database path is built.
                    val singleStickerFile = File(SaveUtils.getStickerParseDbPath() + singleSticker)
                    if (singleStickerFile.exists()) {
                        val msgStoreInfoBean = MsgStoreInfoBean()
                        // Every entry gets the fixed media_type 110.
                        msgStoreInfoBean.media_type = 110
                        msgStoreInfoBean.filePath = singleStickerFile.path
                        msgStoreInfoBean.fileLength = FileUtils.getFileSize(singleStickerFile)
                        stickersFileSize += msgStoreInfoBean.fileLength
                        msgStoreInfos.add(msgStoreInfoBean)
                    }
                }

                stickerPackage.stickerList = msgStoreInfos
                stickerPackage.stickersFileSize = stickersFileSize
                // Packages with no existing files are dropped from the result, although their
                // stickerList and size fields have already been set.
                if (msgStoreInfos.isNotEmpty()) {
                    packageBeans.add(stickerPackage)
                }
            }

            withContext(Dispatchers.Main) {
                dismissLoadingDialog()
                // An empty result shows a toast, but setList still runs with the empty list, so
                // the adapter ends up empty.
                if (packageBeans.isEmpty())
                    ToastUtil.getInstance().show(getString(R.string.share_message_empty_tip))
                imageListAdapter.setList(packageBeans)
            }


        }
    }

}
