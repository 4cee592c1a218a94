package tracking

import mt.cydalin.baselibrary.utils.DataAnalyticsUtil

/**
 * Usage events of the move from iPhone to Android (pages shown, buttons pressed, results),
 * sent through DataAnalyticsUtil. Callers reach it directly or as instance/trackerInstance.
 */
object AnalyticsTracker {

    private const val FLOW = "To_Android"

    val instance: AnalyticsTracker get() = this
    val trackerInstance: AnalyticsTracker get() = this

    /** A purchase was started and has no result yet. */
    @Volatile
    var pending = false
        private set

    private var transferStartTime = 0L

    private fun send(event: String, label: String = "") = DataAnalyticsUtil.sendEvent(FLOW, event, label)

    // choose the way (cable or desktop applet)
    fun trackPageView() = send("Select_Type_Page")
    fun trackOtgCableClick() = send("Click_OTG_Cable")
    fun trackDesktopAppletClick() = send("Click_Desktop_Applet")

    // connect
    fun trackInitData() = send("Connect_Page")
    fun trackDeviceAttached() = send("Device_Attached")
    fun trackPermissionGranted() = send("Usb_Permission_Granted")
    fun trackStartConnect() = send("Start_Connect")
    fun trackConnectSuccess() = send("Connect_Success")

    // copy the iPhone backup
    fun onStartTransferClick() = send("Click_Start_Transfer")
    fun trackTransferPage() = send("Transfer_Page")

    fun recordTransferStart() {
        transferStartTime = System.currentTimeMillis()
        send("Transfer_Start")
    }

    fun recordTransferEnd() {
        val took = if (transferStartTime > 0) (System.currentTimeMillis() - transferStartTime) / 1000 else 0
        transferStartTime = 0L
        send("Transfer_Success", took.toString())
    }

    // pay
    fun onTransferPageShown() = send("Billing_Page")
    fun onSubmitClicked() = send("Billing_Submit")
    fun onBillingDialogShown() = send("Billing_Dialog")

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    fun onBuyClicked() {
        pending = true
        send("Click_Buy")
    }

    fun onPurchaseSuccess() {
        pending = false
        send("Purchase_Success")
    }

    // phone number, key, parse, guide
    fun onPhonePageShown() = send("Phone_Page")
    fun onPhoneSubmit() = send("Phone_Submit")
    fun onPhoneConfirm() = send("Phone_Confirm")
    fun onCodeSent() = send("Code_Sent")
    fun onParseFinished() = send("Parse_Finished")
    fun reportIsTry(isTry: Boolean) = send("Guide_Page", if (isTry) "Try" else "Purchased")
}
