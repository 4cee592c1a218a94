package ossmodel

import mt.cydalin.baselibrary.network_report.UidUtil

import ossconfig.OssUploadType

import upload.ZipNameProvider

/**
 * How one log upload is labelled: its OSS log type, the remark sent with the success report, and
 * the zip name prefix (this device's client id, so the server can tell the uploads apart).
 */
class LogConfig(val ossType: Int, val remark: String) : ZipNameProvider {

    override fun getPrefix(): String = UidUtil.getDeviceId()

    companion object {
        /**
         * For a problem report; crashType is the report's title ("transfer failed report" ...).
         */
        @JvmStatic
        fun getOssConfig(crashType: String): LogConfig = LogConfig(OssUploadType.defaultType(), crashType)

        /**
         * For the log of a crash.
         */
        @JvmStatic
        fun crashConfig(): LogConfig = LogConfig(OssUploadType.TYPE_CRASH, "crash")
    }
}
