package com.ws.wutsandroid.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ws.wutsandroid.R

/**
 * Step header of the move to Android: one label per step in the order the user meets them
 * (Connect, Transfer, Login, Restore). Steps before the current one show as done, the current one
 * is highlighted, later ones are dimmed; done() marks every step as done.
 */
class ToAndroidStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val order = listOf(PageType.Connect, PageType.Transfer, PageType.Login, PageType.Restore)
    private val labels = listOf(
        R.string.to_and_step_connect,
        R.string.to_and_step_transfer,
        R.string.to_and_step_login,
        R.string.to_and_step_restore
    )
    private val steps = ArrayList<TextView>()

    var currentPage: PageType = PageType.Connect
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        order.forEachIndexed { index, _ ->
            val step = TextView(context)
            step.gravity = Gravity.CENTER
            step.textSize = 12f
            step.text = context.getString(labels[index], index + 1)
            addView(step, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            steps.add(step)
        }
        changePage(PageType.Connect)
    }

    fun changePage(page: PageType) {
        currentPage = page
        val current = order.indexOf(page)
        steps.forEachIndexed { index, step ->
            show(step, when {
                index < current -> R.color.to_and_step_done
                index == current -> R.color.to_and_step_current
                else -> R.color.to_and_step_todo
            }, index == current)
        }
    }

    /** All steps done (the last page). */
    fun done() {
        steps.forEach { show(it, R.color.to_and_step_done, false) }
    }

    private fun show(step: TextView, color: Int, bold: Boolean) {
        step.setTextColor(ContextCompat.getColor(context, color))
        step.setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
}
