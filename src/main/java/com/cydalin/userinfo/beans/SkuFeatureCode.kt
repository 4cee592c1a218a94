/*
 * One entry of SkuItemBean.feature_code_list: a feature code string plus two integers.
 */
package com.cydalin.userinfo.beans

class SkuFeatureCode {
    var feature_code = ""
    var sale_unit_value = 0
    var is_modify = 0
}
