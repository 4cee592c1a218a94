/*
 * Compares the window's visible height on each global layout with the last height it reported. It
 * calls keyBoardShow when that height shrinks by more than 200 px and keyBoardHide when it grows
 * by more than 200 px. setListener is the only way to create one, and it registers the listener on
 * the root view's observer.
 */
package mt.cydalin.baselibrary.widget

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches a root view's visible height and reports when the soft keyboard appears or goes away
 * (a change of more than 200 px counts as the keyboard).
 */
class EPSoftKeyBoardListener private constructor(
    private val rootView: View,
    private val listener: OnSoftKeyBoardChangeListener
) : ViewTreeObserver.OnGlobalLayoutListener {

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow()

        fun keyBoardHide()
    }

    /**
     * 0 means there is no baseline yet, so the first layout only records the height and reports
     * nothing.
     */
    private var visibleHeight = 0

    override fun onGlobalLayout() {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        val height = rect.height()
        if (visibleHeight == 0) {
            visibleHeight = height
            return
        }
        // Example: with a baseline of 1800, the keyboard opening to 1100 is a drop of 700, which
        // reports show and makes 1100 the baseline. Back at 1800, it reports hide. Changes of 200
        // px or less leave the baseline unchanged.
        if (visibleHeight - height > KEYBOARD_MIN_HEIGHT) {
            visibleHeight = height
            listener.keyBoardShow()
        } else if (height - visibleHeight > KEYBOARD_MIN_HEIGHT) {
            visibleHeight = height
            listener.keyBoardHide()
        }
    }

    companion object {
        private const val KEYBOARD_MIN_HEIGHT = 200

        @JvmStatic
        fun setListener(rootView: View, listener: OnSoftKeyBoardChangeListener) {
            rootView.viewTreeObserver.addOnGlobalLayoutListener(
                EPSoftKeyBoardListener(rootView, listener)
            )
        }
    }
}
