package com.cydalin.wutsapper.billing;

/**
 * Ids of the yearly subscriptions the app sold before the monthly/quarterly plans: BillingManager
 * queries them as SUBS so that purchases made with them are still found. The WB, WA+WB package
 * and add-on ids are the ones the buy dialogs and the attribution code name.
 */
public final class BillConstant {
    private static final String OLD_SKU = "wutsapper_annual_subscription";
    private static final String SKU_WB = "wb_wutsapper_annual_subscription";
    private static final String SKU_PACKAGE_PRICE = "wa_wb_wutsapper_annual_subscription";
    private static final String SKU_BUY_ADD_WB = "wb_add_wa_wutsapper_subscription";
    private static final String SKU_HIGH_COUNTRY_HIGH_PRICE = "wutsapper_annual_subscription_high";
    private static final String SKU_LOW_COUNTRY_LOW_PRICE = "wutsapper_annual_subscription_low";

    private BillConstant() {
    }

    public static String getOldSku() {
        return OLD_SKU;
    }

    public static String getSKU_WB() {
        return SKU_WB;
    }

    public static String getSKU_PACKAGE_PRICE() {
        return SKU_PACKAGE_PRICE;
    }

    public static String getSKU_BUY_ADD_WB() {
        return SKU_BUY_ADD_WB;
    }

    public static String getSKU_HIGH_COUNTRY_HIGH_PRICE() {
        return SKU_HIGH_COUNTRY_HIGH_PRICE;
    }

    public static String getSKU_LOW_COUNTRY_LOW_PRICE() {
        return SKU_LOW_COUNTRY_LOW_PRICE;
    }
}
