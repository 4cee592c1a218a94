/*
 * Applies the same chained span setters as SpanHelperSafety to one string resource whose format
 * argument is the literal fragment. The fragment is inserted with getString and then located by
 * its first occurrence, which fixes one range for the helper's life. Each set call adds a span
 * over that range to the shared SpannableString, catches and logs any Throwable, and returns the
 * helper. There is no bind here, so callers read spanString directly.
 */
package mt.cydalin.baselibrary.utils.span

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.utils.klog.KLog

class SpanStringHelperSafety(
    private val context: Context,
    private val mainStringInt: Int,
    subString: String,
) {

    private val mainString: CharSequence = context.getString(mainStringInt, subString)

    val spanString = SpannableString(mainString)

    /**
     * For "Hi %1$s, welcome" with "Ann", the text is "Hi Ann, welcome", indexStart is 3 and
     * indexEnd is 6. A resource without a placeholder drops the fragment, giving -1, and every
     * setSpan below then throws inside its try block.
     */
    private var indexStart = mainString.indexOf(subString)
    private var indexEnd = indexStart + subString.length

    fun setBold(): SpanStringHelperSafety {
        try {
            val styleSpan = StyleSpan(Typeface.BOLD)
            spanString.setSpan(styleSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()
        }
        return this
    }

    fun setClick(onSpanClick: SpanClick, underline: Boolean = false): SpanStringHelperSafety {
        try {
            val clickSpan: ClickableSpan =
                object : ClickableSpan() {
                    @SensorsDataInstrumented
                    override fun onClick(widget: View) {
                        onSpanClick.onClick(widget)
                        SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                    }

                    // Skipping super leaves out the link color, so only the underline flag changes
                    // how the range is drawn.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = underline
                    }
                }
            spanString.setSpan(clickSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()
        }
        return this
    }

    fun setColor(color: Int): SpanStringHelperSafety {
        // color is a color resource id, and -1 adds neither span.
        if (color == -1) return this
        try {
            val colorSpan = ForegroundColorSpan(ContextCompat.getColor(context, color))

            spanString.setSpan(colorSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val bgColorSpan = BackgroundColorSpan(ContextCompat.getColor(context, R.color.color_transparent))
            spanString.setSpan(bgColorSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()

        }
        return this
    }

    fun setSize(size: Int): SpanStringHelperSafety {
        try {
            // size is read as dp because the second argument is true.
            val sizeSpan = AbsoluteSizeSpan(size, true)
            spanString.setSpan(sizeSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()
        }
        return this
    }
}
