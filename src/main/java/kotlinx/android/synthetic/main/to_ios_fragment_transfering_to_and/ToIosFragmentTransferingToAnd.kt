package kotlinx.android.synthetic.main.to_ios_fragment_transfering_to_and

import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.to_ios_fragment_transfering_to_and, on the fragment showing it (null while the fragment has no view). */
val Fragment.pb_transfer
    get() = SyntheticFragmentViews.find<ProgressBar>(this, R.id.pb_transfer)

val Fragment.tv_trans_pro
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_trans_pro)
