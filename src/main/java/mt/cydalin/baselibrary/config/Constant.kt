/*
 * Gathers the app's shared values in one object: lookup keys, report and error strings, error and
 * type codes, asset and web addresses, and size and time limits. Every member is a compile-time
 * const, so each value is copied into its callers when they are compiled, and changing one means
 * rebuilding every user. Nothing here holds state or runs logic. A value matters only when
 * something else matches it, so two names that share a string cannot be told apart by value.
 */
package mt.cydalin.baselibrary.config

object Constant {

    /**
     * A pair of guide addresses, one per language, like the terms and policy pairs further down.
     */
    const val DE_Crypt15_Guide_URL = "https://youtu.be/7bnRpk5Qz14"
    const val EN_Crypt15_Guide_URL = "https://youtu.be/Wb3aH1B1BXE"

    const val IS_CLICK_OTG = "is_click_otg"
    const val IPHONE_VERSION = "iphone_version"
    /**
     * Each report label is an exact string, so spaces and case count when it is matched, including
     * the trailing space in LOGIN_FAILED_REPORT_DECODE.
     */
    const val IOS_BACKUP_FAILED = "ios backup failed"
    const val CRYPT_FAILED_REPORT = "crypt_failed_report"
    const val LOGIN_FAILED_REPORT_DECODE = "login failed decode report "
    const val LOGIN_FAILED_REPORT = "login failed report"
    const val PHONE_CODE_FAIL_REPORT = "phone code verify failed"
    const val BILLING_FAILED_REPORT = "billing failed report"
    const val CONNECT_FAILED_REPORT = "connect failed report"
    const val CRASH_REPORT = "crash report"
    const val INTERNET_ERR_MSG = "internet error"
    /**
     * These codes are strings, not numbers, so they must be compared as text: "1" equals
     * INTERNET_ERR_CODE, but the integer 1 does not.
     */
    const val INTERNET_ERR_CODE = "1"
    const val INTERNET_EXCEED_CODE = "2"
    const val SECRET_ERR = "The secret key is wrong"
    const val SECRET_ERR_CODE = "3"
    const val WRONG_PHONE_NUMBER = "Wrong phone number"
    const val PARSE_FAILED_REPORT = "Decryption failed"
    const val CALL_EXCEED_MSG = "The number of calls exceeds the limit"
    const val IMAGE_SCAN_ERROR = "image scan error report"
    const val NPS_FEEDBACK = "nps feedback"
    const val REDIRECT_BUY= "redirect buy"
    const val REDIRECT_BUY_USER_CENTER= "redirect_buy_user_center"
    const val CRYPT_PATH = "crypt_path"
    const val DEVICE_DETACHED = "device_detached"
    const val DEVICE_VERSION = "device_version"
    const val IS_CRYPT12 = "is_crypt12"
    const val IS_CAN_CONNECT = "is_can_connect"
    const val TMP_PATH = "tmpPath"
    const val GOOGLE_ANALYTICS = "Google_Analytics"
    /**
     * The five type codes run from 0 to 4 with no gaps or repeats. A new type needs an unused
     * value, such as 5, so that no two types share a code.
     */
    const val TRANS_WHATSAPP_TYPE_WA = 0
    const val TRANS_WHATSAPP_TYPE_WB = 1
    const val TRANS_WHATSAPP_TYPE_GB = 2
    const val TRANS_WHATSAPP_TYPE_DRIVE_WA = 3
    const val TRANS_WHATSAPP_TYPE_DRIVE_WB = 4
    /**
     * The value ends in _int, unlike the constant's name, so renaming the constant leaves the
     * string and any data keyed by it unchanged.
     */
    const val TRANS_WHATSAPP_TYPE = "trans_whatsapp_type_int"
    const val BILL_STATUS = "bill_status"
    const val PURCHASED_STATUS = "purchased_status"

    const val MSG_STORE_DB_PATH = "msg_store_db"
    const val WSS_APP_DB_PATH = "wss_app_db"

