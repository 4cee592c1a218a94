/*
 * Binds each item string, either a local file path or a content URI string, to a grid cell: mp4
 * items get a play badge, and every item gets a thumbnail. convert builds one shared
 * rounded-corner RequestOptions the first time a cell is bound. displayImage then routes each
 * item: content-URI webp goes to Fresco's SimpleDraweeView, while other content URIs and plain
 * paths go to Glide on the ImageView. dataList mirrors the adapter's own data through addDataItems
 * and setDataItems, so callers can read it back through getDataItems.
 */
package cn.cydalin.whatsstatus.adapters

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import cn.cydalin.whatsstatus.R

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.util.Locale

import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation

import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.widget.RoundedCornerCenterCrop

import com.facebook.drawee.backends.pipeline.Fresco

import com.facebook.imagepipeline.common.ResizeOptions

/**
 * 名称：ImageAndVideoListAdapter
 * 简述：本地已存图片和视频的列表适配器
 */
class ImageAndVideoListAdapter :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.whats_status_adapter_item_image_and_video) {
    /**
     * Copy of the items kept alongside the base adapter's data; only addDataItems and setDataItems
     * change it.
     */
    private val dataList: ArrayList<String> = ArrayList()
    /**
     * Created once, on the first convert call, from the first holder's resources, and reused for
     * every later cell.
     */
    private var roundedCorners: RoundedCornerCenterCrop? = null
    /**
     * The load helpers force-unwrap this, so they rely on convert having set it before
     * displayImage runs.
     */
    private var requestOptions: RequestOptions? = null

    override fun convert(holder: BaseViewHolder, dataBean: String) {
        if (roundedCorners == null) {
            // The dp_2 dimension, converted to pixels and truncated to Int, becomes the corner
            // radius.
            roundedCorners = RoundedCornerCenterCrop(holder.itemView.resources.getDimension(R.dimen.dp_2).toInt())
        }
        if (requestOptions == null) {
            requestOptions = RequestOptions.bitmapTransform(roundedCorners!!)
                .override(300, 300)
                .error(R.mipmap.to_ios_img_error)
        }
        val ivVideoPlay = holder.getView<ImageView>(R.id.ivVideoPlay)
        // This suffix check is case-sensitive, so "clip.MP4" shows no play badge, unlike the
        // lowercased webp checks in displayImage.
        if (dataBean.endsWith("mp4")) {
            ivVideoPlay.visibility = View.VISIBLE
            ivVideoPlay.setImageResource(R.mipmap.icon_wuts_video)
        } else {
            ivVideoPlay.visibility = View.GONE
        }
        displayImage(dataBean, holder.getView(R.id.ivData), holder.getView(R.id.sdvData))
    }

    /**
     * 加载图片：content uri 的webp用Fresco加载，其余用Glide加载
     */
    private fun displayImage(filePath: String, normalImageIv: ImageView, fresoImageIv: SimpleDraweeView) {
        if (!TextUtils.isEmpty(filePath) && filePath.startsWith("content")) {
            if (filePath.lowercase(Locale.US).endsWith("webp")) {
                // Fresco decodes content-URI webp, downsampled toward 200x200, and autoplays
                // animated frames; setOldController lets a recycled view reuse its previous
                // controller.
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(filePath))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .build();
                fresoImageIv.controller = Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setOldController(fresoImageIv.controller)
                    .setImageRequest(imageRequest)
                    .build();
            } else {
                // Non-webp content URIs load through Glide with the shared 300x300 rounded-corner
                // options.
                Glide.with(UIUtils.getContext())
                    .load(Uri.parse(filePath))
                    .apply(requestOptions!!)
                    .error(R.mipmap.to_ios_img_error)
                    .into(normalImageIv)
            }
        } else {
            if (filePath.lowercase(Locale.US).endsWith("webp")) {
                loadWebpByFilePath(filePath, normalImageIv)
            } else {
                loadImageByFilePath(filePath, normalImageIv)
            }
        }
    }

    private fun loadImageByFilePath(filePath: String, normalImageIv: ImageView) {
        Glide.with(UIUtils.getContext())
            .load("file://$filePath")
            .apply(requestOptions!!)
            .error(R.mipmap.to_ios_img_error)
            .into(normalImageIv)
    }

    /**
     * Glide加载webp图片
     */
    private fun loadWebpByFilePath(filePath: String, normalImageIv: ImageView) {
        // The same FitCenter is registered for static bitmaps and, through
        // WebpDrawableTransformation, for animated WebpDrawable results; optionalTransform applies
        // only where the decoded type supports it.
        val decoder = FitCenter()
        Glide.with(UIUtils.getContext())
            .load("file://$filePath")
            .optionalTransform(decoder)
            .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(decoder))
            .apply(requestOptions!!)
            .error(R.mipmap.to_ios_img_error)
            .into(normalImageIv)
    }

    /**
     * Appends to both the mirror list and the adapter data, then redraws the whole list.
     */
    fun addDataItems(datas: List<String>) {
        dataList.addAll(datas)
        addData(datas)
        notifyDataSetChanged()
    }

    /**
     * Replaces the mirror list's contents and hands that same list instance to setList.
     */
    fun setDataItems(datas: List<String>) {
        dataList.clear()
        dataList.addAll(datas)
        setList(dataList)
    }

    /**
     * Returns the mirror list itself, not a copy.
     */
    fun getDataItems(): List<String> = dataList
}
