/*
 * Draws a grey full ring with a green arc over it, whose sweep is the stored progress as a share
 * of 360 degrees. setProgress clamps the value and redraws. The ring is the largest square centred
 * in the padded area, inset by half the ring width.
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
 * A ring that fills clockwise with the progress (0 to 100).
 */
class ProgressWheel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * The 6dp ring width in pixels, shared by both paints.
     */
    private val ringWidth = 6 * density
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        color = Color.parseColor("#E5E5E5")
    }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#26D174")
    }
    private val bounds = RectF()

    private var progress: Float = 0f

    fun setProgress(progress: Float) {
        // Out-of-range values are clamped, so 150 draws a full ring and -5 an empty one.
        this.progress = progress.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        if (size <= 0) return
        val half = ringWidth / 2
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        bounds.set(left + half, top + half, left + size - half, top + size - half)
        canvas.drawOval(bounds, rimPaint)
        // -90 starts the arc at 12 o'clock, and a positive sweep runs clockwise, so a progress of
        // 25 gives a 90-degree arc ending at 3 o'clock.
        canvas.drawArc(bounds, -90f, progress * 360f / 100f, false, barPaint)
    }
}
