package kotlinx.android.synthetic.main.to_ios_activity_to_and_check_pwd

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.to_ios_activity_to_and_check_pwd, on the fragment showing it (null while the fragment has no view). */
val Fragment.tv_check_desc
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_check_desc)

val Fragment.et_pwd
    get() = SyntheticFragmentViews.find<EditText>(this, R.id.et_pwd)

val Fragment.tv_forget_pwd
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_forget_pwd)

val Fragment.btn_license
    get() = SyntheticFragmentViews.find<Button>(this, R.id.btn_license)
