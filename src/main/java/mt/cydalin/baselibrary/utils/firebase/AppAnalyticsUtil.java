/*
 * Sends named analytics events to SensorsData and, when it could be created, to Firebase
 * Analytics, through one lazily built instance. getInstance() creates the Firebase client only on
 * the first call and only if UIUtils has a context; if the context was null then, every Firebase
 * step is skipped afterwards, while SensorsData calls still run. The event methods accept a bare
 * name, alternating key/value strings, a Bundle or a JSONObject, and build a Bundle for Firebase
 * from them. They catch and log exceptions instead of passing them to the caller.
 */
package mt.cydalin.baselibrary.utils.firebase;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Iterator;

import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

import org.json.JSONObject;

public class AppAnalyticsUtil {

    public static final String HangUp_Purchase_Window_Russia = "HangUp_Purchase_Window_Russia";
    public static final String Purchase = "Purchase";
    public static final String PurchaseFail = "PurchaseFail";
    public static final String PurchaseSuccess = "PurchaseSuccess";
    public static final String GoogleDrive = "GoogleDrive";
    public static final String WA_A2I = "WA_A2I";
    public static final String WB_A2I = "WB_A2I";
    public static final String WA_I2A = "WA_I2A";
    public static final String WB_I2A = "WB_I2A";
    public static final String FirstStart = "FirstStart";
    public static final String PurchaseTimes = "PurchaseTimes";
    public static final String Start = "Start";

    public static final String Me = "Me";
    public static final String SubscribePage_Neterror = "SubscribePage_Neterror";
    public static final String SubscribeCart = "SubscribeCart";

    public static final String SubscribePageView = "SubscribePageView";
    public static final String SubscribePayment = "SubscribePayment";

    public static final String SubscribePageClose = "SubscribePageClose";
    public static final String Titlebar = "Titlebar";
    public static final String GB = "GB";
    public static final String Russia_Purchase = "Russia_Purchase";

    /**
     *
     * 实例对象
     */
    private static AppAnalyticsUtil instance;

    /**
     * Static and assigned at most once, inside the first getInstance() call; while it is null
     * every Firebase call here is skipped.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * constructor
     */
    private AppAnalyticsUtil() {

    }

    /**
     * 完成实例化
     *
     * @return AppAnalyticsUtil 返回实例化对象
     */
    public static synchronized AppAnalyticsUtil getInstance() {
        // Only the first call builds the instance, and the synchronized method keeps two threads
        // from both doing so.
        if (instance == null) {
            instance = new AppAnalyticsUtil();
            if (UIUtils.getContext() != null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(UIUtils.getContext());
            }
        }
        return instance;
    }

    /**
     * collect data
     *
     * @param eventName
     * @param bundle
     */
    public void collectEvent(String eventName, Bundle bundle) {
        // Only Firebase receives this form; SensorsData is not called.
        try {
            if(mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(eventName, bundle);
            }
        } catch (Exception e) {
            KLog.e("exception:" + e.toString());
        }
    }

    /**
     * collect data
     *
     * @param eventName  string
     */
    public void collectMulitEvent(String eventName, String... params) {
        try {
            Bundle bundle = new Bundle();
            JSONObject param = new JSONObject();
            // params are read in pairs: ("plan", "year", "from", "me") becomes {plan: year, from:
            // me} in both the JSON and the Bundle, and a repeated key keeps its last value. With
            // an odd count, params[i + 1] runs past the end and throws; the catch logs it and
            // neither service records the event.
            if (params != null && params.length > 0) {
                int len = params.length;
                for (int i = 0; i < len; i += 2) {
                    param.put(params[i], params[i + 1]);
                    bundle.putString(params[i], params[i + 1]);
                }
                SensorsDataAPI.sharedInstance().track(eventName, param);
            } else {
                SensorsDataAPI.sharedInstance().track(eventName);
            }
            KLog.d("AppAnalyticsUtil", "eventName:" + eventName, param);
            if(mFirebaseAnalytics != null) {
                // An empty bundle means no params were given, so Firebase gets null parameters
                // instead of an empty Bundle.
                if (bundle.isEmpty()) {
                    mFirebaseAnalytics.logEvent(eventName, null);
                } else {
                    mFirebaseAnalytics.logEvent(eventName, bundle);
                }
            }
        } catch (Exception e) {
            KLog.e("exception is " + e.toString() +"--event--"+eventName);
        }
    }


    /**
     * collect data
     *
     * @param eventName  string
     */
    public void collectOneEvent(String eventName) {
        try {
            KLog.d("AppAnalyticsUtil", "eventName:" + eventName);
            // SensorsData is called before the Firebase check, so it records the event even when
            // Firebase was never created.
            SensorsDataAPI.sharedInstance().track(eventName);
            if(mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(eventName, null);
            }
        } catch (Exception e) {
            KLog.e("exception is " + e.toString() + "--event--"+eventName);
        }
    }


    /**
     * @param bundle
     * @param key
     * @param value
     */
    public void putObject(Bundle bundle, String key, Object value) {

        // Chooses the typed Bundle put by the value's runtime class. A Java null is stored as a
        // null string. Any other type falls to the last branch and is stored as its String.valueOf
        // text; this includes a nested JSONObject and org.json's JSONObject.NULL, which becomes
        // the text "null".
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (int) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (long) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (double) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (float) value);
        }
        else {
            bundle.putString(key, String.valueOf(value));
        }
    }

    public void setUserProperty(String property, String value) {
        // Skipped silently when Firebase was never created; unlike the event methods, this call
        // has no try/catch.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty(property, value);
        }
    }

    public void collectEvent(String event, String action) {

        // Sends the event with one parameter named action: for example, collectEvent("Me", "open")
        // tracks Me with {action: open}.
        collectMulitEvent(event, "action", action);

    }

    public void collectEvent(String eventName, JSONObject param) {

        try {

            KLog.d("AppAnalyticsUtil", "eventName:" + eventName, param);
            // SensorsData receives the JSONObject as given, before the Bundle is built.
            SensorsDataAPI.sharedInstance().track(eventName, param);

            Bundle bundle = new Bundle();
            // Each key is copied into the Bundle through putObject, so Firebase gets the same
            // parameters as SensorsData, typed by value. If reading a key throws, SensorsData has
            // already tracked the event and only Firebase misses it.
            Iterator iterator = param.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                putObject(bundle, key, param.get(key));
            }
            if(mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(eventName, bundle);
            }

        } catch (Exception e) {
            KLog.e("exception:" + e.toString());
        }
    }
}
