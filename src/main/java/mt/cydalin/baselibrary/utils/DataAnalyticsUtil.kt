/*
 * Sends analytics events to the SensorsDataAPI SDK on a background thread. Each method builds a
 * JSONObject of properties and hands it to SensorsDataAPI.sharedInstance().track inside
 * GlobalExecutorService.execute, so the caller returns before tracking runs. The event methods do
 * nothing unless AppKeyAndIdConfig reports isHasShenCe. convertException has no such check and
 * also writes a KLog file entry. Errors inside the background tasks are caught and logged, not
 * passed back to the caller.
 */
package mt.cydalin.baselibrary.utils

import android.text.TextUtils

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.klog.KLog

import org.json.JSONException
import org.json.JSONObject

object DataAnalyticsUtil {
    /**
     * Packs the throwable text, method name and optional key into one JSON string, which becomes
     * the label under action = method. The task catches Throwable, so even SDK errors only reach
     * the log file.
     */
    @JvmStatic
    fun convertException(method: String,throwable: Throwable,keyAndClazzName:String = ""){
        GlobalExecutorService.execute {
            try{
                val eventCategory = "ConvertException"
                KLog.file(eventCategory,"convertException: $method | $keyAndClazzName | $throwable")
                val jsonObject = JSONObject()
                jsonObject.put("throwable",throwable.toString())
                jsonObject.put("method",method)
                jsonObject.put("keyAndClazzName",keyAndClazzName)
                val actionLabel = jsonObject.toString()
                val action = method
                val label = actionLabel
                val labelObj: JSONObject = createActionLabelObj(action, label)
                SensorsDataAPI.sharedInstance().track(eventCategory, labelObj)
            }catch (e:Throwable){
                KLog.file("ConvertException","convertExceptionInner: $e")
            }
        }
    }

    @Throws(JSONException::class)
    private fun createActionLabelObj(action: String, label: String): JSONObject {
        // With an empty action the result is an empty object and the label is dropped.
        val jsonObject = JSONObject()
        if (!TextUtils.isEmpty(action)) {
            jsonObject.put("action", action)
            jsonObject.put("label", label)
        }
        return jsonObject
    }


    /**
     *  神策事件 统计
     * 一级目录/界面
     * @param  category
     * @param  action 操作
     * @param  label 详情
     */
     fun sendEvent(category: String, action: String, label: String="") {

        // Tracks the event once with action and label. When action is non-empty it tracks a second
        // time after adding a property named after the action. For example, ("Home","tap","x")
        // sends {action:tap,label:x} and then {action:tap,label:x,tap:""}.
        if (AppKeyAndIdConfig.getInstance().isHasShenCe) {
            // This outer try covers only logging and scheduling; inside the task only
            // JSONException is caught.
            try {
                KLog.d("sendEvent", "sendEvent: category--$category--action--$action--label--$label")
                GlobalExecutorService.execute {
                    try {
                        val eventJsonObject = JSONObject()
                        if (!TextUtils.isEmpty(action)) {
                            eventJsonObject.put("action", action)
                        }
                        if (!TextUtils.isEmpty(label)) {
                            eventJsonObject.put("label", label)
                        }
                        SensorsDataAPI.sharedInstance().track(category, eventJsonObject)
                        // The same object is extended after the first track call, so the second
                        // event carries the first one's properties as well. With an empty label,
                        // the new key gets that empty label as its value.
                        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(label)) {
                            eventJsonObject.put(action, "")
                            SensorsDataAPI.sharedInstance().track(category, eventJsonObject)
                        } else if (!TextUtils.isEmpty(action)) {
                            eventJsonObject.put(action, label)
                            SensorsDataAPI.sharedInstance().track(category, eventJsonObject)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }catch (e:Exception){
                KLog.e("DataAnalyticsUtil","sendEvent: ${e.localizedMessage}")
            }
        }
    }

    fun sendEventKV(category: String, key: String, value: String) {

        // Tracks a single event. An empty key sends the event without properties, while an empty
        // value is still stored.
        if (AppKeyAndIdConfig.getInstance().isHasShenCe) {
            try {
                KLog.d("sendEvent", "sendEvent: category--$category--key--$key--value--$value")
                GlobalExecutorService.execute {
                    try {
                        val eventJsonObject = JSONObject()
                        if (!TextUtils.isEmpty(key)) {
                            eventJsonObject.put(key, value)
                        }
                        SensorsDataAPI.sharedInstance().track(category, eventJsonObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }catch (e:Exception){
                KLog.e("DataAnalyticsUtil","sendEvent: ${e.localizedMessage}")
            }
        }
    }


    fun sendEventMore(category: String, vararg args: String) {
        // Logs before the isHasShenCe check, so this line runs even when tracking is off.
        KLog.d("sendEvent", "sendEvent: category--$category--$args")
        if (AppKeyAndIdConfig.getInstance().isHasShenCe) {
            GlobalExecutorService.execute {
                try {
                    var index = 0
                    // Reads args as alternating values and tracks one action/label event for each
                    // complete pair (0,1), (2,3) and so on; a trailing odd argument gets no event
                    // here.
                    for (actionTemp in args) {
                        if (index % 2 == 1) {
                            val eventJsonObject = JSONObject()
                            eventJsonObject.put("action", args[index - 1])
                            eventJsonObject.put("label", actionTemp)
                            SensorsDataAPI.sharedInstance().track(category, eventJsonObject)
                        }
                        index++
                    }
                    val eventJsonObject = JSONObject()
                    // With an even count, one combined event maps args[0] to args[1], args[2] to
                    // args[3], and so on; zero args send an empty object. With an odd count,
                    // args[0] becomes a key with an empty value and the pairs shift to (1,2),
                    // (3,4). For example, ("a","b","c") gives {action:a,label:b} first and then
                    // {a:"",b:"c"}.
                    if (args.size % 2 == 0) {
                        for (i in args.indices) {
                            if (i % 2 == 0) {
                                eventJsonObject.put(args[i], args[i + 1])
                            }
                        }
                        KLog.d("sendEventMore", "sendEventMore: category--$category--$eventJsonObject")
                        SensorsDataAPI.sharedInstance().track(category, eventJsonObject)
                    } else {
                        eventJsonObject.put(args[0], "")
                        for (k in args.indices) {
                            if (k % 2 == 1) {
                                eventJsonObject.put(args[k], args[k + 1])
                            }
                        }
                        KLog.d("sendEventMore", "sendEventMore: category--$category--$eventJsonObject")
                        SensorsDataAPI.sharedInstance().track(category, eventJsonObject)
                    }
                }catch (e:Exception){
                    KLog.e("DataAnalyticsUtil","sendEventMore: ${e.localizedMessage}")
                }
            }
        }
    }

    /**
     * Tracks the name alone with no properties. Calls with two or three strings resolve to the
     * category/action overload instead.
     */
    fun sendEvent(eventName: String) {
        KLog.d("sendEvent", "sendEvent: eventName--$eventName")
        if (AppKeyAndIdConfig.getInstance().isHasShenCe) {
            GlobalExecutorService.execute {
                try {
                    SensorsDataAPI.sharedInstance().track(eventName)
                }catch (e:Exception){
                    KLog.e("DataAnalyticsUtil","sendEventMore: ${e.localizedMessage}")
                }
            }
        }
    }


}
