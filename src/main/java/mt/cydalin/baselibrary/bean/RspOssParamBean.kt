/*
 * Holds OSS bucket, credential, callback and region settings from the server as strings;
 * bucketEndpointOnHttps derives an https endpoint, and toString writes all fields as one JSON
 * object.
 */
package mt.cydalin.baselibrary.bean

class RspOssParamBean {
    //日志oss配置
    var bucket_name: String? = null
    var bucket_endpoint: String? = null
    var access_key_id: String? = null
    var access_key_secret: String? = null
    var security_token: String? = null
    var expire_time: String? = null
    var callback_url: String? = null
    var callback_host: String? = null
    var callback_body: String? = null
    var callback_body_type: String? = null
    var data_center_id: String? = null
    var region: String? = null


    /**
     * 获取https方式的bucket_endpoint，为空时返回空字符串。
     */
    val bucketEndpointOnHttps: String
        get() = if (bucket_endpoint.isNullOrEmpty()) "" else bucket_endpoint!!.replace("http://", "https://")

    /**
     * Every field is wrapped in quotes, so a null field is written as the quoted text null, not a
     * JSON null; RspOssBean.toString embeds this output under params.
     */
    override fun toString(): String {
        return "{" +
                "\"bucket_name\":\"" + bucket_name + "\"" +
                ",\"bucket_endpoint\":\"" + bucket_endpoint + "\"" +
                ",\"access_key_id\":\"" + access_key_id + "\"" +
                ",\"access_key_secret\":\"" + access_key_secret + "\"" +
                ",\"security_token\":\"" + security_token + "\"" +
                ",\"expire_time\":\"" + expire_time + "\"" +
                ",\"callback_url\":\"" + callback_url + "\"" +
                ",\"callback_host\":\"" + callback_host + "\"" +
                ",\"callback_body\":\"" + callback_body + "\"" +
                ",\"callback_body_type\":\"" + callback_body_type + "\"" +
                ",\"data_center_id\":\"" + data_center_id + "\"" +
                ",\"region\":\"" + region + "\"" +
                "}"
    }
}
