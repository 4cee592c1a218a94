package mt.cydalin.baselibrary.widget

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StyleRes
import mt.cydalin.baselibrary.R

/**
 * A dialog that shows a caller-built view; setAttributes decides dimming, width and position.
 */
class ViewDialog @JvmOverloads constructor(
    activity: Activity,
    @StyleRes themeResId: Int = R.style.WutsapperBaseDialog
) : Dialog(activity, themeResId) {

    /**
     * @param dimBehind  darken the screen behind the dialog
     * @param matchWidth stretch the dialog across the screen (minus a side margin); otherwise it
     *                   wraps its content
     * @param gravity    android.view.Gravity value for the window position
     */
    fun setAttributes(dimBehind: Boolean, matchWidth: Boolean, gravity: Int) {
        val window = window ?: return
        val params = window.attributes
        params.gravity = gravity
        if (matchWidth) {
            val margin = (SIDE_MARGIN_DP * context.resources.displayMetrics.density).toInt()
            params.width = context.resources.displayMetrics.widthPixels - 2 * margin
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        if (dimBehind) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            params.dimAmount = 0.5f
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        window.attributes = params
    }

    private companion object {
        const val SIDE_MARGIN_DP = 32
    }
}
