/*
 * Static holder for the report API host and for the key and secret that HttpParamUtils.createVcV2
 * places around each signature. The host is readable only through getAppHost, and setAppHost with
 * one argument keeps the current key and secret.
 */
package mt.cydalin.baselibrary.network_report;

/**
 * 应用的 api 常量类
 */

public class ApiConstant {
    public static final int CODE_SUCCESS = 0;                       //请求成功码
    public static final String KEY_PLATFORM_ANDROID = "4";          //平台传递标识
    private static String APP_HOST = "";
    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";

    public static String getAppHost() {
        return APP_HOST;
    }
    public static void setAppHost(String appHost) {
        setAppHost(appHost, ApiConstant.APP_KEY, ApiConstant.APP_SECRET);
    }
    public static void setAppHost(String appHost, String sappKey, String appSecret) {
        APP_HOST = appHost;
        APP_KEY = sappKey;
        APP_SECRET = appSecret;
    }


}
