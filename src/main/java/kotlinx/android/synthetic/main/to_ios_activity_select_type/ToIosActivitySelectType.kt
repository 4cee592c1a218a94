/*
 * Finds this layout's views through SyntheticFragmentViews.find. Each is null while the fragment
 * has no view, and because of the platform type the compiler does not enforce that check.
 */
package kotlinx.android.synthetic.main.to_ios_activity_select_type

import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.to_ios_activity_select_type, on the fragment showing it (null while the fragment has no view). */
val Fragment.btn_otg_cable
    get() = SyntheticFragmentViews.find<LinearLayout>(this, R.id.btn_otg_cable)

/**
 * Both btn_ accessors are typed LinearLayout, so Button methods are not available on them.
 */
val Fragment.btn_desktop_applet
    get() = SyntheticFragmentViews.find<LinearLayout>(this, R.id.btn_desktop_applet)

val Fragment.select_connect_title
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.select_connect_title)

val Fragment.select_connect_otg_description
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.select_connect_otg_description)

/**
 * Each read is a separate search of the fragment's view tree.
 */
val Fragment.select_connect_desktop_description
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.select_connect_desktop_description)
