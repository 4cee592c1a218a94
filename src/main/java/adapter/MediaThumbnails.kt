package adapter

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ws.socialtransfer.R
import com.ws.socialtransfer.bean.MsgStoreInfoBean
import java.io.File

/** Loads the picture (or a video's first frame) of a WhatsApp media file into a list cell. */
internal fun ImageView.showMediaThumbnail(item: MsgStoreInfoBean) {
    val file = item.filePath?.let { File(it) }
    val source: Any? = if (file != null && file.exists()) file else item.fileUri?.let { Uri.parse(it) }
    Glide.with(this)
        .load(source)
        .centerCrop()
        .placeholder(R.drawable.to_ios_shape_thumbnail_placeholder)
        .error(R.mipmap.to_ios_img_error)
        .into(this)
}
