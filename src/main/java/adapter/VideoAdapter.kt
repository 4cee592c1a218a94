package adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ws.socialtransfer.R
import com.ws.socialtransfer.bean.MsgStoreInfoBean

/**
 * A grid of media pictures without date headers (stickers, GIFs, a sticker pack); videos carry a
 * play mark.
 */
class VideoAdapter : BaseQuickAdapter<MsgStoreInfoBean, BaseViewHolder>(R.layout.to_ios_adapter_image_item) {

    fun setDataItems(items: List<MsgStoreInfoBean>?) {
        setList(items)
    }

    override fun convert(holder: BaseViewHolder, item: MsgStoreInfoBean) {
        holder.getView<ImageView>(R.id.ivThumb).showMediaThumbnail(item)
        holder.getView<View>(R.id.ivVideoMark).visibility = if (item.isVideo()) View.VISIBLE else View.GONE
    }
}
