package mt.cydalin.baselibrary.bean

/**
 * describe： 游客登陆请求的bean
 */

class VisitorRequestBean @JvmOverloads constructor(visit_id: String ="") {

    //游客登陆的id
    var visit_id = ""
    //平台id
    val visit_platform_id = 73

    /**
     *
     * @param visit_id  游客登陆的id
     */
    init {
        // With @JvmOverloads, Java callers may omit visit_id, leaving it empty.
        this.visit_id=visit_id
    }


}
