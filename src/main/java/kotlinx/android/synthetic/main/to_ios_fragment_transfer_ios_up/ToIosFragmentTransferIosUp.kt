/*
 * Mirrors the names in the fragment_to_and_transfer_ios_up package, but against the R class
 * imported here. Each goes through SyntheticFragmentViews.find and is null while the fragment has
 * no view, which the platform type leaves unchecked.
 */
package kotlinx.android.synthetic.main.to_ios_fragment_transfer_ios_up

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.to_ios_fragment_transfer_ios_up, on the fragment showing it (null while the fragment has no view). */
val Fragment.btn_try
    get() = SyntheticFragmentViews.find<Button>(this, R.id.btn_try)

/**
 * This is a ViewPager2, so its adapter is a RecyclerView.Adapter.
 */
val Fragment.viewPager2
    get() = SyntheticFragmentViews.find<ViewPager2>(this, R.id.viewPager2)

val Fragment.vPage1
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.vPage1)

val Fragment.vPage2
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.vPage2)

val Fragment.vPage3
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.vPage3)

val Fragment.tvIosStep
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvIosStep)
