/*
 * Pairs a purchase token with a product id and treats two instances as equal when both values
 * match.
 */
package com.cydalin.userinfo.beans

class PurchaseBean() {
    var purchaseToken: String? = null
    var productId: String? = null

    /**
     * Fills both fields; the no-argument primary constructor leaves them null.
     */
    constructor(purchaseToken: String?, productId: String?) : this() {
        this.purchaseToken = purchaseToken
        this.productId = productId
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other is PurchaseBean) {
            return other.purchaseToken == purchaseToken && other.productId == productId
        }
        return false
    }

    override fun hashCode(): Int {
        // A null field hashes as 0, which keeps this consistent with equals, where two nulls
        // compare equal; for example, both fields null gives 31*0+0 = 0.
        var result = purchaseToken?.hashCode() ?: 0
        result = 31 * result + (productId?.hashCode() ?: 0)
        return result
    }
}
