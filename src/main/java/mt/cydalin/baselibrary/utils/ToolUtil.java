package mt.cydalin.baselibrary.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import mt.cydalin.baselibrary.config.Constant;
import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * Device, language and app facts, the language-dependent web pages, and small text helpers.
 */
public final class ToolUtil {

    /** Manifest meta-data holding the download channel. */
    private static final String CHANNEL_META_KEY = "CHANNEL";
    private static final String DEFAULT_CHANNEL = "GooglePlay";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private ToolUtil() {
    }

    // ---- language and locale ----

    /** The language the app runs in (default locale), e.g. "en", "ar". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The country of the default locale, e.g. "US". */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /** The device's system language, whatever language the app itself is shown in. */
    public static String getDeviceDefaultLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    /**
     * The language code used by the account web pages: "id" for Indonesian, "zh-tw"/"zh-cn" for
     * Chinese, otherwise the plain language code.
     */
    public static String getLang() {
        String language = getLanguage().toLowerCase(Locale.US);
        if ("in".equals(language)) {
            return "id";
        }
        if ("zh".equals(language)) {
            String country = getCountry().toLowerCase(Locale.US);
            return TextUtils.isEmpty(country) ? "zh-cn" : "zh-" + country;
        }
        return language;
    }

    /** The SIM's country (ISO code, upper case), else the network's, else the locale's. */
    public static String getCountryByIms() {
        try {
            TelephonyManager manager =
                    (TelephonyManager) UIUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String country = manager.getSimCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = manager.getNetworkCountryIso();
                }
                if (!TextUtils.isEmpty(country)) {
                    return country.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            KLog.e("ToolUtil", "getCountryByIms: " + e.getMessage());
        }
        return getCountry();
    }

    /** The device's time zone as an offset, e.g. "GMT+08:00". */
    public static String getCurrentTimeZone() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /** Terms of use page for the app language; English is the bundled page. */
    public static String getUserUrlByLanguage() {
        switch (getLanguage()) {
            case "it":
                return Constant.IT_USE_URL;
            case "fr":
                return Constant.FR_USE_URL;
            case "es":
                return Constant.ES_USE_URL;
            case "de":
                return Constant.DE_USE_URL;
            case "ar":
                return Constant.AR_USE_URL;
            case "nl":
                return Constant.NL_USE_URL;
            case "pt":
                return Constant.BR_USE_URL;
            case "ru":
                return Constant.RU_USE_URL;
            default:
                return Constant.EN_USE_URL;
        }
    }

    /** Privacy policy page for the app language; English is the bundled page. */
    public static String getPolicyUrlByLanguage() {
        switch (getLanguage()) {
            case "it":
                return Constant.IT_POLICY_URL;
            case "fr":
                return Constant.FR_POLICY_URL;
            case "es":
                return Constant.ES_POLICY_URL;
            case "de":
                return Constant.DE_POLICY_URL;
            case "ar":
                return Constant.AR_POLICY_URL;
            case "nl":
                return Constant.NL_POLICY_URL;
            case "pt":
                return Constant.BR_POLICY_URL;
            case "ru":
                return Constant.RU_POLICY_URL;
            default:
                return Constant.EN_POLICY_URL;
        }
    }

    /** Home page of the desktop product: its Russian page for Russian, else the main one. */
    public static String getMTHomeUrlByLanguage() {
        return "ru".equals(getLanguage()) ? Constant.RU_MT_HOME_URL : Constant.EN_MT_HOME_URL;
    }

    /** Wraps text in a left-to-right embedding, so "+44 7700 900123" keeps its order in RTL. */
    public static String forceL2R(String text) {
        return "\u202A" + (text == null ? "" : text) + "\u202C";
    }

    // ---- device ----

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /** Android release, e.g. "13". */
    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Android API level, e.g. 33. */
    public static int getBuildLevel() {
        return Build.VERSION.SDK_INT;
    }

