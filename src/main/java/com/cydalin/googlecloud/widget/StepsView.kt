/*
 * Lays out four StepItems in one horizontal row, with a line view between each pair. showLoginStep
 * and showDownloadStep both go through showRunning, which marks the earlier steps done, the later
 * steps waiting, colours the lines and starts the running step's icon turning. The caller keeps
 * the icon that comes back and passes it in on the next call, so the icon that turned before
 * stops. The done icons stay as they are, because showRunning only resets the steps other than the
 * running one.
 */
package com.cydalin.googlecloud.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cydalin.googlecloud.R
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * The step indicator of the Google Drive to iPhone flow: four titled steps joined by lines. The
 * current step shows a turning progress icon, done steps a done icon, later steps a waiting icon.
 */
class StepsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** One step: its icon above its title. */
    inner class StepItem {
        val icon: ImageView = ImageView(context)
        val title: TextView = TextView(context)
        val layout: LinearLayout = LinearLayout(context)

        /**
         * The icon starts with the waiting drawable at 24 by 24 dp, and the title sits 4 dp below
         * it.
         */
        init {
            layout.orientation = VERTICAL
            layout.gravity = Gravity.CENTER_HORIZONTAL
            icon.setImageResource(R.drawable.ic_step_wait)
            layout.addView(icon, LayoutParams(UIUtils.dip2Px(24), UIUtils.dip2Px(24)))
            title.textSize = 12f
            title.gravity = Gravity.CENTER
            val titleParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            titleParams.topMargin = UIUtils.dip2Px(4)
            layout.addView(title, titleParams)
        }

        /**
         * Makes this step the running one: stops the animation of [previous] (the icon that
         * turned before) and turns this step's icon, which it returns.
         */
        fun showProgressIcon(previous: ImageView?): ImageView {
            // The clear is skipped when the previous icon is this same icon, because this icon's
            // animation is replaced just below anyway.
            if (previous != null && previous !== icon) {
                previous.clearAnimation()
            }
            icon.setImageResource(R.drawable.ic_step_progress)
            // The pivot is at half the view's own width and height, so the icon spins about its
            // centre: one full turn per 1000 ms, repeated endlessly at a constant speed.
            val rotate = RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            rotate.duration = 1000
            rotate.repeatCount = Animation.INFINITE
            rotate.interpolator = LinearInterpolator()
            icon.startAnimation(rotate)
            return icon
        }

        internal fun showDone(textColor: Int) {
            // Clears any rotation left over from when this step was the running one.
            icon.clearAnimation()
            icon.setImageResource(R.drawable.ic_step_done)
            title.setTextColor(textColor)
        }

        internal fun showWaiting(textColor: Int) {
            icon.clearAnimation()
            icon.setImageResource(R.drawable.ic_step_wait)
            title.setTextColor(textColor)
        }
    }

    /**
     * lines[i] is added between steps[i] and steps[i + 1], so there is always one line fewer than
     * there are steps.
     */
    private val steps = List(4) { StepItem() }
    private val lines = List(3) { View(context) }

    val progress1: StepItem get() = steps[0]
    val progress2: StepItem get() = steps[1]
    val progress3: StepItem get() = steps[2]
    val progress4: StepItem get() = steps[3]

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        steps.forEachIndexed { index, step ->
            addView(step.layout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            if (index < lines.size) {
                // A width of 0 with weight 1 makes the three lines split the row's spare width
                // equally; the 16 dp bottom margin moves each line up off the row's vertical
                // centre.
                val lineParams = LayoutParams(0, UIUtils.dip2Px(2), 1f)
                lineParams.bottomMargin = UIUtils.dip2Px(16)
                lineParams.leftMargin = UIUtils.dip2Px(4)
                lineParams.rightMargin = UIUtils.dip2Px(4)
                lines[index].setBackgroundColor(UIUtils.getColor(R.color.color_E8E8E8))
                addView(lines[index], lineParams)
            }
        }
    }

    /** The titles of the steps, in order; extra ids are ignored. */
    fun setStepTitles(vararg titleIds: Int) {
        // For example, five ids set the four titles and the fifth is dropped, while two ids set
        // only steps 1 and 2 and leave the other titles unchanged.
        titleIds.forEachIndexed { index, id ->
            if (index < steps.size) {
                steps[index].title.setText(id)
            }
        }
    }

    /** Step 1 (login) running, the others waiting. Returns the turning icon. */
    fun showLoginStep(
        progressIcon: ImageView?,
        doneTxtColor: Int,
        waitTxtColor: Int,
        doneLineColor: Int,
        waitLineColor: Int
    ): ImageView {
        // With running at 0 no step is done, so every line gets waitLineColor.
        return showRunning(0, progressIcon, doneTxtColor, waitTxtColor, doneLineColor, waitLineColor)
    }

    /** Step 1 done, step 2 (download) running, the others waiting. Returns the turning icon. */
    fun showDownloadStep(
        progressIcon: ImageView?,
        doneTxtColor: Int,
        waitTxtColor: Int,
        doneLineColor: Int,
        waitLineColor: Int
    ): ImageView {
        return showRunning(1, progressIcon, doneTxtColor, waitTxtColor, doneLineColor, waitLineColor)
    }

    private fun showRunning(
        running: Int,
        progressIcon: ImageView?,
        doneTxtColor: Int,
        waitTxtColor: Int,
        doneLineColor: Int,
        waitLineColor: Int
    ): ImageView {
        steps.forEachIndexed { index, step ->
            when {
                index < running -> step.showDone(doneTxtColor)
                index > running -> step.showWaiting(waitTxtColor)
            }
        }
        lines.forEachIndexed { index, line ->
            line.setBackgroundColor(if (index < running) doneLineColor else waitLineColor)
        }
        val icon = steps[running].showProgressIcon(progressIcon)
        // The running step's title uses the done text colour, not the waiting one.
        steps[running].title.setTextColor(doneTxtColor)
        return icon
    }
}
