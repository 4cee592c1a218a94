/*
 * Persists string settings in a private SharedPreferences file through Kotlin property delegates,
 * where each delegated property reads and writes the preference whose key is its own property
 * name. Phone numbers and 64-bit keys are kept in separate slots per transaction type. The
 * accessor pairs pick a slot from SaveUtils.getTransType(), so a setter always writes under the
 * type current at call time, while a getter can be asked for any type. Renaming a delegated
 * property changes its key and leaves earlier stored values unreachable.
 */
package mt.cydalin.baselibrary.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SPUtils(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences("",
        Context.MODE_PRIVATE)

    private var phoneNumber  by SharedPreferenceDelegates.string()
    private var phoneNumberWb  by SharedPreferenceDelegates.string()
    private var phoneNumberGb  by SharedPreferenceDelegates.string()
    var gsoninSuccess by SharedPreferenceDelegates.string()
    var gsoninSuccessToAnd by SharedPreferenceDelegates.string()



    /**
     * Maps type 1 to the Wb slot, 2 to the Gb slot and any other value, such as 0 or 3, to the
     * default slot, and returns null when that slot was never written.
     */
    fun getPhoneNumberOnType(transType:Int= SaveUtils.getTransType()):String?
    {
        return when (transType) {
            1-> phoneNumberWb
            2 -> phoneNumberGb
            else -> phoneNumber
        }
    }

    /**
     * Takes no type argument, so the slot follows the current SaveUtils type; a later read with an
     * explicit, different type will not see this value.
     */
    fun setPhoneNumberOnType(value: String?) {
        val transType=SaveUtils.getTransType()
        when (transType) {
            1-> phoneNumberWb=value
            2 -> phoneNumberGb=value
            else -> phoneNumber=value
        }
    }

    var gsonin64BitKeySuccessWa by SharedPreferenceDelegates.string()
    var gsonin64BitKeySuccessWb by SharedPreferenceDelegates.string()

    /**
     * Only type 1 has its own slot here; type 2 and every other value share the Wa key, unlike the
     * three-way split used for phone numbers.
     */
    fun getGsonin64bitKey(transType:Int= SaveUtils.getTransType()):String?
    {
        return when (transType) {
            1->gsonin64BitKeySuccessWb
            else -> gsonin64BitKeySuccessWa
        }
    }

    /**
     * Writes under the type current at call time, which is the same type getGsonin64bitKey reads
     * by default.
     */
    fun setGsonin64bitKey(value: String?) {
        when (SaveUtils.getTransType()) {
            1-> gsonin64BitKeySuccessWb=value
            else -> gsonin64BitKeySuccessWa=value
        }
    }

    /**
     * Builds delegates bound to SPUtils; each access goes to thisRef.preferences, so no value is
     * cached in the SPUtils object itself.
     */
    private object SharedPreferenceDelegates {
        /**
         * defaultValue is what a read returns when the key is absent; every string property above
         * uses null.
         */
        fun string(defaultValue: String? = null) = object : ReadWriteProperty<SPUtils, String?> {
            override fun getValue(thisRef: SPUtils, property: KProperty<*>): String? =
                thisRef.preferences.getString(property.name, defaultValue)

            override fun setValue(thisRef: SPUtils, property: KProperty<*>, value: String?) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background; passing null to putString removes the key, so the next read returns
                // the default.
                thisRef.preferences.edit().putString(property.name, value).apply()
            }
        }

        fun int(defaultValue: Int = 0) = object : ReadWriteProperty<SPUtils, Int> {
            override fun getValue(thisRef: SPUtils, property: KProperty<*>): Int =
                thisRef.preferences.getInt(property.name, defaultValue)

            override fun setValue(thisRef: SPUtils, property: KProperty<*>, value: Int) {
                thisRef.preferences.edit().putInt(property.name, value).apply()
            }
        }

        fun long(defaultValue: Long = 0L) = object : ReadWriteProperty<SPUtils, Long> {
            override fun getValue(thisRef: SPUtils, property: KProperty<*>): Long =
                thisRef.preferences.getLong(property.name, defaultValue)

            override fun setValue(thisRef: SPUtils, property: KProperty<*>, value: Long) {
                thisRef.preferences.edit().putLong(property.name, value).apply()
            }
        }

        fun float(defaultValue: Float = 0F) = object : ReadWriteProperty<SPUtils, Float> {
            override fun getValue(thisRef: SPUtils, property: KProperty<*>): Float =
                thisRef.preferences.getFloat(property.name, defaultValue)

            override fun setValue(thisRef: SPUtils, property: KProperty<*>, value: Float) {
                thisRef.preferences.edit().putFloat(property.name, value).apply()
            }
        }

        fun boolean(defaultValue: Boolean = false) = object : ReadWriteProperty<SPUtils, Boolean> {
            override fun getValue(thisRef: SPUtils, property: KProperty<*>): Boolean =
                thisRef.preferences.getBoolean(property.name, defaultValue)

            override fun setValue(thisRef: SPUtils, property: KProperty<*>, value: Boolean) {
                thisRef.preferences.edit().putBoolean(property.name, value).apply()
            }
        }

        fun setString(defaultValue: Set<String>? = null) =
            object : ReadWriteProperty<SPUtils, Set<String>?> {
                override fun getValue(thisRef: SPUtils, property: KProperty<*>): Set<String>? =
                    thisRef.preferences.getStringSet(property.name, defaultValue)

                override fun setValue(
                    thisRef: SPUtils, property: KProperty<*>,
                    value: Set<String>?,
                ) {
                    thisRef.preferences.edit().putStringSet(property.name, value).apply()
                }
            }
    }


}
