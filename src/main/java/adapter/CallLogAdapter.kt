package adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ws.socialtransfer.R
import com.ws.socialtransfer.bean.CallLogViewHandler
import com.ws.socialtransfer.bean.CallMsgInfoBean
import mt.cydalin.baselibrary.utils.TimeUtil

/**
 * Rows of the WhatsApp call log: the other party's number, the call's time, and whether it was a
 * video or a voice call and made or received.
 */
class CallLogAdapter : BaseQuickAdapter<CallMsgInfoBean, CallLogViewHandler>(R.layout.to_ios_adapter_call_log_item) {

    override fun convert(holder: CallLogViewHandler, item: CallMsgInfoBean) {
        holder.ivImageIcon.setImageResource(R.drawable.to_ios_ic_call_contact)
        holder.tvTxtName.text = if (item.user.isEmpty()) "?" else "+" + item.user
        holder.tvTxtContent.text = TimeUtil.longToTimeStr(item.timestamp, "yyyy/MM/dd HH:mm")
        holder.imageContentTime.setImageResource(
            if (item.video_call == 1L) {
                if (item.from_me == 1L) R.drawable.to_ios_ic_call_video_out else R.drawable.to_ios_ic_call_video_in
            } else {
                if (item.from_me == 1L) R.drawable.to_ios_ic_call_voice_out else R.drawable.to_ios_ic_call_voice_in
            }
        )
        holder.viewLine.visibility = if (holder.bindingAdapterPosition == itemCount - 1) View.GONE else View.VISIBLE
    }
}
