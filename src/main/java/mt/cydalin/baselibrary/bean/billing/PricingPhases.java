package mt.cydalin.baselibrary.bean.billing;

import androidx.annotation.NonNull;

/**
 * One price of a product, parsed by SkuDetailBean from the product JSON: the one-time offer
 * ("oneTimePurchaseOfferDetails") or one entry of an offer's "pricingPhases" list.
 */
public class PricingPhases {

  /**
   * Price as shown to the user, e.g. "$4.99".
   */
  private String formattedPrice;

  /**
   * Price in micro units: 4990000 is 4.99.
   */
  private long priceAmountMicros;

  /**
   * ISO 4217 code of the price, e.g. "USD".
   */
  private String priceCurrencyCode;

  /**
   * How many billing periods this phase lasts; 0 for a phase that repeats without end (and for a
   * one-time offer, which has no such field).
   */
  private int billingCycleCount;

  public String getFormattedPrice() {
    return formattedPrice;
  }

  public void setFormattedPrice(String formattedPrice) {
    this.formattedPrice = formattedPrice;
  }

  public long getPriceAmountMicros() {
    return priceAmountMicros;
  }

  public void setPriceAmountMicros(long priceAmountMicros) {
    this.priceAmountMicros = priceAmountMicros;
  }

  public String getPriceCurrencyCode() {
    return priceCurrencyCode;
  }

  public void setPriceCurrencyCode(String priceCurrencyCode) {
    this.priceCurrencyCode = priceCurrencyCode;
  }

  public int getBillingCycleCount() {
    return billingCycleCount;
  }

  public void setBillingCycleCount(int billingCycleCount) {
    this.billingCycleCount = billingCycleCount;
  }

  @Override
  @NonNull
  public String toString() {
    return "{" +
            "\"formattedPrice\":\"" + formattedPrice + '\"' +
            ",\"priceAmountMicros\":" + priceAmountMicros +
            ",\"priceCurrencyCode\":\"" + priceCurrencyCode + '\"' +
            ",\"billingCycleCount\":" + billingCycleCount +
            '}';
  }
}
