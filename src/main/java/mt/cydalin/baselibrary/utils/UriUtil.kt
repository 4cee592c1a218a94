/*
 * Builds Play Store web and market-scheme URIs from a package id, and opens any URI string with
 * ACTION_VIEW.
 */
package mt.cydalin.baselibrary.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import mt.cydalin.baselibrary.utils.klog.KLog

object UriUtil {
    private const val logTag = "UriUtil"
    /**
     * @param appId app包名
     * @return google商店地址
     */
    @JvmStatic
    fun addGoogleAndGet(appId: String?): Uri = Uri.parse("https://play.google.com/store/apps/details?id=$appId")

    /**
     * A null appId is interpolated as the literal text "null" in both URIs.
     */
    @JvmStatic
    fun addMarketAndGet(appId: String?): Uri =  Uri.parse("market://details?id=$appId")

    @JvmStatic
    fun start(context: Context, uriString: String) {
        // A failure to start the intent, for example when no app handles the URI, is printed and
        // logged but not rethrown to the caller.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            KLog.e(logTag, "start exception $e")
        }

    }
}
