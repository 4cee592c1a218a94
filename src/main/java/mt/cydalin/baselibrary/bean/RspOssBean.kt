/*
 * Holds the OSS settings returned by the server, and toString writes path, source and the nested
 * params as JSON.
 */
package mt.cydalin.baselibrary.bean

/**
 * describe：后台返回的oss 配置文件
 */
class RspOssBean {
    //日志的远程路径
    var path: String? = null
    var source: Int = 0
    var params: RspOssParamBean? = null

    /**
     * A null path is written as a bare null.
     */
    private val pathOrNull: String?
        get() = if (path == null) null else "\"$path\""

    override fun toString(): String {
        return "{\"path\":" + pathOrNull +
                ",\"source\":" + source +
                ",\"params\":" + params +
                "}"
    }
}
