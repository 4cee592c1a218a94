/*
 * Turns a saved language choice, read from SaveUtils under "user_choose_language", into a Locale
 * through getLocaleByLanguage and applies it to a context's Configuration. attachBaseContext does
 * this by returning a new configuration context; the other setters update resources in place.
 * changeApplicationLanguage additionally replaces the process-wide Locale and LocaleList defaults.
 * A missing choice reads as "-1", which resolves to the first system locale. saveLocalDefault
 * records the current first locale so that getLocalDefaultLanguage and getLocalDefaultCountry can
 * return it later, falling back to the current default.
 */
package mt.cydalin.baselibrary.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * @Description 语言设置工具类
 */
public class LanguageUtil {
    final static String TAG = "LanguageUtil";
    /**
     * 保存本地默认语言
     *
     * @param context
     */
    public static void saveLocalDefault(Context context) {
        // The first entry of LocaleList.getDefault() replaces Locale.getDefault() when the list
        // has one; language and country are stored under separate keys.
        Locale defaultLocale = Locale.getDefault();
        LocaleList localList = LocaleList.getDefault();
        if (localList.size() > 0) {
            Locale locale = localList.get(0);
            defaultLocale = locale;
        }
        SaveUtils.getInstance(context).putString(
                "user_choose_language_local_default_l", defaultLocale.getLanguage());
        SaveUtils.getInstance(context).putString(
                "user_choose_language_local_default_c", defaultLocale.getCountry());
    }

    /**
     * 获取本地默认语言
     *
     * @param context
     */
    public static String getLocalDefaultLanguage(Context context) {
        Locale defaultLocale = Locale.getDefault();
        return SaveUtils.getInstance(context).getString("user_choose_language_local_default_l",
                defaultLocale.getLanguage());
    }


    /**
     * 获取本地默认国家
     *
     * @param context
     */
    public static String getLocalDefaultCountry(Context context) {
        Locale defaultLocale = Locale.getDefault();
        return SaveUtils.getInstance(context).getString("user_choose_language_local_default_c",
                defaultLocale.getCountry());
    }


    /**
     * Logs the SDK level and returns the context built by updateResources, so the caller must use
     * the returned context for the new locale to apply.
     */
    public static Context attachBaseContext(Context context, String savedLanguage) {
        Log.v(TAG, "attachBaseContext: " + Build.VERSION.SDK_INT);

        return updateResources(context, savedLanguage);


    }


    /**
     * 更新语言并返回新的上下文对象
     *
     * @param context
     * @param language
     * @return
     */
    private static Context updateResources(Context context, String language) {

        // A null context, or null resources, gives back the input context as is. Otherwise the new
        // context carries both the single locale and a one-entry LocaleList.
        if (null != context) {
            Resources resources = context.getResources();
            Locale locale = getLocaleByLanguage(language);
            if (null != resources) {
                Configuration configuration = resources.getConfiguration();
                configuration.setLocale(locale);
                configuration.setLocales(new LocaleList(locale));
                context = context.createConfigurationContext(configuration);
            }
        }
        return context;
    }


    /**
     * 设置app语言
     *
     * @param context
     * @param language
     */
    public static void changeAppLanguage(Context context, String language) {
        // An empty language or a null context does nothing. Resources are updated in place through
        // updateConfiguration, and Locale.getDefault() is left untouched.
        if (TextUtils.isEmpty(language) || context == null) {
            return;
        }
        Resources resources = context.getResources();
        if (null == resources) {
            return;
        }
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(getLocaleByLanguage(language));
        //updateConfiguration
        DisplayMetrics dm = resources.getDisplayMetrics();
        resources.updateConfiguration(configuration, dm);
    }

    /**
     * 设置语言
     */
    public static void setLanguage(Context context) {
        if (null == context) {
            return;
        }

        // With no saved choice the default "-1" applies, which getLocaleByLanguage turns into the
        // first system locale.
        Locale locale = getLocaleByLanguage(SaveUtils.getInstance(context)
                .getString("user_choose_language", "-1"));
        Resources resources = context.getResources();
        if (null == resources) {
            return;
        }
        Configuration configuration = resources.getConfiguration();
        configuration.setLocales(new LocaleList(locale));

        context.createConfigurationContext(configuration);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        changeApplicationLanguage(context.getApplicationContext(), locale);
    }


