package kotlinx.android.synthetic.main.to_ios_fragment_home

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.to_ios_fragment_home, on the fragment showing it (null while the fragment has no view). */
val Fragment.viewPager
    get() = SyntheticFragmentViews.find<ViewPager2>(this, R.id.viewPager)
