/*
 * Keeps the app's settings in one private SharedPreferences file, reached through a singleton that
 * is created on first use. The instance methods read through one static SharedPreferences handle
 * and write through one static Editor, and most of them call apply after each put. Most static
 * helpers fix a key and a default and fetch the singleton with the context from UIUtils on every
 * call, so a setter and its getter must agree on both the key and the stored type. Values that are
 * not primitives are stored as strings: maps, lists and other objects as JSON, and writeObject as
 * Base64 of Java serialization. A few helpers build on others, such as a stored path with a
 * fallback, a merged flag check and a migration from a boolean key to an int key.
 */
package mt.cydalin.baselibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mt.cydalin.baselibrary.utils.klog.KLog;

public class SaveUtils {

    /**
     * Name of the single preferences file. Every key in this class shares it, so two helpers that
     * use the same key string read and overwrite each other's value.
     */
    private static final String SP_NAME = "config";
    /**
     * Application context saved by the constructor. The store getters and setters near the end
     * pass it back into getInstance.
     */
    private Context context;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads once the field is non-null.
     */
    private static volatile SaveUtils mSaveUtils;
    /**
     * Static and assigned only in the constructor, which runs once per process, so all instance
     * methods read the same preferences object.
     */
    private static SharedPreferences sp;
    /**
     * One editor reused by every put in this class. Because apply and commit act on every pending
     * change in an editor, a flush from one method also writes any other edits queued in it at
     * that moment.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Double-checked locking. The first check skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from both constructing it. The first
     * creation takes its context from UIUtils.getContext().
     */
    public static SaveUtils getInstance() {
        if (mSaveUtils == null) {
            synchronized (SaveUtils.class) {
                if (mSaveUtils == null) {
                    mSaveUtils = new SaveUtils(UIUtils.getContext());
                    return mSaveUtils;
                }
            }
        }
        return mSaveUtils;
    }

    /**
     * Uses the same locking as the no-argument version. The context is used only when the instance
     * is first created; later calls return the existing instance and ignore the context they pass.
     */
    public static SaveUtils getInstance(Context context) {
        if (mSaveUtils == null) {
            synchronized (SaveUtils.class) {
                if (mSaveUtils == null) {
                    mSaveUtils = new SaveUtils(context);
                    return mSaveUtils;
                }
            }
        }
        return mSaveUtils;
    }

    /**
     * Private, so instances come only from getInstance. It also assigns the static sp and editor
     * fields that every other method relies on.
     */
    private SaveUtils(Context context) {
        // Keeping the application context instead of the caller's means the singleton does not
        // hold a reference to a short-lived Activity for the life of the process.
        this.context = context.getApplicationContext();
        // MODE_PRIVATE keeps the file readable only by this app.
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        // Created once and shared. remove is the only method that takes a fresh editor from
        // sp.edit() instead.
        editor = sp.edit();
    }



    /**
     * Defaults to true when the flag has never been saved, unlike most boolean helpers here, which
     * default to false.
     */
    public static boolean isToIos(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("app_is_running_to_ios", true);
    }


    public static void setIsToIos(boolean isToIos){
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("app_is_running_to_ios", isToIos);
    }

    /**
     * The getter and setter pairs from here on are thin wrappers that fix a key. Renaming a key
     * string orphans values already stored under the old name.
     */
    public static void setTestQuarterPlanId(String sProductCode){
        SaveUtils.getInstance(UIUtils.getContext()).putString("QuarterSkuPlanId" , sProductCode);
    }

    /**
     * The caller supplies the default, so an absent key returns whatever the caller passed.
     */
    public static String getTestQuarterPlanId(String defaultString){
        return SaveUtils.getInstance(UIUtils.getContext()).getString("QuarterSkuPlanId" , defaultString);
    }

    public static void setTestMonthPlanId(String sProductCode){
        SaveUtils.getInstance(UIUtils.getContext()).putString("MonthSkuPlanId" , sProductCode);
    }

    public static String getTestMonthPlanId(String defaultString){
        return SaveUtils.getInstance(UIUtils.getContext()).getString("MonthSkuPlanId" , defaultString);
    }

    /**
     * Returns the literal default until setRussiaQuarterPrice stores a value. If the key holds
     * another type, SharedPreferences throws ClassCastException.
     */
    public static float getRussiaQuarterPrice(){
        return SaveUtils.getInstance(UIUtils.getContext()).getFloat("RussiaQuarterPrice" , (float) 2990.0);
    }

    public static void setRussiaQuarterPrice(float price){
        SaveUtils.getInstance(UIUtils.getContext()).putFloat("RussiaQuarterPrice" , price);
    }


    /**
     * Works like the quarter price pair but uses its own key and default.
     */
    public static float getRussiaMonthPrice(){
        return SaveUtils.getInstance(UIUtils.getContext()).getFloat("RussiaMonthPrice" , (float) 1699.0);
    }

    public static void setRussiaMonthPrice(float price){
        SaveUtils.getInstance(UIUtils.getContext()).putFloat("RussiaMonthPrice" , price);
    }

    /**
     * The empty default means nothing has been saved yet, which callers can test with
     * TextUtils.isEmpty.
     */
    public static String getBuyToken(){
        return SaveUtils.getInstance(UIUtils.getContext()).getString("BuySkuPlanIdToken" , "");
    }

    public static void saveBuyToken(String sProductCode){
        SaveUtils.getInstance(UIUtils.getContext()).putString("BuySkuPlanIdToken" , sProductCode);
    }

    public static String getBuySkuPlanId(){
        return SaveUtils.getInstance(UIUtils.getContext()).getString("BuySkuPlanId" , "");
    }

    public static void saveBuySkuPlanId(String sProductCode){
        SaveUtils.getInstance(UIUtils.getContext()).putString("BuySkuPlanId" , sProductCode);
    }

    public static String getBuySkuId(){
        return SaveUtils.getInstance(UIUtils.getContext()).getString("UserBuySkuId" , "");
    }