    /***
     * 若找不到该语言 则使用系统默认语言
     *
     * @param language
     * @return
     */
    public static Locale getLocaleByLanguage(String language) {

        // Known codes map to fixed locales, for example "zh-rTW" to Locale.TRADITIONAL_CHINESE.
        // Any other value except "-1" becomes new Locale(value) as given. "-1" gives the first
        // system locale, or Locale.getDefault() when that list is empty. A null language throws at
        // the first equals.
        Locale locale = Locale.getDefault();


        if (language.equals(LanguageType.Arabic.getLanguage())) {
            locale = new Locale(language);
        } else if (language.equals(LanguageType.ENGLISH.getLanguage())) {
            locale = Locale.ENGLISH;
        } else if (language.equals(LanguageType.French.getLanguage())) {
            locale = Locale.FRENCH;
        } else if (language.equals(LanguageType.Italian.getLanguage())) {
            locale = Locale.ITALIAN;
        } else if (language.equals(LanguageType.German.getLanguage())) {
            locale = Locale.GERMAN;
        } else if (language.equals(LanguageType.TraditionalChinese.getLanguage())) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (!"-1".equals(language)) {
            locale = new Locale(language);
        } else {
            LocaleList localList = LocaleList.getDefault();
            if (localList.size() > 0) {
                locale = localList.get(0);
            }
        }

        Log.v(TAG, "getLocaleByLanguage: " + locale.getDisplayName());

        return locale;
    }


    /**
     * 更改应用语言环境
     *
     * @param context
     * @param locale
     */
    public static void changeApplicationLanguage(Context context, Locale locale) {
        if (null == context) {
            return;
        }

        Resources resources = context.getResources();
        if (null == resources) {
            return;
        }
        DisplayMetrics metrics = resources.getDisplayMetrics();

        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        // Sets the LocaleList and Locale defaults for the whole process, so later
        // Locale.getDefault() calls, including the "ar" checks in the scan utility, see the new
        // locale.
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        context.createConfigurationContext(configuration);

        Locale.setDefault(locale);
        resources.updateConfiguration(configuration, metrics);
    }

    /**
     * 设置默认语言设置
     */
    public static void setLanguageDefault(Context context) {
        if (null == context) {
            return;
        }

        Resources resources = context.getResources();
        if (null == resources || null == Resources.getSystem()) {
            return;
        }
        Configuration configuration;
        Locale defaultLocale;
        Configuration defaultConfig;
        configuration = resources.getConfiguration();
        defaultLocale = Locale.getDefault();
        //获取系统默认配置
        defaultConfig = Resources.getSystem().getConfiguration();
        Locale theme_local;
        LocaleList local_list = defaultConfig.getLocales();
        if (local_list.size() > 0) {
            theme_local = local_list.get(0);
        } else {
            theme_local = defaultLocale;
        }
        // Clearing the locales and then applying the system configuration's first locale makes the
        // app follow the system language; the current default is used when the system list is
        // empty.
        configuration.setLocales(null); // 系统设置语言和应用语言一致
        context.createConfigurationContext(configuration);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        changeApplicationLanguage(context.getApplicationContext(), theme_local);
    }

    /**
     * 获取用户选择语言
     */
    public static Locale getAppLanguage(Context context) {
        // Same lookup as setLanguage, without applying anything.
        return getLocaleByLanguage(SaveUtils.getInstance(context)
                .getString("user_choose_language", "-1"));
    }

    public static String getAppLanguageStr(Context context) {
        Locale appLanguage = getLocaleByLanguage(SaveUtils.getInstance(context)
                .getString("user_choose_language", "-1"));
        // Only the language part is returned, so the country is dropped; for
        // Locale.TRADITIONAL_CHINESE, TW is lost.
        String language = appLanguage.getLanguage();
        return language;
    }

}
