/*
 * Turns a flat list of date headers and media items into a grid with two layouts. Each item's type
 * picks one of the layouts registered at construction. convert fills in either the header text or
 * the thumbnail with its video mark. A span lookup, installed when the adapter is attached, sets
 * how many columns each row takes.
 */
package adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ws.socialtransfer.R
import com.ws.socialtransfer.bean.MsgStoreInfoGroupBean

/**
 * Photos or videos grouped by date: a header row (the date text) before the pictures of each
 * date. Header rows span the whole grid row.
 */
class ImageAdapter : BaseMultiItemQuickAdapter<MsgStoreInfoGroupBean, BaseViewHolder>() {

    /**
     * Each MsgStoreInfoGroupBean's item type has to be one of these two values so the base adapter
     * can find its layout.
     */
    init {
        addItemType(TYPE_HEADER, R.layout.to_ios_adapter_image_header)
        addItemType(TYPE_IMAGE, R.layout.to_ios_adapter_image_item)
    }

    fun setDataItems(items: List<MsgStoreInfoGroupBean>?) {
        setList(items)
    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is androidx.recyclerview.widget.GridLayoutManager) {
            manager.spanSizeLookup = object : androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val item = getItemOrNull(position)
                    // A header takes all spanCount columns, and so does a position with no item.
                    // For example, with 3 columns a header takes 3 spans and each picture takes 1,
                    // so each new date starts on a fresh row.
                    return if (item == null || item.isHeader) manager.spanCount else 1
                }
            }
        }
    }

    override fun convert(holder: BaseViewHolder, item: MsgStoreInfoGroupBean) {
        if (item.isHeader) {
            holder.setText(R.id.tvHeader, item.timestampStr)
            return
        }
        val data = item.data ?: return
        holder.getView<ImageView>(R.id.ivThumb).showMediaThumbnail(data)
        holder.getView<View>(R.id.ivVideoMark).visibility = if (data.isVideo()) View.VISIBLE else View.GONE
    }

    companion object {
        const val TYPE_HEADER = -99
        const val TYPE_IMAGE = -100
    }
}
