/*
 * Dialog that shows illustrated step-by-step install instructions, inflated by BaseDialog from its
 * layout. initView fills the title and the three step texts from HTML string resources. It also
 * wires the OK button to run onConfirm and then dismiss. The two variant methods work on the same
 * views in mContentView and toggle their visibility, so the one called last decides which steps
 * and pictures show. Picture choice in both variants depends on SaveUtils.isTransBusiness.
 */
package com.ws.wutsandroid.widget

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.ws.wutsandroid.R
import mt.cydalin.baselibrary.dialog.BaseDialog
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils

/**
 *@Desc 自动安装说明 弹框
 */
class Android12InstallAppDialog(context: Context) :
    BaseDialog(context, R.layout.wuts_to_and_dialog_android12_install) {
    override fun initView(containView: View) {
        mContentView.findViewById<TextView>(R.id.tvAndroid12DialogTitle).setText(
                UIUtils.getString(R.string.download_whatsapp_without_logging_in))
        mContentView.findViewById<TextView>(R.id.tvTipsStep1).text =
            HtmlCompat.fromHtml(UIUtils.getString(R.string.step_1_enable_wutsapper), 2)
        mContentView.findViewById<TextView>(R.id.tvTipsStep2).text =
            HtmlCompat.fromHtml(UIUtils.getString(R.string.step_2_click_install), 2)
        mContentView.findViewById<TextView>(R.id.tvTipsStep3).text = HtmlCompat.fromHtml(
            UIUtils.getString(R.string.step_3_click_done_and_don_t_log_into_whatsapp), 2)
        mContentView.findViewById<Button>(R.id.btnDialogOk).setOnClickListener {
            onConfirm()
            dismiss()
        }
    }

    fun appHasWhatsAppApk() {
        // These views are made visible again because appHasNoApk hides them, so this variant
        // restores them if the other one ran earlier.
        mContentView.findViewById<ImageView>(R.id.ivTipsStep2).visibility = View.VISIBLE
        mContentView.findViewById<TextView>(R.id.tvTipsStep3).visibility = View.VISIBLE
        mContentView.findViewById<ImageView>(R.id.ivTipsStep3).visibility = View.VISIBLE
        // Pictures come from the _wb set when isTransBusiness returns 1, and from the default set
        // for any other value.
        mContentView.findViewById<ImageView>(R.id.ivTipsStep2).setImageResource(
            if (SaveUtils.isTransBusiness() == 1) R.mipmap.wuts_to_and_android12_install_step2_wb
            else R.mipmap.wuts_to_and_android12_install_step2)
        mContentView.findViewById<ImageView>(R.id.ivTipsStep3).setImageResource(
            if (SaveUtils.isTransBusiness() == 1) R.mipmap.wuts_to_and_android12_install_step3_wb
            else R.mipmap.wuts_to_and_android12_install_step3
        )
        // The step texts are set again here, replacing the spannable step-one text that
        // appHasNoApk may have put in place.
        mContentView.findViewById<TextView>(R.id.tvTipsStep1).text =
            HtmlCompat.fromHtml(UIUtils.getString(R.string.step_1_enable_wutsapper), 2)
        mContentView.findViewById<TextView>(R.id.tvTipsStep2).text =
            HtmlCompat.fromHtml(UIUtils.getString(R.string.step_2_click_install), 2)
        mContentView.findViewById<TextView>(R.id.tvTipsStep3).text = HtmlCompat.fromHtml(
            UIUtils.getString(R.string.step_3_click_done_and_don_t_log_into_whatsapp), 2)
    }

    fun appHasNoApk(){
        val str1 = UIUtils.getString(R.string.auto_start_step_1)
        val str2 = UIUtils.getString(R.string.no_google)
        // The colour and bold spans cover only the first string. For example, if str1 has 10
        // characters, indices 0 to 9 are styled and str2 stays plain. SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps the styling from spreading to text inserted at either edge.
        val styleStr = SpannableString(str1+str2)
        styleStr.setSpan(
            ForegroundColorSpan(
                UIUtils.getColor(R.color.wutsapper_toast_success)),0,str1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        styleStr.setSpan(StyleSpan(Typeface.BOLD),0,str1.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        mContentView.findViewById<TextView>(R.id.tvTipsStep1).text = styleStr
        // With isTransBusiness equal to 1, step one shows the _wb step1 image; otherwise it shows
        // the default set's step2 image.
        mContentView.findViewById<ImageView>(R.id.ivTipsStep1).setImageResource(
            if (SaveUtils.isTransBusiness() == 1) R.mipmap.img_to_android_done_wb_step1
            else R.mipmap.img_to_android_done_step2
        )
        mContentView.findViewById<TextView>(R.id.tvTipsStep2).text =HtmlCompat.fromHtml(
            UIUtils.getString(R.string.android12_guide_google_play_step2), 2)
        // In this variant only step one and the step-two text remain visible.
        mContentView.findViewById<ImageView>(R.id.ivTipsStep2).visibility =View.GONE
        mContentView.findViewById<TextView>(R.id.tvTipsStep3).visibility =View.GONE
        mContentView.findViewById<ImageView>(R.id.ivTipsStep3).visibility = View.GONE
    }
}