    /**
     * These two file addresses and the EN pair point into the app's bundled assets, while the
     * other language pairs point to remote pages.
     */
    const val MEDIA_PATH = "file:////android_asset/media_pre/"
    const val KEY_WEB_URL = "Key_url"
    const val KEY_WEB_TITLE = "Key_title"
    const val EN_USE_URL = "file:////android_asset/to_ios_user_agreement.html"
    const val EN_POLICY_URL = "file:////android_asset/to_ios_privacy_policy.html"
    /**
     * Each language has a terms-of-use address and a privacy-policy address that differ only in
     * the last path segment, so a new language needs both.
     */
    const val IT_USE_URL = "https://download.example/app/it/terms-of-use.htm"
    const val IT_POLICY_URL = "https://download.example/app/it/privacy-policy.htm"
    const val FR_USE_URL = "https://download.example/app/fr/terms-of-use.htm"
    const val FR_POLICY_URL = "https://download.example/app/fr/privacy-policy.htm"
    const val ES_USE_URL = "https://download.example/app/es/terms-of-use.htm"
    const val ES_POLICY_URL = "https://download.example/app/es/privacy-policy.htm"
    const val DE_USE_URL = "https://download.example/app/de/terms-of-use.htm"
    const val DE_POLICY_URL = "https://download.example/app/de/privacy-policy.htm"
    const val AR_USE_URL = "https://download.example/app/ar/terms-of-use.htm"
    const val AR_POLICY_URL = "https://download.example/app/ar/privacy-policy.htm"
    const val NL_USE_URL = "https://download.example/app/nl/terms-of-use.htm"
    const val NL_POLICY_URL = "https://download.example/app/nl/privacy-policy.htm"
    const val BR_USE_URL = "https://download.example/app/br/terms-of-use.htm"
    const val BR_POLICY_URL = "https://download.example/app/br/privacy-policy.htm"
    /**
     * 20 * 1024 * 1024 is folded at compile time to 20971520, which is 20 MiB.
     */
    const val LIMIT_FILE_UPLOAD_SIZE = 20 * 1024 * 1024
    /**
     * Written as a plain literal rather than as a product like the line above, and it is smaller
     * than that limit.
     */
    const val LIMIT_UPLOAD_SIZE = 4097152
    const val Questionnaire_Url = "https://survey.typeform.com/to/h0oOxryp"

    const val EN_MT_HOME_URL = "https://home.example/"

    const val GUIDE_VIDEO_URL = "https://youtu.be/Qi7QUA4CSMo"
    const val GUIDE_VIDEO_TO_ANDROID_URL = "https://download.example/app/app-to-android.mp4"
    const val OS_TREE_URI = "content://com.android.externalstorage.documents/tree/primary%3A"
    /**
     * The concatenation is allowed in a const because both parts are constants. The result ends in
     * primary%3AAndroid%2Fmedia, where %3A and %2F are the percent-encoded ':' and '/', giving
     * primary:Android/media.
     */
    const val OS_TREE_MEDIA_URI =
        OS_TREE_URI + "Android%2Fmedia"
    const val AboutFileName = "about_logo.png"
    const val WBAboutFileName = "smb_about_logo.png"
    const val SP_TO_ANDROID_ENCRYPT_VERSION_INFO = "to_android_encrypt_version"
    const val LOG_TAG = "RunTime"
    const val TO_IOS_WA_CRYPT_PATH = "to_ios_wa_crypt_path"
    const val TO_ANDROID_IOS_PATH = "to_android_ios_path"
    const val IOS_TO_ANDROID = "ios_to_android"
    const val IOS_AVAILABLE_SPACE = "DataAvailableCapacity"
    const val APPLE_IOS_NAMES = "app_ios_names"


    const val PERMISION_RESULT = 2020
    const val CHECK_PERMISSION_GRANTED = "permission_granted"

    //transfer
    const val START_TRANS_TIME = "start_trans_time"
    /**
     * START_TRANS_TIME above and START_PARSE_TIME further down hold the same string,
     * "start_trans_time", so they cannot name two separate entries.
     */
    const val START_CLEAR_TIME = "start_clear_time"
    const val HAD_AUTH_DEVICE = "user_had_auth_device"
    const val KEY_DOWNLOAD_TIME = "key_download_time"
    const val DOWNLOAD_KEY_REPORT = "Download key failed"
    const val DOWNLOAD_KEY_LOGIN_INFO_REPORT = "Login data miss key"
    const val DOWNLOAD_KEY_GET_CRYPT_VERSION_REPORT = "Download key get crypt version failed"
    const val DOWNLOAD_ERR = "download_err"
    const val TRANSFER_FAILED_REPORT = "transfer failed report"
    const val TRANSFER_INTERRUPT_REPORT = "transfer interrupt report"
    const val KEY_ID = "key_id"
    const val KEY_UUID = "key_uuid"
    const val KEY_NUMBER_DESKTOP_TIME = "NUMBER_DESKTOP_TIME"
    const val KEY_NUMBER_UUID_MAP = "NUMBER_UUID_MAP"

    //device
    const val DEVICE_STATUS = "device_status"
    const val DEVICE_IS_CONNECTED = "device_is_connect"
    /**
     * ATTACHED and DETACHED are distinct plain words, so an exact comparison tells the two states
     * apart.
     */
    const val ATTACHED = "attached"
    const val DETACHED = "detached"

