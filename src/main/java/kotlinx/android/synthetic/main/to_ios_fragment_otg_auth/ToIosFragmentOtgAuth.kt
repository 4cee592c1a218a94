package kotlinx.android.synthetic.main.to_ios_fragment_otg_auth

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.to_ios_fragment_otg_auth, on the fragment showing it (null while the fragment has no view). */
val Fragment.tvConnectContent1
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvConnectContent1)

val Fragment.tvConnectContent2
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvConnectContent2)
