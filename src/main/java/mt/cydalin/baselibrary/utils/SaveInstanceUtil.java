package mt.cydalin.baselibrary.utils;

import mt.cydalin.baselibrary.config.Constant;

/**
 * The values of the current transfer session, read from and written to the app preferences:
 * the connected iPhone's key ("key_uuid"/"key_id", saved on connect) and the phone number's
 * country and calling code. WhatsApp Business transfers keep their own country and code.
 */
public final class SaveInstanceUtil {

    private static final String KEY_SCAN_TO_TRANS = "is_scan_to_trans";

    private static volatile SaveInstanceUtil instance;

    private SaveInstanceUtil() {
    }

    public static SaveInstanceUtil getInstance() {
        if (instance == null) {
            synchronized (SaveInstanceUtil.class) {
                if (instance == null) {
                    instance = new SaveInstanceUtil();
                }
            }
        }
        return instance;
    }

    private static SaveUtils prefs() {
        return SaveUtils.getInstance(UIUtils.getContext());
    }

    public String getKeyUuid() {
        return prefs().getString(Constant.KEY_UUID, "");
    }

    public int getKeyId() {
        return prefs().getInt(Constant.KEY_ID, 0);
    }

    public String getPhoneCode() {
        return prefs().getString(TransTypeUtil.isBusiness(SaveUtils.getTransType())
                ? Constant.PHONE_CODE_WB : Constant.PHONE_CODE, "");
    }

    public String getCountry() {
        return prefs().getString(TransTypeUtil.isBusiness(SaveUtils.getTransType())
                ? Constant.PHONE_COUNTRY_WB : Constant.PHONE_COUNTRY, "");
    }

    public SaveInstanceUtil savePhoneCode(String phoneCode) {
        prefs().putString(TransTypeUtil.isBusiness(SaveUtils.getTransType())
                ? Constant.PHONE_CODE_WB : Constant.PHONE_CODE, phoneCode);
        return this;
    }

    public SaveInstanceUtil saveCountry(String country) {
        prefs().putString(TransTypeUtil.isBusiness(SaveUtils.getTransType())
                ? Constant.PHONE_COUNTRY_WB : Constant.PHONE_COUNTRY, country);
        return this;
    }

    /** Whether the transfer was started by scanning (no cable connection). */
    public boolean isScanToTrans() {
        return prefs().getBoolean(KEY_SCAN_TO_TRANS, false);
    }
}
