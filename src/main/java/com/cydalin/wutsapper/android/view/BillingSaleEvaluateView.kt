/*
 * Custom LinearLayout that inflates its fixed layout into itself from every constructor. Passing
 * attachToRoot true makes the inflated views its direct children, and the class keeps no state of
 * its own.
 */
package com.cydalin.wutsapper.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

class BillingSaleEvaluateView : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(2131493194, this, true)
    }


}
