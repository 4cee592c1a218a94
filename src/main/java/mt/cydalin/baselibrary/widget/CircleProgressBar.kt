/*
 * Draws a grey full ring and, in intermediate mode, a green quarter arc over it. onDraw moves the
 * arc on by 8 degrees each frame and asks for the next frame while the view is visible. The ring
 * is fitted into the padded area as a centred square, and setIntermediateMode restarts the arc
 * from angle 0.
 */
package mt.cydalin.baselibrary.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * A round progress ring. In intermediate (indeterminate) mode an arc keeps turning until the mode
 * is switched off.
 */
class CircleProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val strokeWidth = 3 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressBar.strokeWidth
        color = Color.parseColor("#E5E5E5")
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressBar.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#26D174")
    }
    private val bounds = RectF()

    private var intermediate = false
    private var startAngle = 0f

    /** Colour of the turning arc. */
    fun setProgressColor(color: Int) {
        arcPaint.color = color
        invalidate()
    }

    fun setIntermediateMode(intermediate: Boolean) {
        this.intermediate = intermediate
        // Angle 0 is the 3 o'clock position, so the next draw starts the arc there.
        startAngle = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This is the side of the largest square that fits in the padded area. Width 100, height
        // 60 and no padding give size 60, left 20 and top 0.
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        if (size <= 0) return
        // The bounds are inset by half the stroke so that the stroke, drawn centred on the oval,
        // stays inside the square.
        val half = strokeWidth / 2
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        bounds.set(left + half, top + half, left + size - half, top + size - half)
        canvas.drawOval(bounds, trackPaint)
        if (intermediate) {
            canvas.drawArc(bounds, startAngle, 90f, false, arcPaint)
            // At 8 degrees a frame the arc makes one turn every 45 frames, and the modulo keeps
            // the angle between 0 and 352.
            startAngle = (startAngle + 8f) % 360f
            // Asking for the next frame only while this view is VISIBLE stops the loop when the
            // view is hidden.
            if (visibility == VISIBLE) {
                postInvalidateOnAnimation()
            }
        }
    }
}
