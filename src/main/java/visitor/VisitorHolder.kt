package visitor

import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * The visitor id the account API gave this device (v3/user/visitor), used to report purchases
 * made without a login. Kept in the preferences, so it is created once per install; "" while none
 * was created.
 */
object VisitorHolder {

    private const val K_VISITOR_ID = "visitor_id"

    fun getVisitorId(): String {
        return SaveUtils.getInstance(UIUtils.getContext()).getString(K_VISITOR_ID, "")
    }

    fun setVisitorId(visitorId: String) {
        SaveUtils.getInstance(UIUtils.getContext()).putString(K_VISITOR_ID, visitorId)
    }
}
