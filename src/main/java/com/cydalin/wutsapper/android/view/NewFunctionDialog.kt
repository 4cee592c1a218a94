/*
 * A dialog announcing a new feature, built on BaseDialog with a fixed layout. initView wires two
 * controls that both dismiss it. setDialogInfo fills the title, detail, button label and picture,
 * using a string resource for each text argument that is empty. The picture loads from srcUrl
 * through Glide into a custom target, or a bundled mipmap is shown when no URL is given.
 */
package com.cydalin.wutsapper.android.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.kanyun.kace.KaceViewUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import mt.cydalin.baselibrary.dialog.BaseDialog
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.widget.RadiusImageView

class NewFunctionDialog(context: Context) : BaseDialog(
    context, 2131493211
) {

    override fun initView(containView: View) {
        // Both this image button and btnClose only dismiss the dialog, and neither reports which
        // one was used.
        KaceViewUtils.findViewById(containView, 2131296727, ImageButton::class.java)
            .setOnClickListener {
                dismiss()
            }
        KaceViewUtils.findViewById(containView, com.connection.R.id.btnClose, Button::class.java)
            .setOnClickListener {
                dismiss()
            }
    }

    /**
     * TextUtils.isEmpty treats only zero-length strings as empty. A title of " " is therefore
     * shown as-is rather than replaced.
     */
    fun setDialogInfo(srcUrl: String, title: String, detail: String, buttonTxt: String) {
        if (contentView == null) return;

        if (!TextUtils.isEmpty(title)) {
            KaceViewUtils.findViewById(mContentView, com.connection.R.id.tvTitle, TextView::class.java).text = title
        }else{
            KaceViewUtils.findViewById(mContentView, com.connection.R.id.tvTitle, TextView::class.java).text = UIUtils.getString(com.connection.R.string.new_function_dialog_default_title)
        }


        if (!TextUtils.isEmpty(detail)) {
            KaceViewUtils.findViewById(mContentView, com.connection.R.id.tvDetail, TextView::class.java).text = detail
        }else{
            KaceViewUtils.findViewById(mContentView, com.connection.R.id.tvDetail, TextView::class.java).text = UIUtils.getString(com.connection.R.string.new_function_dialog_default_detail)
        }

        if (!TextUtils.isEmpty(buttonTxt)) {
            KaceViewUtils.findViewById(mContentView, com.connection.R.id.btnClose, Button::class.java).text = buttonTxt
        }else{
            KaceViewUtils.findViewById(mContentView, com.connection.R.id.btnClose, Button::class.java).text = UIUtils.getString(com.connection.R.string.let_start)
        }

        if (!TextUtils.isEmpty(srcUrl)) {
            // Writes into iv_display whenever Glide delivers. onLoadCleared leaves the last image
            // in place.
            val viewTarget: CustomTarget<Drawable> = object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    KaceViewUtils.findViewById(mContentView, com.connection.R.id.iv_display, RadiusImageView::class.java)
                        .setImageDrawable(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            }
            // Loading is asynchronous, so the picture appears after this method returns; until
            // then iv_display keeps its previous image.
            Glide.with(UIUtils.getContext()).load(srcUrl).into(viewTarget)
        } else {
            KaceViewUtils.findViewById(mContentView, com.connection.R.id.iv_display, RadiusImageView::class.java)
                .setImageResource(com.connection.R.mipmap.wuts_img_new_function_dialog_default)
        }
    }
}
