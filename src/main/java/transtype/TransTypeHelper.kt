package transtype

import mt.cydalin.baselibrary.utils.SaveUtils

/**
 * Sets which app's data the to-iPhone transfer works on (0 WhatsApp, 1 WhatsApp Business,
 * 2 GB WhatsApp, 3 and 4 the Google Drive sources); the paths and names used later follow it.
 */
object TransTypeHelper {

    @JvmStatic
    fun setTransType(transType: Int) {
        if (SaveUtils.getTransType() != transType) {
            SaveUtils.saveIsTransBusiness(transType)
        }
    }
}
