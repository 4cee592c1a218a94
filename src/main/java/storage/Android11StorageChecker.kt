package storage

import android.content.Context
import android.provider.DocumentsContract

/**
 * From Android 11 on, the WhatsApp folder under Android/media can only be read through a folder
 * access the user granted (Storage Access Framework). This tells whether such an access is kept.
 */
object Android11StorageChecker {

    private val WHATSAPP_TREES = listOf(
        "primary:Android/media",
        "primary:Android/media/com.whatsapp/WhatsApp",
        "primary:Android/media/com.whatsapp.w4b/WhatsApp Business"
    )

    /** True when a kept readable access covers the WhatsApp media folder. */
    fun check(context: Context): Boolean {
        for (permission in context.contentResolver.persistedUriPermissions) {
            if (!permission.isReadPermission) {
                continue
            }
            val treeId = try {
                DocumentsContract.getTreeDocumentId(permission.uri)
            } catch (e: IllegalArgumentException) {
                continue
            }
            if (WHATSAPP_TREES.any { it.equals(treeId, ignoreCase = true) }) {
                return true
            }
        }
        return false
    }
}
