/*
 * Maps an integer trans type, by default the one saved in SaveUtils, to the target app's package
 * name, reworded strings, backup file paths, name and logo resources, and yearly SKU.
 * getAppPackage relies on TransTypeUtil predicates, while the other functions match raw numbers,
 * so the same type can land in different branches. For example, type 4 counts as business for the
 * package but takes the else branch in getAppName, getAppLogo and getCryptFilePath, and
 * getAppString leaves it unchanged. getCryptFilePath and getSkuPayItem always read the saved type
 * and take no argument.
 */
package mt.cydalin.baselibrary.utils

import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

/**
 * APP 分身 帮助类
 *
 */
object TransAppUtil {

    /**
     * @return business use "com.whatsapp.w4b". gb use "com.gbwhatsapp", normal use "com.whatsapp".
     */
    @JvmStatic
    fun getAppPackage(transType: Int = SaveUtils.getTransType()): String = when {
        TransTypeUtil.isBusiness(transType) -> {
            "com.whatsapp.w4b"
        }
        TransTypeUtil.isGB(transType) -> {
            "com.gbwhatsapp"
        }
        else -> {
            "com.whatsapp"
        }
    }

    /**
     * @param stringId R.string.xx
     * @return gb replace the WhatsApp to GBWhatsApp, business replace it to WA Business.
     */
    @JvmStatic
    fun getAppString(stringId: Int, transType: Int = SaveUtils.getTransType()): String {
        var string = UIUtils.getContext().getString(stringId)
        when (transType) {
            1 -> {
                // The guard stops a string that already names the business app from being
                // rewritten into "WA Business Business". The match is case-sensitive, and replace
                // changes every occurrence, so "Open WhatsApp" becomes "Open WA Business".
                if (!string.contains("WhatsApp Business") && string.contains("WhatsApp")) {
                    string = string.replace("WhatsApp", "WA Business")
                }
                if (!string.contains("whatsapp business") && string.contains("whatsapp")) {
                    string = string.replace("whatsapp", "wa business")
                }
            }
            2 -> {
                if (!string.contains("GBWhatsApp") && string.contains("WhatsApp")) {
                    string = string.replace("WhatsApp", "GBWhatsApp")
                }
                // The lowercase form is replaced with mixed-case "GBWhatsApp", so "whatsapp
                // backup" becomes "GBWhatsApp backup". A mixed form such as "Whatsapp" matches
                // neither check and is left as it is.
                if (!string.contains("gbwhatsapp") && string.contains("whatsapp")) {
                    string = string.replace("whatsapp", "GBWhatsApp")
                }
            }
        }
        return string
    }

    /**
     *@return File storage address.
     */
    @JvmStatic
    fun getCryptFilePath(name: String) = when (SaveUtils.getTransType()) {
        // Type 1 gets a "wb_" prefix and type 3 gets "cloud_". Types 0, 2 and 4 share the
        // unprefixed path, so name "x" with type 1 gives "<storage>/backup/wb_x".
        1 -> {
            "${FileUtils.getStorageDir()}/backup/wb_$name"
        }
        3 -> {
            "${FileUtils.getStorageDir()}/backup/cloud_$name"
        }
        else -> {
            "${FileUtils.getStorageDir()}/backup/$name"
        }
    }

    @JvmStatic
    fun getAppName(transType: Int) = when (transType) {
        0 -> {
            R.string.whatsapp
        }
        1 ->{
            R.string.whatsapp_business
        }
        3 ->{
            R.string.google_cloud
        }
        else -> {
            R.string.whatsapp_gb
        }
    }

    @JvmStatic
    fun getAppLogo(transType: Int = SaveUtils.getTransType()) = when (transType) {
        2 -> {
            R.mipmap.wut_img_gb_logo
        }
        1 ->{
            R.mipmap.wut_img_wb_logo
        }
        3 ->{
            R.mipmap.ic_app_cloud
        }
        else -> {
            R.mipmap.wut_img_wa_logo
        }
    }

    /**
     * For example, "12" yields "<storage>/backup/msgstore.db.crypt12", with the prefix chosen by
     * the saved type.
     */
    @JvmStatic
    fun getCryptFilePathWithCrypt(endOfCrypt: String) = getCryptFilePath("msgstore.db.crypt$endOfCrypt")

    @JvmStatic
    fun getEndOfCrypt(wutsFilePath: String): String {
        return when {
            // Only the last two characters are checked. A path ending in "14", or in anything
            // else, falls back to "14".
            wutsFilePath.endsWith("12") -> {
                "12"
            }
            wutsFilePath.endsWith("15") -> {
                "15"
            }
            else -> {
                // make a default
                "14"
            }
        }
    }

    /**
     * get sku id.
     */
    @JvmStatic
    fun getSkuPayItem() = if (SaveUtils.getTransType() == 1) {
        // The `!!` throws NullPointerException if the config has no SKU set.
        AppKeyAndIdConfig.getInstance().getSKU_WB_GOLD_YEARLY()!!
    } else {
        AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY()!!
    }

    /**
     * Only type 3 counts here, whereas TransTypeUtil.isDrive also accepts type 4.
     */
    @JvmStatic
    fun isDriveType(transType: Int = SaveUtils.getTransType()) = transType == 3
}
