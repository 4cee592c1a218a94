/*
 * Request body for an upload credential: the constructor wraps one log type in an array and fills
 * pid, version name and device id from config and utilities, and toString writes these as JSON.
 */
package mt.cydalin.baselibrary.bean

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.network_report.UidUtil
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * describe：上传凭证的bean <br></br>
 */
class ReqOssWhiteBean
/**
 * 传输日志类型，可选多个
 */
(i: Int) {

    var log_type = arrayOf(i)
    var pid: Int? = null
    var version: String? = null
    var client_sign: String? = null

    init {
        // An app id that does not parse as an integer gives pid -1.
        pid = try {
            Integer.parseInt(AppKeyAndIdConfig.getInstance().apP_ID)
        } catch (e: Exception) {
            -1
        }

        version = UIUtils.versionName
        client_sign = UidUtil.getDeviceId()
    }

    override fun toString(): String {
        return "{\"client_sign\":\"" + client_sign + "\"" +
                ",\"pid\":" + pid +
                ",\"version\":\"" + version + "\"" +
                ",\"log_type\":" + log_type.contentToString() +
                "}"
    }
}
