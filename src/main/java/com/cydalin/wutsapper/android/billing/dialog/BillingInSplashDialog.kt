/*
 * Full-screen splash billing dialog built on BillingInSplashBinding. initView runs the inherited
 * carousel setup and initData styles the window. showDialog logs the open, passes the stored
 * coupon percent to DiscountUtil and starts the carousel. Close reports cancel and confirm reports
 * confirm with an empty string, and both then dismiss. The coupon view opens a CouponDialog on
 * top.
 */
package com.cydalin.wutsapper.android.billing.dialog

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.cydalin.wutsapper.billing.DiscountUtil
import coupon.CouponDialog
import databinding.BillingInSplashBinding
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class BillingInSplashDialog: BaseBillingInSplashFragmentDialog<BillingInSplashBinding>() {

    override fun getTitleView(): TextView? = binding?.tvTitle

    override fun getPriceView(): TextView? = binding?.tvPrice

    override fun inflateBinding(layoutInflater: LayoutInflater): BillingInSplashBinding {
        return BillingInSplashBinding.inflate(layoutInflater)
    }

    override fun dismiss() {
        // The carousel loop is stopped before the dialog is dismissed so that it does not keep
        // cycling.
        binding?.banner?.stopLoop()
        super.dismiss()
    }

    override fun initData() {
        configureWindow()
    }

    override fun initListener() {
        binding?.closeView?.setOnClickListener {
            notifyCancel()
            dismiss()
        }
        binding?.confirmView?.setOnClickListener {
            notifyConfirm("")
            dismiss()
        }
        binding?.couponView?.setOnClickListener {
           CouponDialog(requireContext()).show()
        }
    }

    private fun configureWindow() {
        val window = dialog?.window
        window?.run {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // This flag is what lets the navigation bar and status bar colors set below take
            // effect.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            var attributes = this.attributes
            navigationBarColor = Color.WHITE
            setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
            // layoutInDisplayCutoutMode exists only from API 28, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            attributes?.y = 0
            setAttributes(attributes)
            statusBarColor = Color.TRANSPARENT
        }
    }

    override fun initView() {
        val loopViewPagerLayout = binding?.banner
        val context = requireContext()
        setupBanner(loopViewPagerLayout, context)
    }

    override fun showDialog(manager: FragmentManager) {
        // Runs after super.showDialog. The binding is null-checked, so when there is no view the
        // loop is not started.
        super.showDialog(manager)

        DataAnalyticsUtil.sendEvent("Open_Screen_Page")

        // 开屏引导的优惠券 百分比
        val percent = SaveUtils.hadReceiveCouponPercent()
        KLog.d("LeaveUserCouponDialog percent=$percent")
        DiscountUtil.collectPercent(percent)
        // 开始轮播!
        binding?.banner?.startLoop()
    }

    /**
     * Returns the same number as the base default.
     */
    override fun getDefaultTitleResId() = 2131624092
}