    /** The name the user gave the device, else manufacturer and model. */
    public static String getDeviceName() {
        try {
            String name = Settings.Global.getString(UIUtils.getContext().getContentResolver(), Settings.Global.DEVICE_NAME);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (Exception e) {
            KLog.e("ToolUtil", "getDeviceName: " + e.getMessage());
        }
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    /** The hardware serial number; Build.UNKNOWN when the app may not read it. */
    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial();
            }
            return Build.SERIAL;
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    /** A plain ASCII User-Agent for the HTTP headers. */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(agent)) {
            agent = "Dalvik (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < agent.length(); i++) {
            char c = agent.charAt(i);
            builder.append(c > '\u001f' && c < '\u007f' ? c : '?');
        }
        return builder.toString();
    }

    // ---- accounts ----

    /** Number of Google accounts on the device (0 without the accounts permission). */
    public static int getAccountsCount(Context context) {
        return googleAccounts(context).length;
    }

    /** Name of the first Google account, or "" when there is none or it may not be read. */
    public static String getAccountName(Context context) {
        Account[] accounts = googleAccounts(context);
        return accounts.length > 0 ? accounts[0].name : "";
    }

    private static Account[] googleAccounts(Context context) {
        try {
            return AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        } catch (Exception e) {
            KLog.e("ToolUtil", "accounts: " + e.getMessage());
            return new Account[0];
        }
    }

    // ---- app ----

    public static String getVersionName() {
        if (!TextUtils.isEmpty(UIUtils.versionName)) {
            return UIUtils.versionName;
        }
        PackageInfo info = packageInfo(UIUtils.getContext());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static long getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return 0L;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Download channel from the manifest meta-data "CHANNEL"; "GooglePlay" when not set. */
    public static String getChannel(Context context) {
        if (context == null) {
            return DEFAULT_CHANNEL;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                Object channel = metaData.get(CHANNEL_META_KEY);
                if (channel != null && !TextUtils.isEmpty(channel.toString())) {
                    return channel.toString();
                }
            }
        } catch (Exception e) {
            KLog.e("ToolUtil", "getChannel: " + e.getMessage());
        }
        return DEFAULT_CHANNEL;
    }

    /** Whether this build comes from the test channel. */
    public static boolean isTestChannel(Context context) {
        return getChannel(context).toLowerCase(Locale.US).contains("test");
    }

    // ---- soft keyboard ----

    public static void showSoftInput(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager manager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---- text ----

    public static boolean checkEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /** A password is 6 to 32 characters without spaces. */
    public static boolean checkPsw(String password) {
        if (password == null || password.length() < 6 || password.length() > 32) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            if (Character.isWhitespace(password.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether a price text starts with its number, e.g. "9,99 €" (the currency follows). */
    public static boolean isStartWithNumber(String text) {
        return text != null && !TextUtils.isEmpty(text.trim()) && Character.isDigit(text.trim().charAt(0));
    }

    /**
     * A battery drop in percent as an analytics bucket of ten: "0-10", "10-20", ... "90-100";
     * anything outside 0..100 gives "other".
     */
    public static String batteryFormatIntervalStr(float percent) {
        if (percent < 0f || percent > 100f) {
            return "other";
        }
        int low = Math.min(90, (int) (percent / 10f) * 10);
        return low + "-" + (low + 10);
    }

    /** How long ago, in the largest whole unit: "5 min", "3 h", "2 d". */
    public static String getTimeFormatText(long elapsedMillis) {
        long millis = Math.max(0L, elapsedMillis);
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        if (days > 0) {
            return days + " d";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        if (hours > 0) {
            return hours + " h";
        }
        return TimeUnit.MILLISECONDS.toMinutes(millis) + " min";
    }

    /**
     * A copy of the list that shares no element with it (elements are copied through
     * serialization when they allow it); editing one list then leaves the other as it was.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> depCopy(List<T> source) {
        if (source == null) {
            return new ArrayList<>();
        }
        ArrayList<T> copy = new ArrayList<>(source);
        for (T item : copy) {
            if (item != null && !(item instanceof Serializable)) {
                return copy;
            }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(copy);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (List<T>) in.readObject();
        } catch (Exception e) {
            KLog.e("ToolUtil", "depCopy: " + e.getMessage());
            return copy;
        }
    }
}
