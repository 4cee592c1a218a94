/*
 * Sends analytics events to two SDKs, SensorsDataAPI and SparrowSdk, each gated by its own flag in
 * AppKeyAndIdConfig. The collect methods hand their work to GlobalExecutorService, so they return
 * at once, and any exception is printed on the worker thread instead of reaching the caller. init,
 * stop and collectBaseInfo are synchronized and run on the calling thread. Sensors usually
 * receives an event twice: once with action and label properties, and once with the action itself
 * as a property key.
 */
package mt.cydalin.baselibrary.utils.sparrow;

import android.os.Build;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig;
import mt.cydalin.baselibrary.utils.FileUtils;
import mt.cydalin.baselibrary.utils.GlobalExecutorService;
import mt.cydalin.baselibrary.utils.NetUtils;
import mt.cydalin.baselibrary.utils.ToolUtil;
import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

import org.json.JSONObject;

import sparrowsdk.SparrowSdk;

/**
 * 数据统计：神策和 Sparrow SDK
 */

public class SparrowAnalytics {

    private static SparrowAnalytics instance;

    /**
     * Creates the shared instance on first use; the class keeps no per-instance state, so every
     * caller reaches the same static SDKs.
     */
    public static SparrowAnalytics getInstance() {
        if (instance == null) {
            instance = new SparrowAnalytics();
        }
        return instance;
    }

    private static final String TAG = "SparrowAnalytics";


    /**
     * sdk初始化
     */
    public synchronized void init() {
        // The SDK's result code is only logged, so a failed initialisation does not stop later
        // tracking calls from being made.
        int initCode;
        String storageDir = FileUtils.getStorageDir();
        initCode = SparrowSdk.init(storageDir, "Wutsapper");
        KLog.d(TAG, "init sdk code is " + initCode);

    }

    /**
     * 停止上传数据
     */
    public synchronized void stop() {
        KLog.e(TAG, "stop sdk");
        SparrowSdk.stop(3000);
    }

    /**
     * data_experience:
     * 性能统计common方法
     * values 按 key-value 成对传入；只有一个时作为 label；个数为奇数时不上传。
     * 需要分申册和sdk2个sdk上传
     *
     * @param type
     * @param values
     */
    public void collectExperience(String type, String collectId, String... values) {
        // values comes in three shapes: none, one, or key-value pairs. Example: values
        // ("cost","120","net","wifi") gives label {"cost":"120","net":"wifi"} in the first Sensors
        // event. The second Sensors event gets the same pairs plus collectId mapped to an empty
        // string, and Sparrow gets that JSON string as its label.
        GlobalExecutorService.execute(() -> {
            try {

                // With no values the label is empty, and Sparrow still receives the event through
                // trackExperience.
                if (values == null || values.length <= 0) {
                    JSONObject json = new JSONObject();
                    json.put("action", collectId); // 操作
                    json.put("label", "");
                    KLog.d(TAG, "data_experience: " + "type--" + type + "--action--" + collectId + "--properties--" + json.toString());
                    if (AppKeyAndIdConfig.getInstance().isHasShenCe()) {
                        SensorsDataAPI.sharedInstance().track(type, json);
                        // 向神策添加一个属性
                        JSONObject json1 = new JSONObject();
                        json1.put(collectId, "");
                        SensorsDataAPI.sharedInstance().track(type, json1);
                    }
                    if (AppKeyAndIdConfig.getInstance().isHasSparrow()) {
                        SparrowSdk.trackExperience(type, collectId, "");
                    }
                    return;
                }
                // 只有一个value， 退化到原有的写法，不用传key, 直接传value
                if (values.length == 1) {
                    collectEvent(type, collectId, values[0]);
                    return;
                }

                // 自定义key-value
                JSONObject json = new JSONObject();
                JSONObject json1 = new JSONObject();

                // With an odd count of three or more, the last step reads values[i + 1] past the
                // end. The exception is caught below before anything is tracked, so the event is
                // dropped. A repeated key keeps its last value.
                for (int i = 0; i < values.length; i += 2) {
                    json.put(values[i], values[i + 1]);
                    json1.put(values[i], values[i + 1]);
                }
                JSONObject properties = new JSONObject();
                properties.put("action", collectId); // 操作
                // The action key is added to json1 after the pairs, so a pair that uses collectId
                // as its key is overwritten with an empty string.
                json1.put(collectId, "");
                properties.put("label", json.toString());
                KLog.d(TAG, "data_experience: " + "type--" + type + "--action--" + collectId + "--properties--" + properties.toString());
                KLog.d(TAG, "data_experience: " + "type--" + type + "--action--" + collectId + "--properties--" + json1.toString());
                if (AppKeyAndIdConfig.getInstance().isHasShenCe()) {
                    SensorsDataAPI.sharedInstance().track(type, properties);
                    SensorsDataAPI.sharedInstance().track(type, json1);
                }
                if (AppKeyAndIdConfig.getInstance().isHasSparrow()) {
                    SparrowSdk.trackExperience(type, collectId, json.toString());
                }
            } catch (Exception e) {
                KLog.e(TAG, "data_experience: " + "exception is " + e.getLocalizedMessage() + "--type--" + type);
                e.printStackTrace();
            }
        });

    }


