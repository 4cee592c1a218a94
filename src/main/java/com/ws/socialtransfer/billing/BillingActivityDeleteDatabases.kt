/*
 * Calls FileUtils.deleteFolderFile on a Databases folder under the WhatsApp data path, passing
 * false as its second argument.
 */
package com.ws.socialtransfer.billing

import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.utils.FileUtils

private suspend fun deleteWhatsAppDatabases() =
    FileUtils.deleteFolderFile(
        BaseApplication.getInstance().getWhatsAppDataPath() + "/whutsapper/Databases/", false
    )