    public static void saveBuySkuId(String skuId){
        SaveUtils.getInstance(UIUtils.getContext()).putString("UserBuySkuId" , skuId);
    }

    /**
     * This flag and the three that follow default to false, so a fresh install reads all four as
     * unset until the matching setter runs.
     */
    public static boolean getHasRandomInitServerMontAbTest(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("HasRandomInitServerMontAbTest", Boolean.FALSE);
    }

    public static void setHasRandomInitServerMontAbTest(boolean has){
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("HasRandomInitServerMontAbTest", has);
    }

    public static boolean getHasInitLocalMontAbTest(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("HasInitLocalMontAbTest", Boolean.FALSE);
    }

    public static void setHasInitLocalMontAbTest(boolean has){
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("HasInitLocalMontAbTest", has);
    }

    /**
     * Stores the value itself, while the two "HasInit" flags record only whether it was set up.
     */
    public static boolean getServerMontAbTest(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("ServerMontAbTest", Boolean.FALSE);
    }

    public static void setServerMontAbTest(boolean has){
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("ServerMontAbTest", has);
    }


    public static boolean getHasInitServerMontAbTest(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("HasInitServerMontAbTest", Boolean.FALSE);
    }

    public static void setHasInitServerMontAbTest(boolean has){
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("HasInitServerMontAbTest", has);
    }

    /**
     * Takes a fresh editor from sp.edit(), so only this removal is applied here. Removing a key
     * that is absent changes nothing.
     */
    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    /**
     * Returns the stored boolean value, or the given default if the key does not exist
     */
    public boolean getBoolean(String key, Boolean b_defalut_value) {
        // The Boolean default is unboxed to the primitive that the platform method takes, so a
        // null default throws NullPointerException.
        return sp.getBoolean(key, b_defalut_value);
    }

    /**
     * Store boolean values
     */
    public void putBoolean(String key, Boolean value) {
        // A null Boolean value throws for the same unboxing reason before anything is queued.
        editor.putBoolean(key, value);
        // apply updates the in-memory values at once and writes to disk in the background. It
        // returns no success flag, so a failed disk write is not reported here.
        editor.apply();
    }

    /**
     * Returns the stored integer value, or the given default if the key does not exist
     */
    public int getInt(String key, int ndefalut_value) {
        // The key must hold an int or be absent. Any other stored type makes SharedPreferences
        // throw ClassCastException.
        return sp.getInt(key, ndefalut_value);
    }

    /**
     * Store integer type parameters
     */
    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns the stored float value, or the given default if the key does not exist
     */
    public Float getFloat(String key, Float defaultValue) {
        // The same unboxing rule applies, so a null default throws. The primitive result is boxed
        // back into Float for the caller.
        return sp.getFloat(key, defaultValue);
    }

