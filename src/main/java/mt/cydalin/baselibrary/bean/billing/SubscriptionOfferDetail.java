package mt.cydalin.baselibrary.bean.billing;

import java.util.List;

/**
 * One offer entry of a subscription product. SkuDetailBean treats an entry with an empty offerId
 * as the base plan itself.
 */
public class SubscriptionOfferDetail {

  /**
   * Base plan of subscription offer.
   */
  private String basePlanId;
  /**
   * Id for determining which plans on a subscription product they want to sell.
   */
  private String offerId;

  /**
   * SkuDetailBean's token lookups return this value for the matched entry.
   */
  private String offerIdToken;

  /**
   * Logging information for publishers.
   */
  private List<String> offerTags;

  /**
   * A list of pricing phases for a subscription.
   */
  private List<PricingPhases> pricingPhases;

  public String getBasePlanId() {
    return basePlanId;
  }

  public String getOfferId() {
    return offerId;
  }

  public String getOfferIdToken() {
    return offerIdToken;
  }

  public List<String> getOfferTags() {
    return offerTags;
  }

  public List<PricingPhases> getPricingPhases() {
    return pricingPhases;
  }

  public void setBasePlanId(String basePlanId) {
    this.basePlanId = basePlanId;
  }

  public void setOfferId(String offerId) {
    this.offerId = offerId;
  }

  public void setOfferIdToken(String offerIdToken) {
    this.offerIdToken = offerIdToken;
  }

  public void setOfferTags(List<String> offerTags) {
    this.offerTags = offerTags;
  }

  /**
   * SkuDetailBean iterates this list without a null check once an entry matches, so keep it
   * non-null.
   */
  public void setPricingPhases(List<PricingPhases> pricingPhases) {
    this.pricingPhases = pricingPhases;
  }
}
