/*
 * Builds a card view from an inflated layout and chooses its shadow, background, icon, title and
 * optional description from the integer transferType XML attribute. Every constructor calls init,
 * which inflates the layout into this view and then reads the attribute. The matched case passes
 * one resource set to the second initViews overload, which applies it through the generated
 * binding. A missing attribute throws IllegalArgumentException during construction, while an
 * unrecognised value is only logged and leaves the layout's own defaults.
 */
package com.cydalin.wutsapper.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import com.connection.R
import databinding.TransferAppCardBinding
import mt.cydalin.baselibrary.utils.klog.KLog

class TransferAppCardView : FrameLayout {
    private fun init(context: Context, attrs: AttributeSet? = null) {
        // Passing this with attachToRoot true makes the layout the card's child, which bind(this)
        // later relies on to find the shadow, background, icon and text views.
        LayoutInflater.from(context).inflate(R.layout.transfer_app_card, this, true)
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, com.cydalin.wutsapper.android.R.styleable.TransferAppCardView)
        val transferType = typedArray.getInt(com.cydalin.wutsapper.android.R.styleable.TransferAppCardView_transferType, -1)
        // The -1 default from the lookup above means the attribute was absent, so the TypedArray
        // is recycled before throwing, as the normal path does at the end.
        if (-1 == transferType) {
            typedArray.recycle()
            KLog.e("TransferAppCardView", "initViews: transferType is not set")
            throw IllegalArgumentException("transferType is not set")
        }
        // The accepted values are 0, 1, 3 and 5, matching the companion constants, so 2, 4 or any
        // other number reaches the else branch.
        when (transferType) {
            wawb2ios -> {
                val title = context.getString(R.string.android_to_ios)
                initViews(
                    R.mipmap.bg_choose_way_to_ios_shadow, R.mipmap.bg_choose_way_to_ios,
                    R.mipmap.icon_choose_way_to_ios, title
                )
            }
            wawb2android -> {
                initViews(
                    R.mipmap.bg_choose_way_to_android_shadow,
                    R.mipmap.bg_choose_way_to_android,
                    R.mipmap.icon_choose_way_to_android,
                    context.getString(R.string.ios_to_android)
                )
            }
            // This case reuses the iOS artwork and title but strips the title's line breaks, and
            // it also supplies a description.
            gb2ios -> {
                initViews(
                    R.mipmap.bg_choose_way_to_ios_shadow, R.mipmap.bg_choose_way_to_ios,
                    R.mipmap.icon_choose_way_to_ios, context.getString(R.string.android_to_ios).replace("\n",""),
                    context.getString(R.string.transfer_gb_description)
                )
            }
            cloud2ios ->{
                initViews(
                    R.mipmap.bg_choose_way_drive_to_android_shadow,
                    R.mipmap.bg_choose_way_drive_to_android,
                    R.mipmap.icon_choose_way_drive_to_android,
                    context.getString(R.string.google_drive_to_iphone),
                    context.getString(R.string.transfer_whatsapp_chats_from_google_drive_to_iphone)
                )
            }
            else->{
                // Only logs, with no throw, so construction finishes and the card shows whatever
                // the layout itself defines.
                KLog.e("TransferAppCardView", "initViews: transferType is not set")
            }
        }
        typedArray.recycle()
    }

    /**
     * A null description leaves the layout's description text untouched. Any exception from
     * binding or resource lookup is printed and logged instead of escaping, so the card is still
     * created, only partly filled.
     */
    private fun initViews(@DrawableRes shadowBgId: Int, @DrawableRes bgId: Int,
                          @DrawableRes iconId: Int, title: String, description:String? = null) {
        try {
            val view = TransferAppCardBinding.bind(this)
            view.shadow.setBackgroundResource(shadowBgId)
            view.background.setBackgroundResource(bgId)
            view.icon.setImageResource(iconId)
            view.title.text = title
            description?.apply {
                view.description.text = this
            }
        } catch (e: Exception) {
            e.printStackTrace()
            KLog.e("TransferAppCardView", "initViews: $e")
        }
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        init(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        init(context, attributeSet)
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attributeSet, defStyleAttr, defStyleRes) {
        init(context, attributeSet)
    }

    /**
     * These values must match the integers declared for the transferType attribute, because
     * initViews compares the raw int read from XML.
     */
    companion object {
        private const val wawb2android = 0
        private const val wawb2ios = 1
        private const val gb2ios = 3
        private const val cloud2ios = 5
    }
}
