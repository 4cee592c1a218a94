/*
 * Holds one shared set of keys, ids, SKU names and mail settings, grouped by feature, behind a
 * lazily created singleton. Each init method stores its arguments, sets a matching has-flag that
 * is true only when that feature's required values are non-empty, and returns the same instance so
 * calls can be chained. Callers read the flag through the isHas methods before using the plain
 * getters. initSparrow, initShenCe and initWsid all write the one APP_ID field, so the last of
 * them called decides what getAPP_ID returns.
 */
package mt.cydalin.baselibrary.config;

import android.text.TextUtils;

import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * desc   :  单例，  总共6个功能  1.shenCe(天诚数据) 2.sparrow（日志上报） 3.wsid（角色系统） 4.googlePlay（各种sku） 5.mail（发送邮件） 6.appsflyer 其中wsid ,shenCe是扩展功能，需要主动调用初始化方法
 */
public class AppKeyAndIdConfig {

    //必配 部分功能需要
    private String APP_ID = "";                         //天诚和日志上报公用
    private String SPARROW_TRACKID = "";                //日志上报
    private String APP_ID_MORE = "";                    //日志上报-使用store
    private String shenCeUrl = "";                      //天诚上报-数据上传地址
    private String shenCeProjectName = "";              //天诚上报-项目名称


    //wsid （扩展功能，主动调用）
    private String WSID_BUSI_ID = ""; //角色标识
    /**
     * Public, so it can also be set directly without going through initWsid, which leaves hasWsid
     * unchanged.
     */
    public String WSID_API_SRC = ""; //角色platformkey
    private String WSID_API_APPKEY = ""; //角色体系 platformKey

    //SMTP-email
    private String SMTPHOST_TEAMS = "";
    private String SMTPPORT_TEAMS = "";
    private String FROMADDRESS_TEAMS = "";
    private String PASSWORD_TEAMS = "";
    private String TOADDRESS = "";
    private String TOTESTADDRESS_TEAMS = "";

    //GooglePlay
    public String SKU_CURRENT_YEARLY = "";                  //当前包的sku
    public String SKU_GOLD_YEARLY = "";                    //本地包删除时，主APP高级会员sku
    public String SKU_WB_GOLD_YEARLY = "";                 //本地包删除时，分身APP高级会员sku
    private String BASE_64_ENCODED_PUBLIC_KEY = "";
    private String SKU_WA_AND_WB_GOLD_YEARLY = "";          //相关包删除时双开高级会员sku(WX)
    private String SKU_BUY_ADD_WB_GOLD_YEARLY = "";         //购买APP高级会员和分身APP高级会员sku(Clone)
    private String SKU_BUY_ADD_WA_GOLD_YEARLY = "";         //购买APP高级会员和双开APP高级会员sku(WX)

    //AppsFlyer
    public String APPSFLYER_SCRET = "";

    private String APP_HOME_NAME = "";

    /**
     * Each flag stays false until its init method runs, and is recomputed on every later call to
     * that method.
     */
    private boolean hasSparrow = false;
    private boolean hasShenCe = false;
    private boolean hasWsid = false;
    private boolean hasGooglePlay = false;
    private boolean hasAppsflyer = false;
    private boolean hasMail = false;

    /**
     * Returns the single instance held by the nested Config class, which the JVM creates on first
     * access of that class.
     */
    public static AppKeyAndIdConfig getInstance() {
        return AppKeyAndIdConfig.Config.instance;
    }

    /**
     * Only appId and trackId decide hasSparrow; appId_more is stored but may be empty, so
     * initSparrow("a", "t", "") still sets the flag true.
     */
    public AppKeyAndIdConfig initSparrow(String appId, String trackId, String appId_more) {
        this.APP_ID = appId;
        this.SPARROW_TRACKID = trackId;
        this.APP_ID_MORE = appId_more;
        hasSparrow = !(TextUtils.isEmpty(appId) || TextUtils.isEmpty(SPARROW_TRACKID));

        return this;
    }

    public boolean isHasSparrow() {
        return hasSparrow;
    }


    /**
     * Takes the test recipient before the main recipient, unlike the field order; hasMail needs
     * all six strings non-empty, so one empty password leaves mail off.
     */
    public AppKeyAndIdConfig initMailInfo(String smtpHost, String smtpPort, String fromAddress, String password, String toTestAddress, String toAddress) {
        this.SMTPHOST_TEAMS = smtpHost;
        this.SMTPPORT_TEAMS = smtpPort;
        this.FROMADDRESS_TEAMS = fromAddress;
        this.PASSWORD_TEAMS = password;
        this.TOTESTADDRESS_TEAMS = toTestAddress;
        this.TOADDRESS = toAddress;
        hasMail = !(TextUtils.isEmpty(smtpHost) || TextUtils.isEmpty(SMTPPORT_TEAMS) || TextUtils.isEmpty(FROMADDRESS_TEAMS) || TextUtils.isEmpty(PASSWORD_TEAMS) || TextUtils.isEmpty(TOTESTADDRESS_TEAMS) ||
                TextUtils.isEmpty(TOADDRESS));
        return this;
    }

    public boolean isHasMail() {
        return hasMail;
    }

    /**
     * @param appsFlyerScret AppsFlyer秘钥
     * @return this
     */
    public AppKeyAndIdConfig initAppFlyer(String appsFlyerScret) {
        this.APPSFLYER_SCRET = appsFlyerScret;
        hasAppsflyer = !TextUtils.isEmpty(appsFlyerScret);
        return this;
    }

    public boolean isHasAppsflyer() {
        return hasAppsflyer;
    }


