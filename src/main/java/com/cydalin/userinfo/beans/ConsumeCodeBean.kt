/*
 * Pairs a feature code string with a pid, defaulting to empty and zero.
 */
package com.cydalin.userinfo.beans

public class ConsumeCodeBean {
    public var feature_code: String=""
        get() = field
        set(value) {
            field = value
        }
    public var pid: Int=0
}
