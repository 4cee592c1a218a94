/*
 * Response holder whose code and message can arrive under either field pair, with rspData kept as
 * a raw string.
 */
package mt.cydalin.baselibrary.bean

/**
 * describe： response bean的顶层数据，rspData是最终的字符串。
 */
class BaseStrResp {

    var code: String? = null
    var msg: String? = null

    var rspCod: String? = null
    var rspMsg: String? = null
    var rspData: String? = null

    /**
     * A null rspCod falls back to code.
     */
    val resCode: String? get() = rspCod ?: code
    val resMsg: String? get() = rspMsg ?: msg

    override fun toString(): String {
        return "BaseStrResp(code=$code, msg=$msg, rspCod=$rspCod, rspMsg=$rspMsg,  rspData=$rspData)"
    }


}
