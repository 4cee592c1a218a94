package adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ws.socialtransfer.R
import com.ws.socialtransfer.bean.FileViewHandler
import com.ws.socialtransfer.bean.MsgStoreInfoBean
import com.ws.socialtransfer.util.CallLogLoader
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import java.io.File

/**
 * Rows of audio files, voice notes or documents of the given data type (CallLogLoader.TYPE_*):
 * an icon of the kind, the file name, its size, and its date (with the length for audio).
 */
class FileListAdapter(private val dataType: String) :
    BaseQuickAdapter<MsgStoreInfoBean, FileViewHandler>(R.layout.to_ios_adapter_file_item) {

    fun setDataItems(items: List<MsgStoreInfoBean>?) {
        setList(items)
    }

    override fun convert(holder: FileViewHandler, item: MsgStoreInfoBean) {
        holder.ivImageIcon.setImageResource(
            when (dataType) {
                CallLogLoader.TYPE_AUDIO -> R.drawable.to_ios_ic_file_audio
                CallLogLoader.TYPE_VOICE_NOTE -> R.drawable.to_ios_ic_file_voice
                else -> R.drawable.to_ios_ic_file_document
            }
        )
        holder.tvTxtName.text = File(item.filePath ?: "").name
        holder.tvTxtContent.text = FileUtils.fileLengthFormat(item.fileLength)
        val date = TimeUtil.longToTimeStr(item.timestamp, "yyyy/MM/dd HH:mm")
        holder.tvTxtContentTime.text = if (item.media_duration > 0) {
            date + "  " + TimeUtil.formatSecondToTimeStr(item.media_duration)
        } else {
            date
        }
        holder.viewLine.visibility = if (holder.bindingAdapterPosition == itemCount - 1) View.GONE else View.VISIBLE
    }
}
