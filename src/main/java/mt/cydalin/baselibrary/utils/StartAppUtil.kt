/*
 * Opens a messaging app chosen by transaction type. getAppPackageName maps the current SaveUtils
 * type to a package name. startWhatsApp launches that package when it is installed. Otherwise it
 * sends the user to the package's store details page, falls back to the web store page, and shows
 * a toast when neither can be opened.
 */
package mt.cydalin.baselibrary.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.klog.KLog

object StartAppUtil {
    @JvmStatic
    fun getAppPackageName(transType:Int=SaveUtils.getTransType())= when{
        TransTypeUtil.isBusiness(transType) -> "com.whatsapp.w4b"
        transType == 2-> "com.gbwhatsapp"

        else -> "com.whatsapp"

    }


    @JvmStatic
    fun launchWhatsApp(activity: Activity, appPackageName: String = getAppPackageName()) {
        // Any failure while launching is only logged, so the caller gets no signal that nothing
        // opened.
        try {
            KLog.e("Util", "launchAPK: income")
            if (FileUtils.checkAppInstalled(activity, appPackageName)) {
                KLog.e("Util", "launchAPK: has installed whatsapp")
                val appLaunchIntent =
                    activity.packageManager.getLaunchIntentForPackage(appPackageName)
                activity.startActivity(appLaunchIntent)
            } else {
                KLog.e("Util", "launchAPK: whatsapp not installed")
            }
        } catch (e: Exception) {
            KLog.e("Util","launchAPK: ${e.localizedMessage}")
        }
    }

    /**
     * 跳转到对应的App，检测是否安装
     */
    @JvmStatic
    fun startWhatsApp(iBase: IBaseActivity){
        val appPackageName = getAppPackageName()
        if (FileUtils.checkAppInstalled(iBase, appPackageName)) {
            launchWhatsApp(iBase, appPackageName)
        } else {
            startWhatsAppUncheckInstalled(iBase, appPackageName)
        }
    }


    /**
     * 跳转到对应的App，不检测是否安装
     * @param iBase IBaseActivity
     * @param appPackageName String? 不传默认从SaveUtils中获取
     */
    @JvmStatic
    fun startWhatsAppUncheckInstalled(iBase: IBaseActivity, appPackageName: String?=null){
        // When the store app is installed, the market URI is tried first and the https details URL
        // second, each only if some activity resolves it. Without the store app,
        // UIUtils.launchAppDetail is tried instead, and the toast shows when it returns false.
        if (FileUtils.checkAppInstalled(iBase,"com.android.vending")) {
            val intent = Intent(Intent.ACTION_VIEW)
            // A null appPackageName falls back to the package for the current type.
            val packageName = appPackageName?:getAppPackageName()
            intent.data = Uri.parse("market://details?id=$packageName")
            if (intent.resolveActivity(iBase.packageManager) != null) {
                iBase.startActivity(intent)
            } else {
                intent.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                if (intent.resolveActivity(iBase.packageManager) != null) {
                    iBase.startActivity(intent)
                } else {
                    ToastUtil.getInstance().show(UIUtils.getString(R.string.no_google))
                }
            }

        } else {
            //没有Google Play时，尝试通过应用市场打开详情页

            if (!UIUtils.launchAppDetail(
                    iBase,
                    appPackageName ?: getAppPackageName()
                )) ToastUtil.getInstance()
                .show(UIUtils.getString(R.string.no_google))
        }
    }
}
