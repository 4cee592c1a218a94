/*
 * Wraps fastjson so that failures are reported to DataAnalyticsUtil.convertException with a short
 * key of the input's first characters and the target class name. The result is then replaced by a
 * fallback: an empty list, null or an empty string. obj2obj has no such guard.
 */
package mt.cydalin.baselibrary.utils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object JSONUtils {
    @JvmStatic
    private fun convert2Key(message: String?): String {
        return when {
            null == message -> ""
            message.length >= 10 -> message.substring(0, 8)
            else -> message
        }
    }

    @JvmStatic
    fun <T> obj2obj(v: Any, clazz: Class<T>): T {
        // Serializes v to JSON text and parses it back as clazz, so only fields fastjson can both
        // write and read carry over.
        return JSON.parseObject(JSON.toJSONString(v), clazz)
    }

    @JvmStatic
    fun <T> parseArray(readText: String, clazz: Class<T>): MutableList<T> {
        return try {
            JSON.parseArray(readText, clazz)
        } catch (e: Throwable) {
            DataAnalyticsUtil.convertException("parseArray", e,
                convert2Key(readText) + ":" + clazz.simpleName)
            mutableListOf()
        }
    }

    @JvmStatic
    fun <T> parseObject(json: String?): JSONObject? {
        return try {
            JSON.parseObject(json)
        } catch (e: Throwable) {
            DataAnalyticsUtil.convertException("parseObject", e,
                convert2Key(json) + ":" + "obj")
            null
        }
    }

    @JvmStatic
    fun toJSONString(any: Any?): String {
        return try {
            JSON.toJSONString(any)
        } catch (e: Throwable) {
            DataAnalyticsUtil.convertException("toJSONString", e,
                convert2Key(any?.toString()) + ":" + any?.javaClass?.simpleName)
            ""
        }
    }

    @JvmStatic
    fun <T> parseObject(json: String?, clazz: Class<T>?): T? {
        return try {
            JSON.parseObject(json, clazz)
        } catch (e: Throwable) {
            DataAnalyticsUtil.convertException("parseObject", e,
                convert2Key(json) + ":" + clazz?.simpleName)
            null
        }
    }

}
