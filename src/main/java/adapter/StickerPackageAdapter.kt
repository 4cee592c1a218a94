package adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ws.socialtransfer.R
import com.ws.socialtransfer.bean.StickerPackageBean
import mt.cydalin.baselibrary.utils.FileUtils

/**
 * Rows of WhatsApp sticker packs: the first sticker as the cover, the pack's name, and how many
 * stickers it holds and their size.
 */
class StickerPackageAdapter :
    BaseQuickAdapter<StickerPackageBean, BaseViewHolder>(R.layout.to_ios_adapter_sticker_package_item) {

    override fun convert(holder: BaseViewHolder, item: StickerPackageBean) {
        item.stickerList.firstOrNull()?.let {
            holder.getView<ImageView>(R.id.ivStickerCover).showMediaThumbnail(it)
        }
        if (item.stickerList.firstOrNull() == null) {
            holder.getView<ImageView>(R.id.ivStickerCover).setImageDrawable(null)
        }
        holder.setText(R.id.tvStickerName, item.stickerName ?: "")
        holder.setText(
            R.id.tvStickerCount,
            context.getString(R.string.sticker_pack_count, item.stickerList.size, FileUtils.fileLengthFormat(item.stickersFileSize))
        )
    }
}
