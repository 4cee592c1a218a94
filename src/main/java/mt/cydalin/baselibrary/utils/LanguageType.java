package mt.cydalin.baselibrary.utils;

import androidx.annotation.NonNull;

import java.util.Locale;

import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * @Description 语言类型枚举
 */
public enum LanguageType {

    /**
     * 英语
     */
    ENGLISH("en"),

    /**
     * 阿拉伯语
     */
    Arabic("ar"),

    /**
     * 德语
     */
    German("de"),

    /**
     * 西班牙语
     */
    Spanish("es"),

    /**
     * 法语
     */
    French("fr"),

    /**
     * 意大利语
     */
    Italian("it"),

    /**
     * 荷兰语
     */
    Dutch("nl"),

    /**
     * 葡萄牙语
     */
    Portuguese("pt"),

    /**
     * 俄罗斯
     */
    Russian("ru"),

    /**
     * 印度尼西亚语
     */
    BbahasaIndonesia("in"),

    /**
     * 土耳其
     */
    Turkey("tr"),

    /**
     * 繁体中文
     */
    TraditionalChinese("zh-rTW"),
    ;
    @NonNull
    private final String language;

    /**
     * The code is the value stored as user_choose_language and compared in
     * LanguageUtil.getLocaleByLanguage.
     */
    LanguageType(@NonNull String language) {
        this.language = language;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    /**
     * Compares the language part of the default locale, and its region when the code carries one,
     * ignoring case. Any exception gives false.
     */
    public boolean isCurrentLanguage() {
        try {
            Locale locale = Locale.getDefault();
            int sep = language.indexOf("-r");
            if (sep < 0) {
                return locale.getLanguage().equalsIgnoreCase(language);
            }
            return locale.getLanguage().equalsIgnoreCase(language.substring(0, sep))
                    && locale.getCountry().equalsIgnoreCase(language.substring(sep + 2));
        } catch (Exception e) {
            e.printStackTrace();
            KLog.e("LanguageType", "isCurrentLanguage: " + e.getMessage());
            return false;
        }
    }
}
