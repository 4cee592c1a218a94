package kotlinx.android.synthetic.main.fragment_to_and_transfer_fail

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ws.wutsandroid.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.fragment_to_and_transfer_fail, on the fragment showing it (null while the fragment has no view). */
val Fragment.iv_fail
    get() = SyntheticFragmentViews.find<ImageView>(this, R.id.iv_fail)

val Fragment.tv_fail_msg
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_fail_msg)

val Fragment.btn_try_fail
    get() = SyntheticFragmentViews.find<Button>(this, R.id.btn_try_fail)

val Fragment.tv_feedback1_fail
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_feedback1_fail)
