package kotlinx.android.synthetic.main.to_ios_fragment_iostemp_empty

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.to_ios_fragment_iostemp_empty, on the fragment showing it (null while the fragment has no view). */
val Fragment.tv_fail_title
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_fail_title)

val Fragment.btn_retry
    get() = SyntheticFragmentViews.find<Button>(this, R.id.btn_retry)

val Fragment.tv_feedback1_fail
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_feedback1_fail)
