/*
 * Reads this layout's views through SyntheticFragmentViews.find, which gives null while the
 * fragment has no view. Because they are platform types, the compiler enforces no null check, so
 * read them only while the fragment's view exists.
 */
package kotlinx.android.synthetic.main.to_ios_activity_prepare_data

import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews

/** View accessors of R.layout.to_ios_activity_prepare_data, on the fragment showing it (null while the fragment has no view). */
val Fragment.tvDesktopLink
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvDesktopLink)

val Fragment.tv_tips_three
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_tips_three)

/**
 * viewCovertBg is a FrameLayout; like every accessor here, reading it walks the view tree again.
 */
val Fragment.viewCovertBg
    get() = SyntheticFragmentViews.find<FrameLayout>(this, R.id.viewCovertBg)

val Fragment.btnStartTransfer
    get() = SyntheticFragmentViews.find<Button>(this, R.id.btnStartTransfer)

val Fragment.viewProgress
    get() = SyntheticFragmentViews.find<LinearLayout>(this, R.id.viewProgress)

/**
 * prepare_progressbar and tvProgress are separate lookups, so updating both costs two tree walks
 * each time.
 */
val Fragment.prepare_progressbar
    get() = SyntheticFragmentViews.find<ProgressBar>(this, R.id.prepare_progressbar)

val Fragment.tvProgress
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvProgress)

val Fragment.tvFinishSuccess
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvFinishSuccess)

val Fragment.tvFinishError
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvFinishError)

/**
 * Read as a Button here, while the desktop applet package reads btn_trial_done as a TextView.
 */
val Fragment.btn_trial_done
    get() = SyntheticFragmentViews.find<Button>(this, R.id.btn_trial_done)
