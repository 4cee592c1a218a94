package ra

import android.text.TextUtils

import mt.cydalin.baselibrary.utils.SaveUtils

import org.json.JSONObject

/**
 * The signed-in account as the base library sees it: the account module stores the user as JSON
 * in the "user_info" preference ("" once signed out); this reads its "uid".
 */
object SignedInUser {

    /**
     * The user id as text, "" when nobody is signed in.
     */
    @JvmStatic
    fun userId(): String {
        val uid = uid(0L)
        return if (uid > 0) uid.toString() else ""
    }

    @JvmStatic
    fun uid(defaultValue: Long): Long {
        return try {
            val json = SaveUtils.getInstance().getString("user_info", "")
            if (TextUtils.isEmpty(json)) defaultValue else JSONObject(json).optLong("uid", defaultValue)
        } catch (e: Exception) {
            defaultValue
        }
    }
}
