/*
 * Inflates a guide card, then fills two images, two backgrounds and two texts from the
 * GuideCardView styleable attributes. When an attribute is missing, it falls back to a built-in
 * resource and logs the index. Every constructor funnels into init, which reads the attributes
 * once and recycles the array. Three child views are kept so that onMeasure can resize a spacer
 * until the text block's height matches the button area's.
 */
package com.cydalin.wutsapper.android.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat

import com.connection.R

import mt.cydalin.baselibrary.utils.klog.KLog

class GuideCardView : FrameLayout {
    /**
     * Looked up in init and kept for onMeasure. If the layout lacks one of these ids it stays
     * null, and the height adjustment is skipped.
     */
    private var btnFrameLayout: FrameLayout? = null
    private var llView: LinearLayoutCompat? = null
    private var shrinkView: View? = null

    constructor(context: Context) : super(context) {
        init(context, null);
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs);
    }

    constructor(context: Context, attrs: AttributeSet?, defTabAttr: Int) : super(
        context,
        attrs,
        defTabAttr
    ) {
        init(context, attrs);
    }


    constructor(
        context: Context,
        attrs: AttributeSet?, defTabAttr: Int, defTabRes: Int,
    ) : super(context, attrs, defTabAttr, defTabRes) {
        init(context, attrs);
    }

    private fun init(context: Context, attrs: AttributeSet? = null) {
        LayoutInflater.from(context).inflate(2131493196, this, true);
        btnFrameLayout = findViewById(com.connection.R.id.btnFrameLayout)
        llView = findViewById(com.connection.R.id.llView)
        shrinkView = findViewById(com.connection.R.id.shrinkView)

        val guideAvatarBg = findViewById<FrameLayout>(com.connection.R.id.guideAvatarBg)

        val ivGuideAvatar = findViewById<AppCompatImageView>(com.connection.R.id.ivGuideAvatar)
        val ivGuideText = findViewById<AppCompatImageView>(com.connection.R.id.ivGuideText)

        val tv_aov_1 = findViewById<AppCompatTextView>(com.connection.R.id.tv_aov_1)
        val tv_aov_2 = findViewById<AppCompatTextView>(com.connection.R.id.tv_aov_2)

        // Indices 0 to 5 below are positions in the GuideCardView styleable array, so they must
        // follow the attribute order declared there.
        val array = context.obtainStyledAttributes(
            attrs, com.cydalin.wutsapper.android.R.styleable.GuideCardView
        )

        setImageResource(
            ivGuideAvatar,
            array,
            0,
            2131231035,
        )
        setBackgroundResource(
            btnFrameLayout,
            array,
            1,
            2131231032,
        )

        setImageResource(
            ivGuideText,
            array,
            2,
            2131231037,
        )
        setBackgroundResource(
            guideAvatarBg,
            array,
            3,
            2131231039,
        )


        // Index 5 feeds tv_aov_1 while index 4 feeds tv_aov_2.
        setText(
            text = tv_aov_1,
            array = array,
            index = 5,
            defaultTextResId = com.connection.R.string.save_a_screenshot_of_your_64_digit_key_import_it_for_decryption_and_then_transfer
        )
        setText(
            text = tv_aov_2,
            array = array,
            index = 4,
            defaultTextResId = com.connection.R.string.use_an_encryption_key_or_password
        )
        // Comes after the last read, because the array must not be used once recycled.
        array.recycle();
    }

    /**
     * getResourceId returns the 0 default when the attribute is absent. Any id that is not
     * positive applies the fallback drawable and logs the index.
     */
    private fun setBackgroundResource(
        layout: FrameLayout?, array: TypedArray, index: Int, defaultTextResId: Int,
    ) {
        if (layout == null) return;
        val resourceId = array.getResourceId(index, 0);
        layout.apply {
            if (resourceId > 0) {
                setBackgroundResource(resourceId)
            } else {
                setBackgroundResource(defaultTextResId)
                KLog.e("miss resIs : $index")

            }
        }
    }

    private fun setImageResource(
        view: AppCompatImageView?,
        array: TypedArray,
        index: Int,
        defaultTextResId: Int,
    ) {
        if (view == null) return;
        val resourceId = array.getResourceId(index, 0);
        view.apply {
            if (resourceId > 0) {
                setImageResource(resourceId)
            } else {
                setImageResource(defaultTextResId)
                KLog.e("miss resIs : $index")
            }
        }
    }

    /**
     * An attribute holding a literal string instead of a reference also yields 0, so it shows the
     * default text.
     */
    private fun setText(
        text: AppCompatTextView?,
        array: TypedArray,
        index: Int,
        defaultTextResId: Int
    ) {
        if (text == null) return;
        val resourceId = array.getResourceId(index, 0);
        text.apply {
            if (resourceId > 0) {
                setText(resourceId)
            } else {
                setText(defaultTextResId)
                KLog.e("miss textResId : $index")
            }
        }

    }

    /**
     * measuredHeight is read before super.onMeasure, so the values come from the previous pass. On
     * the first pass all are 0 and nothing changes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        if (llView != null && btnFrameLayout != null && shrinkView != null) {
            val llHeight = llView!!.measuredHeight;
            val buttonHeight = btnFrameLayout!!.measuredHeight;
            if (llHeight != buttonHeight) {
                // Example: llView 120, button 100 and spacer 30 give 30 + (100 - 120) = 10.
                // Setting this before super.onMeasure lets the current pass use it.
                shrinkView!!.layoutParams.height =
                    shrinkView!!.measuredHeight + (buttonHeight - llHeight);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
