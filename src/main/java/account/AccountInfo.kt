package account

import com.cydalin.userinfo.utils.UserUtils
import mt.cydalin.baselibrary.utils.DeviceID

/**
 * The account a Play purchase is made for (sent as the purchase's obfuscated account id): the
 * signed-in user's id, or this device's id when nobody is signed in.
 */
object AccountInfo {
    fun getAccountId(): String {
        val uid = UserUtils.getUserIdOnDefault()
        return if (uid >= 0) uid.toString() else DeviceID.get_client_id()
    }
}
