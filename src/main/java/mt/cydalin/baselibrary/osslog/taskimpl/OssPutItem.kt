package mt.cydalin.baselibrary.osslog.taskimpl

/**
 * What one log upload is about; info.remark goes out as the success report's "remark".
 */
class OssPutItem(var info: Info? = null) {

    class Info(var remark: String? = null) {
        override fun toString(): String = "{\"remark\":\"$remark\"}"
    }

    override fun toString(): String = "{\"info\":$info}"
}
