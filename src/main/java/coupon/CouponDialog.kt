package coupon

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.connection.R
import mt.cydalin.baselibrary.dialog.BaseDialog
import mt.cydalin.baselibrary.utils.SaveUtils

/**
 * Shows the coupon the user has received (SaveUtils.hadReceiveCouponPercent: 10, 20 or 30 percent
 * off the next purchase), or that there is none yet.
 */
class CouponDialog(context: Context) : BaseDialog(context, R.layout.wutsapper_dialog_coupon) {

    override fun initView(containView: View) {
        val percent = SaveUtils.hadReceiveCouponPercent()
        containView.findViewById<TextView>(R.id.tvCouponPercent).text =
            if (percent >= 10) context.getString(R.string.coupon_percent_off, percent)
            else context.getString(R.string.coupon_none)
        containView.findViewById<Button>(R.id.btnCouponOk).setOnClickListener { dismiss() }
    }
}
