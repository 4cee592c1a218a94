/*
 * Builds a help popup from a title and up to two detail texts, hiding each text view whose string
 * is empty, and shows it either anchored to a view or at an absolute screen position. The
 * constructor inflates the layout once into contentView and wraps it in one PopupWindow, which
 * both show methods reuse. Offsets come from the content size, with a separate branch whenever the
 * app language starts with "ar". showPopupWindowByXY also moves two indicator images through
 * moveIndexIv before showing.
 */
package mt.cydalin.baselibrary.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.text.HtmlCompat
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class FAQPopupWindows(
    context: Context,
    title: String,
    detail: String,
    detail1: String = ""
) {
    /**
     * Set in init and read by every show method and by moveIndexIv.
     */
    private lateinit var contentView: View
    private var popupWindow: PopupWindow? = null

    init {
        if (popupWindow == null) {
            contentView =
                LayoutInflater.from(context).inflate(R.layout.popup_window_faq, null);
            if (TextUtils.isEmpty(title))
                contentView.findViewById<TextView>(R.id.tvPWFaqTitle).visibility = View.GONE
            else contentView.findViewById<TextView>(R.id.tvPWFaqTitle).text = title

            // Only a detail that starts with "<b>" is parsed as HTML. Any other text, including
            // markup that is not at the start, is shown literally.
            if (TextUtils.isEmpty(detail))
                contentView.findViewById<TextView>(R.id.tvPWFaqDetail).visibility = View.GONE
            else
                contentView.findViewById<TextView>(R.id.tvPWFaqDetail).text =
                    if (detail.startsWith("<b>")) HtmlCompat.fromHtml(detail, 2) else detail

            if (TextUtils.isEmpty(detail1))
                contentView.findViewById<TextView>(R.id.tvPWFaqDetail1).visibility = View.GONE
            else contentView.findViewById<TextView>(R.id.tvPWFaqDetail1).text = detail1



            // Measuring with zero specs (unspecified mode) gives the content its natural size
            // before the window exists.
            contentView.measure(0, 0)

            popupWindow = PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            popupWindow?.setOnDismissListener { }

            popupWindow?.isOutsideTouchable = true
            // 设置点击popup周边可以关闭
            popupWindow?.isFocusable = true //设置popup可获取焦点
            // A transparent, non-null background lets outside touches dismiss the window on older
            // Android versions.
            popupWindow?.setBackgroundDrawable(ColorDrawable(0)) //设置popup背景
            popupWindow?.update()
        }
    }

    /**
     * 设置指示标
     * **/
    private fun moveIndexIv(leftMargin: Int, rightMargin: Int) {
        // Both indicator images must sit in FrameLayout parents for these casts to hold. The first
        // image gets margins 8dp smaller than the second, so a left margin of 306px becomes 282px
        // at 3x density.
        val params =
            contentView!!.findViewById<View>(R.id.ivPWFaqDetail)!!.layoutParams as FrameLayout.LayoutParams
        params.leftMargin = leftMargin - UIUtils.dip2Px(8)
        params.rightMargin = rightMargin - UIUtils.dip2Px(8)

        contentView!!.findViewById<View>(R.id.ivPWFaqDetail).layoutParams = params

        val paramsL =
            contentView!!.findViewById<View>(R.id.ivPWFaqDetailL)!!.layoutParams as FrameLayout.LayoutParams
        paramsL.leftMargin = leftMargin
        paramsL.rightMargin = rightMargin

        contentView!!.findViewById<View>(R.id.ivPWFaqDetailL).layoutParams = paramsL
    }

    fun dismiss() {
        popupWindow?.dismiss()
    }

    /**
     * 只支持showAsDropDown方式
     * **/
    fun showPopupWindow(showView: View) {
        contentView.measure(0, 0)
        val measuredHeight: Int = contentView.measuredHeight
        val measuredWidth: Int = contentView.measuredWidth
        KLog.e("measuredHeight:::${measuredHeight}")
        KLog.e("measuredWidth:::${measuredWidth}")

        // Prefers the laid-out size, which is nonzero only after the content has been laid out,
        // then the measured size, and finally fixed 178dp by 122dp offsets. The x offset shifts
        // the popup left by its width minus 32dp, so a width of 600px at 3x density gives
        // -600+96=-504. For "ar" the x offset is just -1dp. The y offset lifts the popup by its
        // height plus 32dp.
        if (contentView.width != 0 && contentView.height != 0)
            popupWindow?.showAsDropDown(
                showView,
                if (ToolUtil.getLanguage().startsWith("ar")) -UIUtils.dip2Px(1) else -contentView.width + UIUtils.dip2Px(
                    32
                ),
                -contentView.height - UIUtils.dip2Px(32),
                Gravity.TOP
            )
        else if (measuredWidth != 0 && measuredHeight != 0)
            popupWindow?.showAsDropDown(
                showView,
                if (ToolUtil.getLanguage().startsWith("ar")) -UIUtils.dip2Px(1) else -measuredWidth + UIUtils.dip2Px(
                    32
                ),
                -measuredHeight - UIUtils.dip2Px(32),
                Gravity.TOP
            )
        else
            popupWindow?.showAsDropDown(
                showView,
                if (ToolUtil.getLanguage().startsWith("ar")) -UIUtils.dip2Px(1) else -UIUtils.dip2Px(
                    178
                ),
                -UIUtils.dip2Px(122),
                Gravity.TOP
            )
    }

    /**
     * 只支持showAtLocation方式
     * **/
    fun showPopupWindowByXY(showView: View, x: Float, margin: Int, showViewY: Int, topX: Float) {
        //重新测量
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            (1 shl 30) - 1,
            View.MeasureSpec.AT_MOST
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(
            (1 shl 30) - 1,
            View.MeasureSpec.AT_MOST
        )
        // (1 shl 30) - 1 is the largest size a MeasureSpec can hold, so AT_MOST lets the content
        // take its full wrapped size on both axes.
        contentView.measure(widthSpec, heightSpec)
        val measuredHeight: Int = contentView.measuredHeight
        val measuredWidth: Int = contentView.measuredWidth

        KLog.e("measuredHeight:::${measuredHeight}")
        KLog.e("measuredWidth:::${measuredWidth}")

        // Registered before showing, so it fires on the window's first layout. It removes itself
        // and then moves the popup so its bottom lands at showViewY + topX, using the real
        // laid-out height instead of the measured one.
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                KLog.e("height:::${contentView.height}")
                KLog.e("width:::${contentView.width}")

                //如果弹窗固定在某一位置，更新位置（建议）
                popupWindow?.update(
                    0,
                    showViewY - contentView.height + topX.toInt(),
                    contentView.width,
                    contentView.height
                )
            }
        })

        // In left-to-right languages the indicator starts 2dp right of x. For "ar" it is placed
        // from the right, so screenWidth 1080, x 300 and margin 48 give a right margin of
        // 1080-300-96=684.
        moveIndexIv(
            if (ToolUtil.getLanguage().startsWith("ar")) 0 else x.toInt() + UIUtils.dip2Px(2),
            if (ToolUtil.getLanguage().startsWith("ar")) UIUtils.screenWidth - x.toInt() - margin - margin else 0
        )

        // Placed at x 0, with the measured height as a first estimate of y. The layout listener
        // above corrects that estimate.
        popupWindow?.showAtLocation(
            showView,
            Gravity.NO_GRAVITY, 0, showViewY - measuredHeight + topX.toInt()
        )
    }

}