    //保存是否解密表的变量
    const val HAS_DECRYPT = "has_decrypt"

    // trans success
    const val TRANS_STATUS_SUCCESS = "trans_status_success"
    const val TRANS_STEP_2 = "trans_step_2"
    const val TRANS_STEP_3 = "trans_step_3"
    const val TRANS_STEP_PATH = "trans_step_path"

    // desktop connection
    const val DESKTOP_DL_URL = "http://desktop.example"
    const val DESKTOP_ERROR = "desktop_error"
    const val GSON_STR =  "gson_str"

    /**
     * These two strings match the names of the vendorId and productId properties of
     * android.hardware.usb.UsbDevice.
     */
    const val VENDORID = "vendorId"
    const val PRODUCTID = "productId"

    const val TRANS_STATUS = "trans_status"
    const val CURRENT_TIME_MILLIS = "CurrentTimeMillis"

    const val ALL_MEDIA_SIZE = "all_media_size"
    const val ALL_DB_SIZE = "all_db_size"

    //start parse
    const val START_PARSE_TIME = "start_trans_time"

    // Android 12 Mode
    const val SUM_ANDROID12_MODE = "is_android12_mode"

    const val WHATSAPP_CRYPT_TIME = "whatsapp_crypt_time"

    /**
     * The Russian pair breaks the per-language folder pattern above. Both pages sit at the top
     * level with a -russia suffix, and the terms page is named term-of-use, while RU_MT_HOME_URL
     * does use a ru folder.
     */
    const val RU_USE_URL = "https://download.example/app/term-of-use-russia.htm"
    const val RU_POLICY_URL = "https://download.example/app/privacy-policy-russia.htm"
    const val RU_MT_HOME_URL = "https://download.example/app/ru/"

    const val CRYPT_ROOT_PATH = "crypt_root_path"
    const val CRYPT14TYPE = "CRYPT14 TYPE"
    const val CRYPT15_TYPE = "CRYPT15_TYPE"
    const val CRYPT15_REPORT = "crypt15_report"
    const val PHONE_CODE = "phone_code"
    const val PHONE_COUNTRY = "phone_country"
    /**
     * The _WB keys have strings distinct from PHONE_CODE and PHONE_COUNTRY, so each code and
     * country pair names its own entries.
     */
    const val PHONE_CODE_WB = "phone_code_wb"
    const val PHONE_COUNTRY_WB = "phone_country_wb"


    /**
     * Four keys share the avaliable_store_ prefix, one for each named stage: start, select, guide
     * and transfer.
     */
    const val AVALIABLE_STORE_START = "avaliable_store_start"
    const val AVALIABLE_STORE_SELECT = "avaliable_store_select"
    const val AVALIABLE_STORE_GUIDE = "avaliable_store_guide"
    const val AVALIABLE_STORE_TRANSFER = "avaliable_store_transfer"
    const val GOOGLE_NAME = "com.android.vending"
    const val LICENCE_PASS = "licence_pass_240228"
    const val DEVICE_UUID = "deviceUUid"
    const val PAY_ACCOUNT_NAME = "pay_account_name"
    const val SP_TO_IOS_DATA_TIME_LIMIT = "to_ios_data_time_limit"
    const val TIME_LIMIT = 43200000
    const val BACKUP_DIFF_TRANS = "backup_diff_trans"
    const val IS_TRY = "is_user_use_free_try"
    const val USER_EMAIL_ADDRESS = "user_email_address"
    const val IS_USER_HAS_ORDER = "is_user_has_order"
    const val SUBS_PRICE = "subs_price"
    const val LANGUAGE = "user_choose_language"
    const val AB_TEST_OFF_PERCENT = "ab_test_off_percent"
    const val TO_LOGIN_FROM_TITLE = "to_login_from_title"

    const val SP_HAD_ALERT_VERSION_INFO = "had_alert_version_info"

    const val SP_IS_NEED_TRANS_STICKER_DATA = "is_need_trans_sticker_data"
    const val SP_IS_ONLY_TRANS_STICKER_DATA = "is_only_trans_sticker_data"
    const val SP_IS_NEED_MERGE_IOS_DATA = "is_need_merge_ios_data"
    const val SP_STICKER_DATA_PATH = "sticker_data_path"

    const val SP_NEED_TRANS_DATA_DB = "need_trans_data_db"

    const val SP_SALE_INFO = "kChristmas2023"

    // share links
    const val Share_Facebook = "https://www.facebook.com/exampleapp"
    const val Share_Twitter = "https://twitter.com/ExampleApp"
    const val Share_YouTube = "https://www.youtube.com/channel/UCG1NT9G2IdCSxV058GSBmbA"


    //ios lost device tip
    const val LOST_DEVICE = "lost_device"

}
