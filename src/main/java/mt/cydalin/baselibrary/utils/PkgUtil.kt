/*
 * Answers package queries through PackageManager: a package's version name, and whether a package
 * such as the Play Store app is installed.
 */
package mt.cydalin.baselibrary.utils

import android.content.Context

object PkgUtil {

    private const val GOOGLE_NAME = "com.android.vending"
    const val WHATS_APP = "com.whatsapp"

    @JvmStatic
    fun getVersion(pkgName: String, context: Context? = UIUtils.getContext()): String {
        if (null == context) {
            return "nullContext"
        }
        // Stays "nullVersion" when the package is not found or its versionName is null, since the
        // !! exception is caught too.
        var result = "nullVersion"
        try {
            val info = context.packageManager.getPackageInfo(pkgName, 0)
            result = info.versionName!!
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result

    }

    @JvmStatic
    fun isInstalled(context: Context?, pkgName: String): Boolean {
        // A null context makes the safe calls yield null, and a lookup failure returns false from
        // the catch, so both cases give false.
        return try {
            context?.packageManager?.getPackageInfo(pkgName, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } != null

    }

    @JvmStatic
    fun isInstalledGooglePlay(context: Context?): Boolean {
        return isInstalled(context, GOOGLE_NAME)
    }

}