    /**
     * Store the float type parameters
     */
    public void putFloat(String key, Float value) {
        // Float is unboxed on the way into the editor, so a null value throws.
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Returns the stored long value, or the given default if the key does not exist
     */
    public long getLong(String key, long defaultValue) {
        // Most long keys below default to 0, but some timestamp helpers pass the current time or
        // -1 instead.
        return sp.getLong(key, defaultValue);
    }

    /**
     * Save parameters of long integer type
     */
    public void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Returns the stored String value, or the given default if the key does not exist
     */
    public String getString(String key, String defaultValue) {
        // A null default is allowed here, and readObject relies on that to treat an absent key as
        // null.
        return sp.getString(key, defaultValue);
    }

    /**
     * Parameter store string type, ignored when the key is null
     */
    public void putString(String key, String value) {
        // A null key returns early and nothing is queued. A null value is still passed on, and the
        // platform treats putString with null as removing the key.
        if (key == null) {
            return;
        }
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Storing objects that implement Serializable as Base64
     */
    public void writeObject(String key, Object object) {
        // ObjectOutputStream needs the object and everything it references to be Serializable.
        // Otherwise the exception is caught and logged, and the key keeps its old value.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                    baos);

            // Writing objects to arrays
            objectOutputStream.writeObject(object);

            // Convert the object to a value that can be stored using Base64.encode
            String productBase64 = new String(Base64.encode(baos.toByteArray(),
                    Base64.DEFAULT));

            // commit writes to disk synchronously, unlike the apply used elsewhere, and its
            // boolean result is ignored. Since the editor is shared, this also flushes any other
            // pending puts.
            editor.putString(key, productBase64).commit();
        } catch (Exception e) {
            // Every failure ends here, so callers cannot tell success from failure.
            KLog.e("test", "saveObject error", e);
        }
    }

    /**
     * Read out the object
     */
    public Object readObject(String key) {
        try {
            // The null default together with isEmpty makes an absent key and a stored empty string
            // both return null.
            String productBase64 = sp.getString(key, null);
            if (TextUtils.isEmpty(productBase64)) {
                return null;
            }

            //Decode to byte []
            byte[] base64 = Base64.decode(productBase64.getBytes(),
                    Base64.DEFAULT);

            // The bytes come from Base64 decoding with the same DEFAULT flag that writeObject
            // uses. DEFAULT output has line breaks, and the decoder skips them.
            ByteArrayInputStream bais = new ByteArrayInputStream(base64);
            // Reading the Java serialization stream back needs the stored object's class to still
            // be loadable and compatible with the written form.
            ObjectInputStream bis = new ObjectInputStream(bais);

            //Start reading the object stored in the byte []
            Object readObject = bis.readObject();
            // The caller must cast the result to the type it expects.
            return readObject;
        } catch (Exception e) {
            // A key written by putString that is not Base64 of a serialized object, corrupt data
            // or a class that no longer matches all end here and fall through to null, the same as
            // an absent key.
            KLog.e("test", "readObject error", e);
        }
        return null;
    }

    /**
     * Indicates whether this preference exists.
     *
     * @param key The name of the preference to check.
     * @return Returns true if the preference exists in the preferences,
     * otherwise false.
     */
    public boolean containsKey(String key) {
        // True whatever type the stored value has, so the legacy key migration in
        // getListenerWhatsStatusType can use it to detect the old boolean key.
        return sp.contains(key);
    }

    /**
     * Returns a map containing a list of all preferences.
     *
     * @return Returns a map containing a list of preferences. The key is
     * the name of the preference, and
     * the value is the value of the preference.
     */
    public Map<String, ?> getAll() {
        // By the SharedPreferences contract, callers must not modify the returned map.
        return sp.getAll();
    }

    /**
     * Reads a JSON object string and converts each value to tClass with JSONUtils.obj2obj. An
     * absent or empty key returns an empty map, and the method never returns null. Entries whose
     * conversion gives null are dropped, so the result can have fewer keys than the stored JSON.
     */
    public <V> HashMap<String, V> getHashMapData(String key, Class<V> tClass) {
        String json = sp.getString(key, "");
        HashMap<String, V> datalist = new HashMap<String, V>();
        try {
            if (!TextUtils.isEmpty(json)) {
                // fastjson parses the string into a JSONObject. getInnerMap then exposes its
                // underlying map of parsed values, which are converted one at a time below.
                JSONObject jsonObj = JSON.parseObject(json);
                Map<String, Object> jsonInner = jsonObj.getInnerMap();
                if (jsonInner != null) {
                    // Values are converted in map order. If a conversion throws partway through,
                    // the entries added so far stay in the returned map.
                    jsonInner.forEach((k, obj) -> {
                        V v =JSONUtils.obj2obj(obj, tClass);;
                        if (v != null) {
                            datalist.put(k, v);
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Every Throwable, including malformed JSON, is reported with the key and the target
            // class's simple name instead of being thrown to the caller.
            DataAnalyticsUtil.convertException("SpMapData", e, key + ":" + tClass.getSimpleName());
        }
        return datalist;
    }

    /**
     * Store the HashMap object in preference as JSON
     */
    public <K, V> boolean putHashMapData(String key, Map<K, V> dataList) {
        // Returns true only when serialization succeeded. On failure no putString happens, so the
        // old value under the key stays, but apply below still flushes anything else pending in
        // the shared editor.
        boolean rr = false;
        try {
            String strJson = JSONUtils.toJSONString(dataList);
            editor.putString(key, strJson);
            rr = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on both paths, so a failed call still writes other queued edits.
        editor.apply();
        return rr;
    }

    /**
     * Retrieve a List stored as JSON from preferences
     */
    public <T> List<T> getListData(String key, Class<T> cls) {
        // Always a new mutable ArrayList. An absent key, an empty string, a null parse result or a
        // parse error all give an empty list.
        List<T> list = new ArrayList<>();
        String json = sp.getString(key, "");
        try {
            if (!TextUtils.isEmpty(json)) {
                // JSONUtils.parseArray turns the stored JSON array into elements of cls. Copying
                // them with addAll keeps the returned list separate from whatever parseArray
                // returned.
                List<T> arr = JSONUtils.parseArray(json, cls);
                if (arr != null) {
                    list.addAll(arr);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Errors are logged and swallowed, so callers see only an empty or partly filled list.
            KLog.e("JSONConvert" , "getListData: " + e.getMessage());
        }
        return list;
    }

    /**
     * Put a List into preference as JSON; empty lists are not stored
     */
    public <T> boolean putListData(String key, List<T> dataList) {
        // A null or empty list returns false and writes nothing, so the previously stored list
        // stays. Clearing the key needs remove.
        if (isListEmpty(dataList)) {
            return false;
        }
        boolean rr = false;
        try {
            // Stored as a JSON array string that getListData reads back when given the element
            // class.
            String strJson = JSONUtils.toJSONString(dataList);
            editor.putString(key, strJson);
            rr = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
        return rr;
    }

    /**
     * Split the collection into small collections by length
     */
    public <T> List<List<T>> splitListByLen(List<T> source, int len) {
        // Returns null, not an empty list, for a null or empty source or a len below 1, so callers
        // must check for null.
        if (source == null || source.size() == 0 || len < 1)
            return null;

        List<List<T>> result = new ArrayList<>();
        int size = source.size();
        // Ceiling division gives the number of chunks. For size 7 and len 3, (7 + 2) / 3 = 3
        // chunks.
        int count = (size + len - 1) / len;

        for (int i = 0; i < count; i++) {
            int start = i * len;
            // Clamps the last chunk to size. For size 7 and len 3 the chunks are [0,3), [3,6) and
            // [6,7), so only the last one is short.
            int end = (i + 1) * len > size ? size : len * (i + 1);
            // subList returns views backed by source, so a structural change to source afterwards
            // invalidates these chunks.
            result.add(source.subList(start, end));
        }
        return result;
    }

    /**
     * Split the collection into sublists of at most len elements
     */
    public <T> List<List<T>> splitListEqual(List<T> source, int len) {
        // Only a len below 1 returns null. An empty source gives count 0 and so an empty result
        // list, unlike splitListByLen. source must be non-null, because size() is called on it.
        if (len < 1) {
            return null;
        }
        List<List<T>> result = new ArrayList<>();
        int size = source.size();
        int count = (size + len - 1) / len;

        for (int i = 0; i < count; i++) {
            int start = i * len;
            // Uses the same clamping as splitListByLen, so chunks hold at most len elements rather
            // than equal counts. For size 7 and len 3 the sizes are 3, 3 and 1.
            int end = (i + 1) * len > size ? size : len * (i + 1);
            result.add(source.subList(start, end));
        }
        return result;
    }

    /**
     * The runtime class of defaultObject picks the typed getter, so the default decides how the
     * stored value is read and must not be null. For example, getData(k, 0) boxes to Integer and
     * reads with getInt, while getData(k, 0L) reads with getLong.
     */
    public Object getData(String key, Object defaultObject) {
        String type = defaultObject.getClass().getSimpleName();
        Object object = defaultObject;
        try {
            // A switch on String compares the simple names with equals. Any class other than these
            // five boxed types goes to the JSON branch.
            switch (type) {
                case "String":
                    object = sp.getString(key, (String) defaultObject);
                    break;
                case "Integer":
                    object = sp.getInt(key, (Integer) defaultObject);
                    break;
                case "Boolean":
                    object = sp.getBoolean(key, (Boolean) defaultObject);
                    break;
                case "Float":
                    object = sp.getFloat(key, (Float) defaultObject);
                    break;
                case "Long":
                    object = sp.getLong(key, (Long) defaultObject);
                    break;
                default:
                    // An absent or empty JSON string leaves object equal to defaultObject.
                    // Otherwise the string is parsed into the default's own class.
                    String json = sp.getString(key, "");
                    if (!TextUtils.isEmpty(json)) {
                        object = JSONUtils.parseObject(json, defaultObject.getClass());
                    }
                    break;
            }
        } catch (Exception e) {
            // A type mismatch returns null, not the default. For example, a key holding an int
            // read with a String default throws ClassCastException. A JSON parse error also lands
            // here.
            object = null;
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Mirrors getData. The runtime class of object picks the editor method, and anything that is
     * not a boxed String, Integer, Boolean, Float or Long is stored as a JSON string. getData can
     * read that string back when given a default of the same class. object must not be null.
     */
    public boolean putData(String key, Object object) {
        String type = object.getClass().getSimpleName();
        boolean rr = false;
        try {
            switch (type) {
                case "String":
                    editor.putString(key, (String) object);
                    break;
                case "Integer":
                    editor.putInt(key, (Integer) object);
                    break;
                case "Boolean":
                    editor.putBoolean(key, (Boolean) object);
                    break;
                case "Float":
                    editor.putFloat(key, (Float) object);
                    break;
                case "Long":
                    editor.putLong(key, (Long) object);
                    break;
                default:
                    String strJson = JSONUtils.toJSONString(object);
                    editor.putString(key, strJson);
                    break;
            }
            // Set only after the switch finishes. A JSON serialization failure leaves it false,
            // and the old value under the key stays.
            rr = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Applied on both paths, so pending edits from other methods are flushed even when this
        // call failed.
        editor.apply();
        return rr;
    }

    // [start] transferBackUp
    public static Boolean isTransferChatSetting() {
        // This transfer flag and the ones that follow it in this group all default to false. They
        // return boxed Boolean values that come from primitive reads, so they are never null.
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("IsTransferChatSetting", Boolean.FALSE);
    }

    public static void saveIsTransferChatSetting(boolean isTransferChatSetting) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("IsTransferChatSetting", isTransferChatSetting);
    }

    public static Boolean isTransContactOnly() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("IsTransContactOnly", Boolean.FALSE);
    }

    public static void saveIsTransContactOnly(boolean isTransContactOnly) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("IsTransContactOnly", isTransContactOnly);
    }

    public static Boolean isTransContacts() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("IsTransContacts", Boolean.FALSE);
    }

    public static void saveIsTransContacts(boolean isTransContact) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("IsTransContacts", isTransContact);
    }

    public static Boolean isNeedTransCallLogData() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("NeedTransCallLogData", Boolean.FALSE);
    }

    public static void saveNeedTransCallLogData(boolean isNeedTransCallLogData) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("NeedTransCallLogData", isNeedTransCallLogData);
    }

    /**
     * Defaults to false, so the dialog counts as not clicked until the setter stores true.
     */
    public static Boolean isClickUserQuestionnaireDialog() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("IsClickUserQuestionnaireDialog", Boolean.FALSE);
    }

    public static void saveIsClickUserQuestionnaireDialog(boolean clickUserQuestionnaireDialog) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("IsClickUserQuestionnaireDialog", clickUserQuestionnaireDialog);
    }

    /**
     * Reading before any save returns 0.
     */
    public static float getMergeBattery(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getFloat("MergeBattery", 0f);
    }

    public static void saveMergeBattery(float battery){
        SaveUtils.getInstance(UIUtils.getContext())
                .putFloat("MergeBattery", battery);
    }

    // [end] transferBackUp

    public static String getWutsFilePath() {

        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("crypt_path", "");
    }

    /**
     * Logs the path at error level on every save, then stores it under a key shared with
     * getWutsFilePath.
     */
    public static void saveWutsFilePath(String wutsFilePath) {
        KLog.e("saveWutsFilePath", "saveWutsFilePath: " + wutsFilePath);
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("crypt_path", wutsFilePath);
    }

    /**
     * Logs at error level and then stores the path. The getter below returns an empty string until
     * the first save.
     */
    public static void saveToAndroidIosBackupPath(String backupPath) {
        KLog.e("saveToAndroidIosBackupPath", "ios backup: " + backupPath);
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("to_android_ios_path", backupPath);
    }

    public static String getToAndroidIosBackupPath() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("to_android_ios_path", "");
    }

    public static void saveMergeToAndroidIosBackupPath(String backupPath) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("merge_to_android_ios_path", backupPath);
    }

    public static String getMergeToAndroidIosBackupPath() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("merge_to_android_ios_path", "");
    }

    /**
     * Stored as text, so any formatting of the version is left to the caller.
     */
    public static void saveToAndroidVersion(String version) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("to_android_encrypt_version", version);
    }