    public void collectEvent(String type) {
        collectEvent(type, "");
    }

    /**
     * 自定义event  统计事件 目前
     * *需要分申册和sdk2个sdk上传
     *
     * @param type
     */

    public void collectEvent(String type, String action) {
        // Sparrow receives an empty label and value 0; the log line is written even when both
        // flags are off.
        GlobalExecutorService.execute(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("action", action); // 操作
                json.put("label", "");

                if (AppKeyAndIdConfig.getInstance().isHasShenCe()) {
                    SensorsDataAPI.sharedInstance().track(type, json);
                    // 向神策添加一个属性
                    JSONObject json1 = new JSONObject();
                    json1.put(action, "");
                    SensorsDataAPI.sharedInstance().track(type, json1);
                }
                if (AppKeyAndIdConfig.getInstance().isHasSparrow()) {
                    SparrowSdk.trackEvent(type, action, "", 0);
                }
                KLog.d(TAG, "data_experience:  had been add --type--" + type + "--action--" + action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 自定义event  统计事件 目前
     * *需要分申册和sdk2个sdk上传
     *
     * @param type
     * @param values
     */
    public void collectEvent(String type, String action, String values, long value) {
        GlobalExecutorService.execute(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("action", action); // 操作
                json.put("label", values);
                json.put("value", value);
                // Example: action "play", label "song" and value 3 send {"play":"", "song":3} as
                // the second event. With an empty label that event is {"play":""}, and with an
                // empty action no second event is sent.
                if (AppKeyAndIdConfig.getInstance().isHasShenCe()) {

                    SensorsDataAPI.sharedInstance().track(type, json);
                    // 向神策添加一个属性

                    JSONObject json1 = new JSONObject();
                    if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(values)) {
                        json1.put(action, "");
                        json1.put(values, value);
                        SensorsDataAPI.sharedInstance().track(type, json1);
                    } else if (!TextUtils.isEmpty(action)) {
                        json1.put(action, "");
                        SensorsDataAPI.sharedInstance().track(type, json1);
                    }

                }

                if (AppKeyAndIdConfig.getInstance().isHasSparrow()) {
                    // The SDK's return value is treated as a status: nonzero is logged as an
                    // error, zero at verbose level.
                    int uploadCount = SparrowSdk.trackEvent(type, action, values, value);
                    if (uploadCount != 0) {
                        KLog.e(TAG, "data_experience: " + "upload count is " + uploadCount + "--type--" + type + "--action--" + action + "--label--" + values + "--value--" + value);
                    } else {
                        KLog.v(TAG, "data_experience: had been add " + " --type--" + type + "--action--" + action + "--label--" + values + "--value--" + value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 自定义event  统计事件 目前
     * *需要分申册和sdk2个sdk上传
     *
     * @param type
     * @param values
     */

    public void collectEvent(String type, String action, String values) {
        GlobalExecutorService.execute(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("action", action); // 操作
                json.put("label", values);
                if (AppKeyAndIdConfig.getInstance().isHasShenCe()) {

                    SensorsDataAPI.sharedInstance().track(type, json);
                    // 向神策添加一个属性

                    JSONObject json1 = new JSONObject();
                    // Here the label becomes the value of the action key, for example
                    // {"play":"song"}, instead of a key of its own as in the four-argument
                    // overload.
                    if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(values)) {
                        json1.put(action, values);
                        SensorsDataAPI.sharedInstance().track(type, json1);
                    } else if (!TextUtils.isEmpty(action)) {
                        json1.put(action, "");
                        SensorsDataAPI.sharedInstance().track(type, json1);
                    }

                }

                if (AppKeyAndIdConfig.getInstance().isHasSparrow()) {
                    // Always passes 1 as the numeric value; both results are logged at debug
                    // level.
                    int uploadCount = SparrowSdk.trackEvent(type, action, values, 1);
                    if (uploadCount != 0) {
                        KLog.d(TAG, "data_experience: " + "upload count is " + uploadCount + "--type--" + type + "--action--" + action + "--label--" + values);
                    } else {
                        KLog.d(TAG, "data_experience: had been add " + " --type--" + type + "--action--" + action + "--label--" + values);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * data_experience:
     * 直接上传到神策
     *
     * @param type
     * @param data
     */
    public void collect(String type, JSONObject data) {
        GlobalExecutorService.execute(() -> {
            try {
                // Only Sensors receives this data, unchanged; Sparrow is never called and no
                // second event is added.
                if (AppKeyAndIdConfig.getInstance().isHasShenCe()) {
                    SensorsDataAPI.sharedInstance().track(type, data);
                }
                KLog.d(TAG, "data_experience:  had been add --type--" + type + "--data--" + data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 上报设备基础信息
     */
    public synchronized void collectBaseInfo() {
        // Does nothing unless Sparrow is enabled. It runs on the caller's thread, and
        // Long.parseLong throws NumberFormatException to the caller when APP_ID is not a decimal
        // long.
        if (AppKeyAndIdConfig.getInstance().isHasSparrow()) {
            int uploadCount1 = SparrowSdk.setBaseInfo(AppKeyAndIdConfig.getInstance().getSPARROW_TRACKID(),
                    Long.parseLong(AppKeyAndIdConfig.getInstance().getAPP_ID()),
                    ToolUtil.getVersionName(), ToolUtil.getCurrentTimeZone(),
                    NetUtils.getIpAddress(UIUtils.getContext()),
                    ToolUtil.getDeviceDefaultLanguage(),
                    ToolUtil.getPhoneBrand(), ToolUtil.getBuildVersion(),
                    64, ToolUtil.getDeviceDefaultLanguage(),
                    0, "","");
            // Brand and model are set whatever result code setBaseInfo returned.
            SparrowSdk.setCommonProperty("device_brand", Build.BRAND);
            SparrowSdk.setCommonProperty("device_mode", Build.MODEL);
            KLog.d(TAG, "base_info " + "trackId--" + AppKeyAndIdConfig.getInstance().getSPARROW_TRACKID() + "--pid--" + AppKeyAndIdConfig.getInstance().getAPP_ID() + "--pver--" + ToolUtil.getVersionName()
                    + "--tzone--" + ToolUtil.getCurrentTimeZone() + "--ip--" + NetUtils.getIpAddress(UIUtils.getContext()) + "--lang--" + ToolUtil.getDeviceDefaultLanguage()
                    + "--os_name--" + ToolUtil.getPhoneBrand() + "--os_ver--" + ToolUtil.getBuildVersion()
                    + "--os_bit--0" + "--os_lang--" + ToolUtil.getDeviceDefaultLanguage() + "--install_time--0");
            // A nonzero result is logged as an error; the call is not retried.
            if (uploadCount1 != 0) {
                KLog.e(TAG, "fail base_info code is " + uploadCount1);
            } else {
                KLog.d(TAG, "base_info code is " + uploadCount1);
            }
        }

    }
}
