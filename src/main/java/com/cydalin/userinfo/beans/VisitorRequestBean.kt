/*
 * Request body for createVisitor. The constructor argument fills visit_id.
 */
package com.cydalin.userinfo.beans

class VisitorRequestBean(visit_id: String = "") {
    var visit_id = ""
    /**
     * Fixed for every instance; no constructor parameter sets it.
     */
    val visit_platform_id = 73

    init {
        this.visit_id = visit_id
    }
}
