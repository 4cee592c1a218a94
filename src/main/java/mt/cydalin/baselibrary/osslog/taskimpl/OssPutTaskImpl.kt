/*
 * Uploads a local log zip to Alibaba Cloud OSS using STS credentials and a server callback, then
 * reports the outcome to an OssPutTask. The constructor builds one OSSClient from the endpoint and
 * temporary keys in the RspOssBean params. upload() builds a PutObjectRequest under the bean's
 * path, attaches callback parameters and a progress logger, and starts an async put. The
 * completion callback judges success from both the SDK result and the callback server's reply. It
 * then notifies ossTask with the log's ossPutItem and deletes the local zip in both cases.
 */
package mt.cydalin.baselibrary.osslog.taskimpl

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

import mt.cydalin.baselibrary.bean.ReqOssSuccessReport
import mt.cydalin.baselibrary.bean.RspOssBean
import mt.cydalin.baselibrary.bean.RspOssParamBean
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.klog.LogBean

import org.json.JSONException
import org.json.JSONObject

class OssPutTaskImpl(private val ossTask: OssPutTask, private val mRspOssBean: RspOssBean) {
    /**
     * Created once per instance and shared by every upload() call on it.
     */
    private val ossClient: OSSClient

    /**
     * params must be non-null here or construction throws; the bucket endpoint and the three STS
     * values all come from it.
     */
    init {
        val params = mRspOssBean.params
        val context = UIUtils.getContext()
        ossClient = OSSClient(
            context,
            params!!.bucketEndpointOnHttps,
            OSSStsTokenCredentialProvider(
                params.access_key_id,
                params.access_key_secret,
                params.security_token
            )
        )
    }

    /**
     * Builds the callbackVar JSON of custom x: variables that OSS forwards to the callback server
     * along with the upload.
     */
    private fun buildCallbackJson(paramBean: RspOssParamBean, logBean: LogBean): String {
        val cbParamJson = JSONObject()
        // A missing user id is sent as an empty string rather than left out.
        cbParamJson.put("x:user_id", com.cydalin.userinfo.utils.UserUtils.getUserId()?.toString() ?: "")
        cbParamJson.put("x:region", paramBean.region)
        cbParamJson.put("x:description", logBean.ossType)
        cbParamJson.put("x:file_name", logBean.fileName)
        cbParamJson.put("x:action", "PutObject")
        cbParamJson.put("x:expire", "5184000")
        return cbParamJson.toString()
    }

    /**
     * Each upload gets its own callback bound to its logBean, so results report the matching
     * ossPutItem and zip.
     */
    private fun createUploadCallback(logBean: LogBean): OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        return object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onFailure(
                request: PutObjectRequest?,
                clientExcepion: ClientException?,
                serviceException: ServiceException?
            ) {
                // Client exceptions (local, such as network) and service exceptions (returned by
                // OSS) are logged separately; either may be null.
                KLog.e(TAG, "PutObject UploadFailure");
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace()
                    KLog.e(TAG, "clientException $clientExcepion ");
                }
                if (serviceException != null) {
                    // 服务异常
                    KLog.e(TAG, "ErrorCode " + serviceException.errorCode)
                    KLog.e(TAG, "RequestId " + serviceException.requestId)
                    KLog.e(TAG, "HostId " + serviceException.hostId)
                    KLog.e(TAG, "RawMessage " + serviceException.rawMessage)
                }
                ossTask.onUploadFailed(logBean.ossPutItem)
                // 删除ZIP文件
                FileUtils.deleteFileSafety(logBean.localZip)
            }


            /**
             * An SDK success counts as success only if the callback server's reply also passes the
             * checks below.
             */
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                KLog.d(TAG, "PutObject onSuccess callback")
                KLog.d(TAG, "ETag " + result.eTag)
                KLog.d(TAG, "RequestId " + result.requestId)
                val serverCallbackReturnBody = result.serverCallbackReturnBody
                KLog.d(TAG, "Location $serverCallbackReturnBody")
                // With no callback body, the server's reply is missing, so the upload counts as
                // failed.
                if (serverCallbackReturnBody == null){
                    ossTask.onUploadFailed(logBean.ossPutItem)
                }else {
                    try {
                        val responseJson = JSONObject(serverCallbackReturnBody)
                        // A reply without a code field counts as success; only a present non-zero
                        // code fails, e.g. {"code":0} succeeds and {"code":5} fails.
                        if (responseJson.has("code") && responseJson.getInt("code") != 0){
                            ossTask.onUploadFailed(logBean.ossPutItem)
                        }else {
                            ossTask.onUploadSucceeded(
                                ReqOssSuccessReport(mRspOssBean, logBean),
                                logBean.ossPutItem
                            )
                        }
                    } catch (e: JSONException) {
                        // An unparsable body, or a code that getInt cannot read as an int, ends up
                        // here as a failure.
                        KLog.e(TAG, "JSONException $e")
                        ossTask.onUploadFailed(logBean.ossPutItem)
                    }finally {
                        // Runs after every parse outcome; the deleteFileSafety call below runs on
                        // the null-body branch as well.
                        logBean.deleteZip()
                    }
                }
                // 删除ZIP文件
                FileUtils.deleteFileSafety(logBean.localZip)
            }
        }
    }

    /**
     * The object key is path followed by fileName, e.g. path "logs/" and file "a.zip" give
     * "logs/a.zip"; params must be non-null.
     */
    fun upload(logBean: LogBean) {
        val paramBean = mRspOssBean.params
        val putObjectRq = PutObjectRequest(
            paramBean!!.bucket_name,
            mRspOssBean.path + logBean.fileName,
            logBean.localZip
        )
        // The anonymous HashMap subclass fills the OSS callback parameters in its initializer;
        // values may be null.
        putObjectRq.setCallbackParam(object : HashMap<String, String?>() {
            init {
                put("callbackUrl", paramBean.callback_url)
                put("callbackHost", paramBean.callback_host)
                put("callbackBody", paramBean.callback_body)
                put("callbackBodyType", paramBean.callback_body_type)
                put("callbackVar", buildCallbackJson(paramBean, logBean))
            }
        })
        putObjectRq.setProgressCallback { request, currentSize, totalSize ->
            logProgress(
                request,
                currentSize,
                totalSize
            )
        }
        // Returns at once; the result arrives later through the callback built for this logBean.
        ossClient.asyncPutObject(putObjectRq, createUploadCallback(logBean))
    }

    private fun logProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
        KLog.d(TAG, "PutObject currentSize: $currentSize totalSize: $totalSize")
    }

    companion object {
        private val TAG = OssPutTaskImpl::class.java.simpleName
    }
}
