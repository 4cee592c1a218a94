package utils

import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream

/**
 * Reads small JSON files (for example the iPhone model names in the assets).
 */
object JsonFileUtils {

    /** The whole stream as UTF-8 text; the stream is closed. */
    @JvmStatic
    fun toString(input: InputStream): String = input.bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** A flat JSON object as a map of its keys to their string values; null when it is no JSON object. */
    @JvmStatic
    fun parseMap(json: String?): Map<String, String>? {
        if (json.isNullOrEmpty()) return null
        return try {
            val obj = JSONObject(json)
            val map = LinkedHashMap<String, String>()
            for (key in obj.keys()) {
                map[key] = obj.optString(key)
            }
            map
        } catch (e: JSONException) {
            null
        }
    }
}
