package permission

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback
import mt.cydalin.baselibrary.baseui.IBaseActivity

/**
 * Asks the system folder picker for lasting access to a WhatsApp folder (Storage Access
 * Framework) and keeps the access the user grants.
 *
 * reqType picks the folder: "app_old_uri" the old WhatsApp folder at the storage root,
 * "app_whatsapp_uri" WhatsApp's folder under Android/media, anything else Android/media itself.
 * transType 1 means WhatsApp Business.
 */
class AppLauncher {

    /** The tree this launcher asked for; null when the request was started elsewhere. */
    private var expectedTreeId: String? = null

    /**
     * Opens the picker through the activity's result launcher; the result goes to callback.
     */
    fun requestPermission(
        activity: IBaseActivity,
        reqType: String,
        callback: ILaunchActivityResultCallback,
        transType: Int = 0
    ) {
        val treeId = treeIdFor(reqType, transType)
        expectedTreeId = treeId
        activity.setLaunchUriPermissionCallback(callback)
        try {
            activity.startActivitylaunch.launch(buildIntent(treeId))
        } catch (e: ActivityNotFoundException) {
            callback.onResult(Activity.RESULT_CANCELED, null)
        }
    }

    /**
     * Opens the picker with startActivityForResult; the result comes back to the activity's
     * onActivityResult with requestCode.
     */
    fun launch(activity: Activity, reqType: String, requestCode: Int = REQUEST_CODE, transType: Int = 0) {
        val treeId = treeIdFor(reqType, transType)
        expectedTreeId = treeId
        try {
            activity.startActivityForResult(buildIntent(treeId), requestCode)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the picker result of a request made with REQUEST_CODE.
     *
     * @return true when the user picked the asked-for folder and its access is now kept
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity): Boolean {
        if (requestCode != REQUEST_CODE) {
            return false
        }
        return onActivityResult(requestCode, resultCode, data, activity)
    }

    /**
     * Keeps the access from a picker result, whatever request code was used.
     *
     * @return true when a WhatsApp folder was picked and its access is now kept
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity): Boolean {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return false
        }
        val uri: Uri = data.data ?: return false
        val treeId = try {
            DocumentsContract.getTreeDocumentId(uri)
        } catch (e: IllegalArgumentException) {
            return false
        }
        val expected = expectedTreeId
        val accepted = if (expected != null) {
            expected.equals(treeId, ignoreCase = true)
        } else {
            KNOWN_TREE_IDS.any { it.equals(treeId, ignoreCase = true) }
        }
        if (!accepted) {
            return false
        }
        return try {
            activity.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            true
        } catch (e: SecurityException) {
            e.printStackTrace()
            false
        }
    }

    private fun buildIntent(treeId: String): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, treeId)
            )
        }
        return intent
    }

    companion object {
        /** Request code of the picker started by this launcher. */
        const val REQUEST_CODE = 9011

        private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
        private const val ANDROID_MEDIA = "primary:Android/media"
        private const val OLD_WHATSAPP = "primary:WhatsApp"
        private const val OLD_WHATSAPP_BUSINESS = "primary:WhatsApp Business"
        private const val NEW_WHATSAPP = "primary:Android/media/com.whatsapp/WhatsApp"
        private const val NEW_WHATSAPP_BUSINESS = "primary:Android/media/com.whatsapp.w4b/WhatsApp Business"

        private val KNOWN_TREE_IDS = listOf(
            ANDROID_MEDIA, OLD_WHATSAPP, OLD_WHATSAPP_BUSINESS, NEW_WHATSAPP, NEW_WHATSAPP_BUSINESS
        )

        private fun treeIdFor(reqType: String, transType: Int): String {
            val business = transType == 1
            return when (reqType) {
                "app_old_uri" -> if (business) OLD_WHATSAPP_BUSINESS else OLD_WHATSAPP
                "app_whatsapp_uri" -> if (business) NEW_WHATSAPP_BUSINESS else NEW_WHATSAPP
                else -> ANDROID_MEDIA
            }
        }
    }
}
