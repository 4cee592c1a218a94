package mt.cydalin.baselibrary.osslog.taskimpl

import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference

import mt.cydalin.baselibrary.bean.ReqOssSuccessReport
import mt.cydalin.baselibrary.bean.ReqOssWhiteBean
import mt.cydalin.baselibrary.bean.RspOssBean
import mt.cydalin.baselibrary.network_report.ApiConstant
import mt.cydalin.baselibrary.network_report.HttpParamUtils
import mt.cydalin.baselibrary.network_report.ResponseBean
import mt.cydalin.baselibrary.network_report.RetrofitManager
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.klog.LogBean

import okhttp3.HttpUrl
import okhttp3.Request

import ossconfig.OssCallback

import ossmodel.LogConfig

/**
 * Uploads the files of a LogBean to OSS: zips them, asks the report server (ApiConstant's host)
 * for upload credentials (ReqOssWhiteBean → RspOssBean), puts the zip with OssPutTaskImpl and
 * then reports the stored file to the server (ReqOssSuccessReport). Returns at once; the work runs
 * on GlobalExecutorService and the outcome goes to callback.
 */
class LogUploadTask(private val callback: OssCallback? = null) : OssPutTask {

    /**
     * Uploads the log of a crash.
     */
    fun upload(logBean: LogBean) {
        uploadLog(logBean, LogConfig.crashConfig())
    }

    fun uploadLog(logBean: LogBean, config: LogConfig) {
        GlobalExecutorService.execute {
            try {
                startUpload(logBean, config)
            } catch (e: Exception) {
                KLog.e(TAG, "upload error $e")
                logBean.deleteZip()
                callback?.onOssFailed()
            }
        }
    }

    private fun startUpload(logBean: LogBean, config: LogConfig) {
        val url = url(PATH_OSS_WHITE)
        if (url == null) {
            KLog.e(TAG, "no log server set")
            callback?.onOssFailed()
            return
        }
        logBean.ossType = config.ossType
        logBean.ossPutItem = OssPutItem(OssPutItem.Info(config.remark))
        if (!logBean.zip(config) || logBean.isNullOrEmptyParams()) {
            callback?.onOssFailed()
            return
        }
        val rsp = post(url, ReqOssWhiteBean(config.ossType).toString(),
            object : TypeReference<ResponseBean<RspOssBean>>() {})
        val ossBean = if (rsp?.code == ApiConstant.CODE_SUCCESS) rsp.data else null
        if (ossBean?.params == null) {
            KLog.e(TAG, "no upload credentials: $rsp")
            logBean.deleteZip()
            callback?.onOssFailed()
            return
        }
        KLog.d(TAG, "upload $logBean to ${ossBean.path}")
        OssPutTaskImpl(this, ossBean).upload(logBean)
    }

    override fun onUploadFailed(ossPutItem: OssPutItem?) {
        KLog.e(TAG, "upload failed $ossPutItem")
        callback?.onOssFailed()
    }

    override fun onUploadSucceeded(report: ReqOssSuccessReport, ossPutItem: OssPutItem?) {
        GlobalExecutorService.execute {
            val url = url(PATH_OSS_REPORT)
            val rsp = if (url == null) null else post(url, report.toString(),
                object : TypeReference<ResponseBean<Any>>() {})
            if (rsp != null && rsp.code == ApiConstant.CODE_SUCCESS) {
                callback?.onOssSuccess()
            } else {
                KLog.e(TAG, "report failed: $rsp")
                callback?.onOssFailed()
            }
        }
    }

    /**
     * Posts a JSON body and waits for the answer; null when the call fails.
     */
    private fun <T> post(url: HttpUrl, json: String, type: TypeReference<ResponseBean<T>>): ResponseBean<T>? {
        val request = Request.Builder().url(url).post(HttpParamUtils.getInstance().getPostBody(json)).build()
        return try {
            RetrofitManager.getInstance().okHttpClient.newCall(request).execute().use { response ->
                val body = response.body()?.string()
                if (!response.isSuccessful || body.isNullOrEmpty()) {
                    KLog.e(TAG, "${url.encodedPath()}: ${response.code()}")
                    null
                } else {
                    JSON.parseObject(body, type)
                }
            }
        } catch (e: Exception) {
            KLog.e(TAG, "${url.encodedPath()}: $e")
            null
        }
    }

    private fun url(path: String): HttpUrl? {
        val host = ApiConstant.getAppHost()
        if (TextUtils.isEmpty(host)) {
            return null
        }
        return HttpUrl.parse(host)?.resolve(path)
    }

    companion object {
        private const val TAG = "LogUploadTask"

        /**
         * Body ReqOssWhiteBean; data: RspOssBean (bucket, endpoint, STS keys, callback settings,
         * remote path).
         */
        private const val PATH_OSS_WHITE = "/v1/log/oss/token"

        /**
         * Body ReqOssSuccessReport: the stored file, for the server's log list.
         */
        private const val PATH_OSS_REPORT = "/v1/log/oss/report"
    }
}
