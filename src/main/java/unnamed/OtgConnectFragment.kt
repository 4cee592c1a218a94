package unnamed

import android.view.View
import com.ws.socialtransfer.R
import com.ws.socialtransfer.fragment.BaseConnectFragment

/**
 * A page of the iPhone connection step: Shown while the iPhone link is being set up.
 */
class OtgConnectFragment : BaseConnectFragment() {
    override fun layoutId(): Int = R.layout.to_ios_fragment_otg_connect

    override fun initData() {
    }

    override fun initView() {
    }

    override fun lazyLoad(view: View) {
    }
}
