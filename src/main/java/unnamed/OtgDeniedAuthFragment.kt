package unnamed

import android.view.View
import com.ws.socialtransfer.R
import com.ws.socialtransfer.fragment.BaseConnectFragment

/**
 * A page of the iPhone connection step: Shown when the iPhone did not trust this phone.
 */
class OtgDeniedAuthFragment : BaseConnectFragment() {
    override fun layoutId(): Int = R.layout.to_ios_fragment_otg_denied_auth

    override fun initData() {
    }

    override fun initView() {
    }

    override fun lazyLoad(view: View) {
    }
}
