/*
 * Switches an input view among focused, unfocused and error styles by changing the shadow in its
 * ShadowLayout layout parameters and its background drawable. The view's tag records the current
 * style as 0, 1 or -1. Each method does nothing when the tag already matches, so repeated calls
 * never reapply params. The view must be a child of a ShadowLayout, or the cast throws.
 */
package mt.cydalin.baselibrary.widget

import android.graphics.Color
import android.view.View
import com.mosect.ashadow.ShadowLayout
import mt.cydalin.baselibrary.R

object ViewExport {
    fun inputHasFocusedStatus(editView: View, isAnim: Boolean = true) {
        if (editView.tag == null || editView.tag != 0) {
            (editView.layoutParams as ShadowLayout.LayoutParams).apply {
                this.shadow.shadowColor = 0x3326D174
                this.showShadow = isAnim
                editView.layoutParams = this
            }
            editView.setBackgroundResource(R.drawable.wutsapper_shape_login_input_focused)
            editView.tag = 0
        }
    }

    /**
     * Unlike the other states, it leaves showShadow as it is and marks the shadow as having no
     * solid fill.
     */
    fun inputNoFocusedStatus(editView: View) {
        if (editView.tag == null || editView.tag != 1) {
            (editView.layoutParams as ShadowLayout.LayoutParams).apply {
                this.shadow.apply {
                    this.shadowColor = Color.WHITE
                    this.noSolid = true
                }
                editView.layoutParams = this
            }
            editView.setBackgroundResource(R.drawable.wutsapper_shape_feedback_input)
            editView.tag = 1
        }
    }

    fun inputErrorStatus(editView: View) {
        if (editView.tag == null || editView.tag != -1) {
            (editView.layoutParams as ShadowLayout.LayoutParams).apply {
                this.shadow.shadowColor = 0x33FF715D
                editView.layoutParams = this
            }
            editView.setBackgroundResource(R.drawable.wutsapper_shape_input_error)
            editView.tag = -1
        }
    }
}
