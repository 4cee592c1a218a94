/*
 * Reads the device's region from the default Locale and checks it against Russia.
 */
package mt.cydalin.baselibrary.utils

import android.text.TextUtils

import java.util.Locale

import mt.cydalin.baselibrary.utils.klog.KLog

object CountryHelper {

    fun getPhoneCountry():String{
        try {
            val locale = Locale.getDefault()
            var result = locale.country
            // Falls back to the language code when the locale has no country, and returns an empty
            // string if reading fails.
            if (TextUtils.isEmpty(result)) {
                result = locale.language
            }
            return result
        }catch (e:Throwable){
            e.printStackTrace()
            KLog.d("CountryHelper",e)
            return ""
        }

    }

    fun isRussiaCountry():Boolean{
        val phoneCountry = getPhoneCountry()
        // A language fallback of "ru" also matches, since country and language codes are compared
        // the same way.
        val countryName = phoneCountry.lowercase()
        return when (countryName) {
            "ru" -> {
                true
            }
            else -> {
                false
            }
        }

    }
}