    /**
     * Overwrites the APP_ID set by initSparrow or initWsid: after initSparrow("a", ...) then
     * initShenCe("b", ...), getAPP_ID returns "b", while hasSparrow keeps the value computed from
     * "a".
     */
    public AppKeyAndIdConfig initShenCe(String appId, String url, String projectName) {
        this.APP_ID = appId;
        this.shenCeUrl = url;
        this.shenCeProjectName = projectName;
        hasShenCe = !(TextUtils.isEmpty(appId) || TextUtils.isEmpty(shenCeUrl) || TextUtils.isEmpty(shenCeProjectName));
        return this;
    }

    public boolean isHasShenCe() {
        return hasShenCe;
    }

    /**
     * Also writes the shared APP_ID; hasWsid is true only when appId, busiId, apiSrc and apiAppKey
     * are all non-empty.
     */
    public AppKeyAndIdConfig initWsid(String appId, String apiSrc, String apiAppKey, String busiId) {
        this.APP_ID = appId;
        this.WSID_API_SRC = apiSrc;
        this.WSID_API_APPKEY = apiAppKey;
        this.WSID_BUSI_ID = busiId;
        hasWsid = !(TextUtils.isEmpty(appId) || TextUtils.isEmpty(WSID_BUSI_ID) ||
                TextUtils.isEmpty(WSID_API_SRC) ||
                TextUtils.isEmpty(WSID_API_APPKEY));
        return this;
    }

    public boolean isHasWsid() {
        return hasWsid;
    }


    /**
     * Logs the three SKU names first. hasGooglePlay depends only on skuWaName and the public key,
     * so initGooglePlay("", "gold", "", key) still turns the flag on with no current SKU.
     */
    public AppKeyAndIdConfig initGooglePlay(String skuName, String skuWaName, String skuWbName, String base64EncodedPublicKey) {
        KLog.d("setSku skuCurrentName=" + skuName + "  skuName=" + skuWaName + " skuWbName=" + skuWbName);
        this.SKU_CURRENT_YEARLY = skuName;
        this.SKU_GOLD_YEARLY = skuWaName;
        this.SKU_WB_GOLD_YEARLY = skuWbName;
        this.BASE_64_ENCODED_PUBLIC_KEY = base64EncodedPublicKey;
        hasGooglePlay = !(TextUtils.isEmpty(skuWaName) ||
                TextUtils.isEmpty(base64EncodedPublicKey));
        return this;
    }

    public boolean isHasGooglePlay() {
        return hasGooglePlay;
    }

    public String getSMTPHOST_TEAMS() {
        return SMTPHOST_TEAMS;
    }

    public String getSMTPPORT_TEAMS() {
        return SMTPPORT_TEAMS;
    }

    public String getFROMADDRESS_TEAMS() {
        return FROMADDRESS_TEAMS;
    }

    public String getPASSWORD_TEAMS() {
        return PASSWORD_TEAMS;
    }

    public String getTOADDRESS() {
        return TOADDRESS;
    }

    public String getTOTESTADDRESS_TEAMS() {
        return TOTESTADDRESS_TEAMS;
    }

    public String getAPP_ID() {
        return APP_ID;
    }

    public String getSPARROW_TRACKID() {
        return SPARROW_TRACKID;
    }

    public String getAPP_ID_MORE() {
        return APP_ID_MORE;
    }

    public String getShenCeUrl() {
        return shenCeUrl;
    }

    public String getShenCeProjectName() {
        return shenCeProjectName;
    }

    public String getWSID_BUSI_ID() {
        return WSID_BUSI_ID;
    }

    public String getWSID_API_SRC() {
        return WSID_API_SRC;
    }

    public String getWSID_API_APPKEY() {
        return WSID_API_APPKEY;
    }


    public String getSKU_CURRENT_YEARLY() {
        return SKU_CURRENT_YEARLY;
    }

    /**
     * Replaces the current SKU without recomputing hasGooglePlay, which never depended on it.
     */
    public void setSKU_CURRENT_YEARLY(String SKU_CURRENT_YEARLY) {
        this.SKU_CURRENT_YEARLY = SKU_CURRENT_YEARLY;
    }

    public String getSKU_GOLD_YEARLY() {
        return SKU_GOLD_YEARLY;
    }


    public String getSKU_WB_GOLD_YEARLY() {
        return SKU_WB_GOLD_YEARLY;
    }

    public String getBASE_64_ENCODED_PUBLIC_KEY() {
        return BASE_64_ENCODED_PUBLIC_KEY;
    }

    public String getAPPSFLYER_SCRET() {
        return APPSFLYER_SCRET;
    }

    public String getSKU_WA_AND_WB_GOLD_YEARLY() {
        return SKU_WA_AND_WB_GOLD_YEARLY;
    }

    public String getSKU_BUY_ADD_WB_GOLD_YEARLY() {
        return SKU_BUY_ADD_WB_GOLD_YEARLY;
    }

    public String getSKU_BUY_ADD_WA_GOLD_YEARLY() {
        return SKU_BUY_ADD_WA_GOLD_YEARLY;
    }

    public void setSKU_BUY_ADD_WA_GOLD_YEARLY(String SKU_BUY_ADD_WA_GOLD_YEARLY) {
        this.SKU_BUY_ADD_WA_GOLD_YEARLY = SKU_BUY_ADD_WA_GOLD_YEARLY;
    }

    /**
     * Stores the name with no flag or emptiness check; getAPP_HOME_NAME returns "" until this
     * runs.
     */
    public AppKeyAndIdConfig initAppHomeName(String homeName) {
        this.APP_HOME_NAME = homeName;
        return this;
    }

    public String getAPP_HOME_NAME() {
        return APP_HOME_NAME;
    }

    /**
     * Holder for the singleton; its static field is initialised once, when the class is first
     * used.
     */
    static class Config {
        public static AppKeyAndIdConfig instance = new AppKeyAndIdConfig();
    }

}
