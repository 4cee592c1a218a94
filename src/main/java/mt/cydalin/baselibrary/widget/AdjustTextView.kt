/*
 * Fits one line of text to the view's inner width by stepping the text size down from the size the
 * view was created with. It stops when the text fits or the 8sp floor is reached, and it fits the
 * text again on every text change and every width change.
 */
package mt.cydalin.baselibrary.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A one-line text view that shrinks its text size until the text fits its width (down to 8sp).
 */
class AdjustTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * This is read once at construction, so each fit starts again from the original size, and a
     * shorter text can grow back to it.
     */
    private val maxTextSize = textSize
    private val minTextSize = 8 * resources.displayMetrics.scaledDensity

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Before the first layout the width is 0, so fitText returns at once and the fit happens
        // in onSizeChanged.
        fitText(width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) fitText(w)
    }

    private fun fitText(viewWidth: Int) {
        val available = viewWidth - paddingLeft - paddingRight
        if (available <= 0) return
        val content = text?.toString() ?: return
        val measure = paint
        var size = maxTextSize
        measure.textSize = size
        // The size drops in 1 px steps. With a 48 px start and an 8sp floor of 21 px
        // (scaledDensity 2.625), a long text ends at 21 px even if it still overflows.
        while (size > minTextSize && measure.measureText(content) > available) {
            size -= 1f
            measure.textSize = size
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
