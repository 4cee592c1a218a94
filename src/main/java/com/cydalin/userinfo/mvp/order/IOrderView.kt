/*
 * Declares the view callbacks for the order screen, covering a full device list, the user's
 * authorised devices and purchase state.
 */
package com.cydalin.userinfo.mvp.order

import com.cydalin.userinfo.beans.OrderBean
import com.cydalin.userinfo.beans.RsqAuthDeviceDetailBean
import mt.cydalin.baselibrary.base.BaseView

interface IOrderView : BaseView {

    fun fullAuthDevice()

    fun setUserAuthDeviceList(deviceList: MutableList<RsqAuthDeviceDetailBean>)

    /**
     * Each of the three order beans may be null, independently of the isPurchase value passed
     * alongside.
     */
    fun setIsPurchase(
        isPurchase: Int,
        recurOrderBean: OrderBean?,
        annualOrderBean: OrderBean?,
        lifetimeOrderBean: OrderBean?
    )
}
