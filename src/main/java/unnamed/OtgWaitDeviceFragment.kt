package unnamed

import android.view.View
import com.ws.socialtransfer.R
import com.ws.socialtransfer.fragment.BaseConnectFragment

/**
 * A page of the iPhone connection step: Shown until an iPhone is plugged in with the OTG cable.
 */
class OtgWaitDeviceFragment : BaseConnectFragment() {
    override fun layoutId(): Int = R.layout.to_ios_fragment_otg_wait_device

    override fun initData() {
    }

    override fun initView() {
    }

    override fun lazyLoad(view: View) {
    }
}
