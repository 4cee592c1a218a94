/*
 * Shows the files of one sticker package in a three-column grid. The list is read from static
 * storage in ImageAndVideoListActivity, which the caller fills before starting this screen. If
 * that storage is null, the activity finishes at once. Tapping a tile opens
 * ImageAndVideoDisplayActivity with the tapped index passed as selectPosition.
 */
package com.ws.socialtransfer.activity.file_display

import adapter.VideoAdapter
import android.content.Intent
import androidx.recyclerview.widget.GridLayoutManager
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AppBaseActivity
import kotlinx.android.synthetic.main.to_ios_activity_image_and_video_list.*
import mt.cydalin.baselibrary.utils.UIUtils

class BigStickerGroupDetailActivity : AppBaseActivity() {
    private lateinit var imageListAdapter: VideoAdapter
    override fun initData() {
        val titleDefault = UIUtils.getString(R.string.whatsapp_sticker)
        initToolBar(this, titleDefault)
        imageListAdapter = VideoAdapter()
        imageListAdapter.setOnItemClickListener { _, _, position ->
            val intent = Intent(this, ImageAndVideoDisplayActivity::class.java)
            intent.putExtra("selectPosition", position)
            startActivity(intent)
        }
    }

    override fun initView() {
        if (ImageAndVideoListActivity.getStoreInfos() == null) {
            finish()
        } else {
            loadMedia()
        }
    }

    override fun layoutId() = R.layout.to_ios_activity_image_and_video_list
    override fun getMenuResId() = 0

    private fun loadMedia() {
        rvDataList.layoutManager = GridLayoutManager(this, 3)
        rvDataList.adapter = imageListAdapter
        // Reads the shared static list again. initView calls this only after checking that the
        // list is non-null.
        imageListAdapter.setDataItems(ImageAndVideoListActivity.getStoreInfos()!!)
    }
}