    public static String getToAndroidVersion() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("to_android_encrypt_version", "");
    }


    /**
     * radio trans type
     * 0 trans  1 trans business
     *
     * @param isTransBusiness
     */
    public static void saveIsTransBusiness(int isTransBusiness) {
        // The stored int is read by three getters. The javadoc lists 0 and 1, and
        // isTransBusinessBoolean treats any non-zero value as the second type.
        SaveUtils.getInstance(UIUtils.getContext())
                .putInt("trans_whatsapp_type_int", isTransBusiness);
    }

    /**
     * Returns 0 when the key has never been saved.
     */
    public static int getTransType(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getInt("trans_whatsapp_type_int", 0);
    }

    /**
     * Reads the same key as getTransType and reduces it to value != 0, so a stored 2 also counts
     * as true.
     */
    public static boolean isTransBusinessBoolean() {
        int value = SaveUtils.getInstance(UIUtils.getContext())
                .getInt("trans_whatsapp_type_int", 0);
        return value != 0;
    }

    /**
     * @deprecated use int getTransType();
     */
    @Deprecated
    public static int isTransBusiness() {
        // Reads the same key with the same default as getTransType, so the two always return the
        // same value.
        return SaveUtils.getInstance(UIUtils.getContext())
                .getInt("trans_whatsapp_type_int", 0);
    }

    public static boolean getIsConnected(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("device_is_connect", Boolean.FALSE);
    }

    public static void setIsConnected(boolean isConnected){
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("device_is_connect", isConnected);
    }

    /**
     * Writes a two-line text file: the flag, a newline, then the phone number that SPUtils returns
     * for the current trans type. For true and a number N the content is "true\nN". Returns true
     * whenever no exception escapes, and open or write failures reach the caller as IOException.
     */
    public static boolean saveParseProgress(boolean isParseFinish) throws IOException {

        String hadAlert = isParseFinish + "\n" + new SPUtils(UIUtils.getContext())
                .getPhoneNumberOnType(SaveUtils.getTransType());
        File saveFile = new File(FileUtils.getStorageLogDir(), "iOSBackup.txt");
        // FileOutputStream without append mode truncates the file, so each call replaces the
        // previous content.
        FileOutputStream outStream = new FileOutputStream(saveFile);
        // getBytes encodes with the platform's default charset.
        outStream.write(hadAlert.getBytes());
        //close the output stream
        try {
            // Only an error from close is caught and printed. Errors from opening or writing have
            // already been thrown.
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Start, parse and clear times all default to 0 when unset, so a 0 read means no time was
     * saved.
     */
    public static void setStartTransTime(long startTransTime) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putLong("start_trans_time", startTransTime);
    }

    public static long getStartTransTime() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getLong("start_trans_time", 0);
    }

    public static void setStartParseTime(long startParseTime) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putLong("start_parse_time", startParseTime);
    }

    public static long getStartParseTime() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getLong("start_parse_time", 0);
    }

    public static long getStartClearTime() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getLong("start_clear_time", 0);
    }

    public static void setStartClearTime(long startClearTime) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putLong("start_clear_time", startClearTime);
    }

    /**
     * Defaults to false, so a transfer counts as unsuccessful until saveTransStatus(true) runs.
     */
    public static boolean getIsTransSuccess(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("trans_status_success", Boolean.FALSE);
    }

    public static void saveTransStatus(boolean isTransSuccess){
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("trans_status_success", isTransSuccess);
    }

    public static String getLatestDownloadSuccessBackupPhone() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("last_download_success_backup_phone", "");
    }

    public static void setLastDownloadSuccessBackupPhone(@NonNull String phone) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("last_download_success_backup_phone", phone);
    }

	public static void setIsTry(boolean isUserUseFreeTry) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("is_user_use_free_try", isUserUseFreeTry);
    }

	/**
	 * Defaults to true, so a user with no saved value reads as still using the free trial.
	 */
	public static boolean getIsTry() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("is_user_use_free_try", Boolean.TRUE);
    }

    /**
     * Defaults to 0 when no wait time has been saved.
     */
    public static void setWhatsAppCrypt15PswErrorWaitTime(long waitTime) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putLong("WhatsAppCrypt15PswErrorWaitTime", waitTime);
    }

    public static long getWhatsAppCrypt15PswErrorWaitTime() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getLong("WhatsAppCrypt15PswErrorWaitTime", 0);
    }

    /**
     * This download error counter and the counter in the next pair share a key prefix but use
     * separate keys, so each must be read, saved and reset through its own pair.
     */
    public static int getWhatsAppCrypt15PswDownloadErrorSum() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getInt("WhatsAppCrypt15PswErrorSum", 0);
    }

    public static void saveWhatsAppCrypt15PswDownloadErrorSum(int sum) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putInt("WhatsAppCrypt15PswErrorSum", sum);
    }

    /**
     * The counter under the "_Count" key, kept apart from the download counter above.
     */
    public static int getWhatsAppCrypt15PswErrorSum() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getInt("WhatsAppCrypt15PswErrorSum_Count", 0);
    }

    public static void saveWhatsAppCrypt15PswErrorSum(int sum) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putInt("WhatsAppCrypt15PswErrorSum_Count", sum);
    }

    public static void setWhatsAppCryptTime(long whatsAppCryptTime) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putLong("whatsapp_crypt_time", whatsAppCryptTime);
    }

    public static long getWhatsAppCryptTime() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getLong("whatsapp_crypt_time", 0);
    }

    /**
     * Kept under its own key, apart from the plain crypt time above, so the two timestamps do not
     * overwrite each other.
     */
    public static void setWhatsAppCryptTimeWithLogin(long whatsAppCryptTime) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putLong("whatsapp_crypt_time_with_login", whatsAppCryptTime);
    }

    public static long getWhatsAppCryptTimeWithLogin() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getLong("whatsapp_crypt_time_with_login", 0);
    }

    public static void saveMergeToAndTransResult(boolean mergeIosTransResult, String uuid) {
        // Builds "true,<uuid>" or "false,<uuid>". A null uuid is turned into the text "null" by
        // string concatenation.
        String transResultStr = mergeIosTransResult + "," + uuid;
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("merge_transfer_result", transResultStr);
    }

    public static String getMergeToAndTransResult() {
        // "-1" is the marker for nothing saved, since a saved value always starts with true or
        // false.
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("merge_transfer_result", "-1");
    }

    public static void saveTransResult(boolean transResult, String uuid) {
        // The uuid key is written only for a non-empty uuid, so an earlier uuid survives a call
        // that passes an empty one.
        if (!TextUtils.isEmpty(uuid)) {
            SaveUtils.getInstance(UIUtils.getContext())
                    .putString("key_uuid", uuid);
        }
        // Always rewritten. An empty uuid gives "true," or "false,", and a null uuid gives
        // "true,null" or "false,null".
        String transResultStr = transResult + "," + uuid;
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("transfer_result", transResultStr);

    }

    public static String readTransResult() {
        // Returns "-1" until saveTransResult runs. Otherwise the text before the comma is the
        // boolean as written.
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("transfer_result", "-1");
    }

    public static String getWhatsAppBuySku() {

        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("WhatsAppBuySku", "");
    }

    public static void saveWhatsAppBuySku(String skuId) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("WhatsAppBuySku", skuId);
    }

    /**
     * The purchase flag and the history purchase flag below use separate keys and both default to
     * false.
     */
    public static void saveIsBuySku(boolean isBuySku) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("is_buy_some_sku", isBuySku);
    }

    public static Boolean isBuySku() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("is_buy_some_sku", Boolean.FALSE);
    }

    public static void saveIsHistoryBuySku(boolean isHistoryBuySku) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("is_buy_some_history_sku", isHistoryBuySku);
    }

    public static Boolean isBuyHistorySku() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("is_buy_some_history_sku", Boolean.FALSE);
    }

    public static Boolean isFromNetNeedBuyTime() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("IsFromNetNeedBuyTime", Boolean.FALSE);
    }

    public static void saveIsFromNetNeedBuyTime(boolean isFromNetNeedBuyTime) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("IsFromNetNeedBuyTime", isFromNetNeedBuyTime);
    }

    public static void setLastDownloadSuccessBackupTime(String time) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("last_download_success_backup_time", time);
    }

    /**
     * An instance method even though it goes through the singleton, so callers need an instance to
     * read what the static setter above saved.
     */
    public String getLastDownloadSuccessBackupTime() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("last_download_success_backup_time", "");
    }

    public void setDriveTokenTime(long driveTokenTime) {
        // Writes through this instance's shared editor directly rather than through getInstance.
        putLong("drive_token_time", driveTokenTime);
    }

    public long getDriveTokenTime() {
        // With nothing saved, the default is SystemClock.elapsedRealtime, which counts
        // milliseconds since boot. A missing value therefore reads as "now" on that clock and
        // cannot be compared with System.currentTimeMillis values.
        return getLong("drive_token_time", SystemClock.elapsedRealtime());
    }

    public static void saveHasStoragePermission(boolean hasStoragePermission) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("has_storage_permission", hasStoragePermission);
    }

    /**
     * Defaults to false until saveHasStoragePermission stores a value. It is a cached flag, not a
     * live permission check.
     */
    public static Boolean hasStoragePermission() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("has_storage_permission", Boolean.FALSE);
    }

    public static void setIsWsidUserHasOrder(boolean isWsidUserHasOrder) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("is_user_has_order", isWsidUserHasOrder);
    }

    public static boolean getIsWsidUserHasOrder() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("is_user_has_order", Boolean.FALSE);
    }

    /**
     * The store getters and setters pass the saved context to getInstance. Since the singleton
     * already exists, that call returns this same object.
     */
    public long getStartStore() {
        return getInstance(context).getLong("avaliable_store_start", 0);
    }

    public void setStartStore(long startStore) {
        getInstance(context).putLong("avaliable_store_start", startStore);
    }

    public long getSelectStore() {
        return getInstance(context).getLong("avaliable_store_select", 0);
    }

    public void setSelectStore(long selectStore) {
        getInstance(context).putLong("avaliable_store_select", selectStore);
    }

    public long getGuideStore() {
        return getInstance(context).getLong("avaliable_store_guide", 0);
    }

    public void setGuideStore(long guideStore) {
        getInstance(context).putLong("avaliable_store_guide", guideStore);
    }

    public long getTransStore() {
        return getInstance(context).getLong("avaliable_store_transfer", 0);
    }

    public void setTransStore(long transferStore) {
        getInstance(context).putLong("avaliable_store_transfer", transferStore);
    }

    /**
     * True if either the merge flag or the sticker-only flag is set. Saving false here does not
     * make this return false while isOnlyTransStickerData is true.
     */
    public static Boolean isNeedMergeIosData() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("is_need_merge_ios_data", Boolean.FALSE)||isOnlyTransStickerData();
    }

    public static void saveNeedMergeIosData(boolean isNeedMergeIosData) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("is_need_merge_ios_data", isNeedMergeIosData);
    }

    /**
     * Read back only through getNeedTransDataDb, which falls back to the message store path when
     * this key is empty.
     */
    public static void saveNeedTransDataDb(String dbPath) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("need_trans_data_db", dbPath);
    }

    public static void saveMsgStoreDbPath(String storeDb) {
        // Logs the path at error level before saving it, as the other path setters here also do.
        KLog.e("saveMsgStoreDbPath", "saveMsgStoreDbPath: " + storeDb);
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("msg_store_db", storeDb);
    }

    public static String getMsgStoreDbPath() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("msg_store_db", "");
    }

    public static void saveWallpapersParseDbPath(String wallpapersDb) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("WallpapersParseDbPath", wallpapersDb);
    }

    public static String getWallpapersParseDbPath() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("WallpapersParseDbPath", "");
    }

    public static void saveChatSettingsParseDbPath(String chatSettingsDb) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("ChatSettingsParseDbPath", chatSettingsDb);
    }

    public static String getChatSettingsParseDbPath() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("ChatSettingsParseDbPath", "");
    }

    /**
     * The parameter name matches the chat settings setter, but the value is stored under the
     * sticker path key.
     */
    public static void saveStickerParseDbPath(String chatSettingsDb) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("sticker_data_path", chatSettingsDb);
    }

    public static String getStickerParseDbPath() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("sticker_data_path", "");
    }

    public static String getWssAppDbPath() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("wss_app_db", "");
    }

    public static void saveWssAppDbPath(String wssAppDb) {
        KLog.e("saveWssAppDbPath", "saveWssAppDbPath: " + wssAppDb);
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("wss_app_db", wssAppDb);
    }

    public static String getWutsFileRootPath() {

        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("crypt_root_path", "");
    }

    public static void saveWutsFileRootPath(String wutsFileRootPath) {
        // Logs at debug level, unlike the error-level logging in the other path setters.
        KLog.d("saveWutsFileRootPath", "saveWutsFileRootPath: " + wutsFileRootPath);
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("crypt_root_path", wutsFileRootPath);
    }


    //[start userDialog]
    public static String getNeedTransDataDb() {
        // Falls back to the message store path when no dedicated path was saved or an empty one
        // was. Saving an empty string therefore turns the fallback back on.
        String transDb = SaveUtils.getInstance(UIUtils.getContext())
                .getString("need_trans_data_db", "");
        if (TextUtils.isEmpty(transDb)) {
            transDb = getMsgStoreDbPath();
        }
        return transDb;
    }

    public static String getSaleInfo() {
        // Returns an empty string until saveSaleInfo stores a value.
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("kChristmas2023", "");
    }

    public static void saveSaleInfo(String saleInfo) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("kChristmas2023", saleInfo);
    }

    public static Boolean isFirstInToCrypt15() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("isFirstInToCrypt15", Boolean.FALSE);
    }

    public static void saveIsFirstInToCrypt15(boolean firstInToCrypt15) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("isFirstInToCrypt15", firstInToCrypt15);
    }

    public static Boolean isOpenWhatsStatus() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("isOpenWhatsStatus", Boolean.FALSE);
    }

    public static void saveIsOpenWhatsStatus(boolean openStatus) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("isOpenWhatsStatus", openStatus);
    }

    /**
     * A one-time migration. If the old boolean key exists, true becomes 1 and false 0, the old key
     * is removed and the int is saved. Every later call skips this branch and reads the int key
     * with default 0.
     */
    public static int getListenerWhatsStatusType() {
        // Migrates the legacy boolean flag to the int type
        if (SaveUtils.getInstance(UIUtils.getContext())
                .containsKey("isWhatsStatusWb")) {
            boolean isWhatsStatusWb = SaveUtils.getInstance(UIUtils.getContext())
                    .getBoolean("isWhatsStatusWb", Boolean.FALSE);
            int whatsStatusType = isWhatsStatusWb ? 1 : 0;
            // The removal goes through a fresh editor and the new int through the shared one, each
            // applied separately.
            SaveUtils.getInstance(UIUtils.getContext())
                    .remove("isWhatsStatusWb");
            SaveUtils.saveListenerWhatsStatusType(whatsStatusType);
            // Returns the migrated value directly instead of reading back what was just queued.
            return whatsStatusType;
        }
        return SaveUtils.getInstance(UIUtils.getContext())
                .getInt("listenerWhatsStatusType", 0);
    }

    public static void saveListenerWhatsStatusType(int listenerWhatsStatusType) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putInt("listenerWhatsStatusType", listenerWhatsStatusType);
    }

    /**
     * Both file-name lists are stored as single strings, so any separator format is set by the
     * callers.
     */
    public static String getWhatsStatusDeleteFileNames() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("WhatsStatusDeleteFileNames", "");
    }

    public static void saveWhatsStatusDeleteFileNames(String fileName) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("WhatsStatusDeleteFileNames", fileName);
    }

    public static String getWhatsStatusHadCopyFileNames() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("WhatsStatusHadCopyFileNames", "");
    }

    public static void saveWhatsStatusHadCopyFileNames(String fileName) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("WhatsStatusHadCopyFileNames", fileName);
    }

    public static void addBillDialogShowCount() {
        // Reads the current count and stores count + 1. From a fresh install, three calls leave 3.
        int count = SaveUtils.getBillDialogShowCount();
        SaveUtils.getInstance(UIUtils.getContext())
                .putInt("Bill_Show_Total_Number", (count + 1));
    }

    public static int getBillDialogShowCount() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getInt("Bill_Show_Total_Number", 0);
    }


    public static long getStartLeaveCouponTime() {
        // When unsaved, the default is the current wall-clock time, so a time check against it
        // sees about zero elapsed.
        return SaveUtils.getInstance(UIUtils.getContext()).getLong("StartLeaveCouponTime", System.currentTimeMillis());
    }

    public static void saveStartLeaveCouponTime(long startLeaveCouponTime) {
        SaveUtils.getInstance(UIUtils.getContext()).putLong("StartLeaveCouponTime", startLeaveCouponTime);
    }

    public static void saveLeaveCouponPercent(int leaveCouponPercent) {
        SaveUtils.getInstance(UIUtils.getContext()).putInt("LeaveCouponPercent", leaveCouponPercent);
    }

    public static int getLeaveCouponPercent() {
        // -1 means no percent has been saved. A saved 0 is a different value.
        return SaveUtils.getInstance(UIUtils.getContext()).getInt("LeaveCouponPercent", -1);
    }

    public static void saveHadReceiveCouponPercent(int leaveCouponPercent) {
        SaveUtils.getInstance(UIUtils.getContext()).putInt("hadReceiveCouponPercent", leaveCouponPercent);
    }

    public static int hadReceiveCouponPercent() {
        // Uses the same -1 convention for unsaved as getLeaveCouponPercent, but on its own key.
        return SaveUtils.getInstance(UIUtils.getContext()).getInt("hadReceiveCouponPercent", -1);
    }

    public static long getBuyDialogLeaveCouponTime() {
        // Like the coupon start time, an unsaved value reads as the current time.
        return SaveUtils.getInstance(UIUtils.getContext()).getLong("BuyDialogLeaveCouponTime", System.currentTimeMillis());
    }

    public static void saveBuyDialogLeaveCouponTime(long time) {
        SaveUtils.getInstance(UIUtils.getContext()).putLong("BuyDialogLeaveCouponTime", time);
    }

    public static long getBuyDialogIPhone15Time() {
        return SaveUtils.getInstance(UIUtils.getContext()).getLong("BuyDialogIPhone15Time", System.currentTimeMillis());
    }

    public static void saveBuyDialogIPhone15Time(long time) {
        SaveUtils.getInstance(UIUtils.getContext()).putLong("BuyDialogIPhone15Time", time);
    }

    public static long getBuyDialogChristmasTime() {
        // Unlike the two dialog times above, the default here is -1 rather than the current time,
        // so callers can tell "never saved" apart.
        return SaveUtils.getInstance(UIUtils.getContext()).getLong("BuyDialogChristmasTime", -1);
    }

    public static void saveBuyDialogChristmasTime(long time) {
        SaveUtils.getInstance(UIUtils.getContext()).putLong("BuyDialogChristmasTime", time);
    }

    public static int getBillingDialogShowCount() {
        // A separate counter from Bill_Show_Total_Number, which addBillDialogShowCount increments.
        return SaveUtils.getInstance(UIUtils.getContext()).getInt("BillingDialogShowCount", 0);
    }

    public static void saveBillingDialogShowCount(int billingDialogShowCount) {
        SaveUtils.getInstance(UIUtils.getContext()).putInt("BillingDialogShowCount", billingDialogShowCount);
    }

    /**
     * Generic access with a caller-supplied key. It shares the file with every fixed key in this
     * class, so a clashing name overwrites that helper's value.
     */
    public static void setBooleanValue(String key, boolean val) {
        SaveUtils.getInstance(UIUtils.getContext()).putBoolean(key, val);
    }

    public static boolean getBooleanValue(String key, boolean value) {
        return SaveUtils.getInstance(UIUtils.getContext()).getBoolean(key, value);
    }

    public static void saveIsTransFinishStep2(boolean isFinish) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("trans_step_2", isFinish);
    }

    /**
     * Step flags default to false, so a fresh state reads as no step finished.
     */
    public static Boolean isTransFinishStep2() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("trans_step_2", Boolean.FALSE);
    }

    public static void saveIsTransFinishStep3(boolean isFinish) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("trans_step_3", isFinish);
    }

    public static Boolean isTransFinishStep3() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("trans_step_3", Boolean.FALSE);
    }

    public static void setToIosStepFirstPath(String path) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("to_ios_transfer_data_path", path);
    }

    public static void setToIosStepFirstPathIsTry(boolean isTry) {
        // Defaults to true when read, as getIsTry does.
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("to_ios_transfer_data_path_is_try", isTry);
    }

    public static Boolean isToIosStepFirstPathTry() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("to_ios_transfer_data_path_is_try", Boolean.TRUE);
    }

    public static String getToIosStepFirstPath() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("to_ios_transfer_data_path", "");
    }

    public static String getToIosCryptBackupPath() {

        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("to_ios_wa_crypt_path", "");
    }

    public static void saveToIosCryptBackupPath(String iosBackupPath) {
        KLog.e("saveToIosCryptBackupPath", "ios backup: " + iosBackupPath);
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("to_ios_wa_crypt_path", iosBackupPath);
    }

    /**
     * Stored as an int and read back with default 0 when unset.
     */
    public static void saveToIosDataTimeLimit(int timeLimit) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putInt("to_ios_data_time_limit", timeLimit);
    }

    public static int getToIosDataTimeLimit() {
        return SaveUtils.getInstance(UIUtils.getContext())
                .getInt("to_ios_data_time_limit", 0);
    }

    public static boolean isListEmpty(List<?> list) {
        boolean rr = false;
        // True for null and for a list with no elements. size() is never negative, so <= 0 here
        // means == 0.
        if (list == null || list.size() <= 0) {
            rr = true;
        }
        return rr;
    }

    public static void saveNeedTransStickerData(boolean isNeedTransStickerData) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("is_need_trans_sticker_data", isNeedTransStickerData);
    }

    public static Boolean isNeedTransStickerData() {
        return ((Boolean) SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("is_need_trans_sticker_data", Boolean.FALSE));
    }



    public static void saveOnlyTransStickerData(boolean isOnlyTransStickerData) {
        SaveUtils.getInstance(UIUtils.getContext())
                .putBoolean("is_only_trans_sticker_data", isOnlyTransStickerData);
    }

    /**
     * Also feeds isNeedMergeIosData, which returns true whenever this flag is true.
     */
    public static Boolean isOnlyTransStickerData(){
        return SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("is_only_trans_sticker_data", Boolean.FALSE);
    }


    public static void savePhoneCodeSendSuccessTime(String phoneCode, long time){
        // The key is built per phone code by adding a suffix, so each code keeps its own time. A
        // null code gives the prefix "null".
        SaveUtils.getInstance(UIUtils.getContext())
                .putLong(phoneCode+"_PhoneCodeSendSuccessTime", time);
    }

    public static long getPhoneCodeSendSuccessTime(String phoneCode){
        // -1 means no successful send was recorded for this code.
        return SaveUtils.getInstance(UIUtils.getContext())
                .getLong(phoneCode+"_PhoneCodeSendSuccessTime", -1);
    }

    public static void saveServiceTime(long serviceTime){
        SaveUtils.getInstance(UIUtils.getContext())
                .putLong("ServiceTime", serviceTime);
    }

    public static long getServiceTime(){
        // When no server time was saved, the default is the device's current wall-clock time.
        return SaveUtils.getInstance(UIUtils.getContext())
                .getLong("ServiceTime", System.currentTimeMillis());
    }
    public static void saveDeviceVersion(int version){
        // The same value is written under both keys, so reads of either key agree after any save.
        SaveUtils.getInstance(UIUtils.getContext())
                .putInt("iphone_version", version);
        SaveUtils.getInstance(UIUtils.getContext())
                .putInt("device_version", version);
    }

    public static int getDeviceVersion(){
        int version = SaveUtils.getInstance(UIUtils.getContext())
                .getInt("device_version", 0);
        // A 0 under the newer key, whether unset or saved as 0, falls back to the older key. If
        // both are 0 the result is 0.
        if(version == 0){
            version = SaveUtils.getInstance(UIUtils.getContext())
                    .getInt("iphone_version", 0);
        }
        return version;
    }

    public static void saveHadAlertVersionInfo(String hadAlert){
        SaveUtils.getInstance(UIUtils.getContext())
                .putString("had_alert_version_info", hadAlert);
    }

    public static String getHadAlertVersionInfo(){
        // Returns an empty string until saveHadAlertVersionInfo stores a value.
        return SaveUtils.getInstance(UIUtils.getContext())
                .getString("had_alert_version_info", "");
    }
}
