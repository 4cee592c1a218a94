package com.cydalin.wutsapper.billing;

/**
 * The part of a Play purchase's original JSON (Purchase.getOriginalJson()) that the buy screens
 * read back: the purchase token they keep for the coupon bookkeeping.
 */
public class BillInfoBean {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
