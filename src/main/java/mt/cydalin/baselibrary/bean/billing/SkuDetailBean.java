/*
 * Holds one store product's details, parsed from text that embeds the product JSON, and chooses
 * the price phase or offer token for a purchase. In the price and token lookups a non-null
 * one-time offer wins. Otherwise subscription offers are matched either by base plan id, where
 * only entries with an empty offer id count, or by offer id. Price and token lookups that find no
 * match fall back to the last subscription offer through getSkuPrice or getSkuToken.
 */
package mt.cydalin.baselibrary.bean.billing;

import android.text.TextUtils;

import java.util.List;

import mt.cydalin.baselibrary.utils.JSONUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * description:商品详情bean
 */
public class SkuDetailBean {
  private String description;
  private List<String> localizedIn;
  private String name;
  private PricingPhases oneTimePurchaseOfferDetails;
  private String productId;
  private String skuDetailsToken;
  private List<SubscriptionOfferDetail> subscriptionOfferDetails;
  private String title;
  private String type;

  /**
   * Returns null when either key is missing, the cut-out text is empty, or slicing or parsing
   * throws, since every exception is caught and printed.
   */
  public static SkuDetailBean jsonToSkuDetail(String str) {
    SkuDetailBean bean = null;
    try {
      if (!TextUtils.isEmpty(str) && str.contains("jsonString") && str.contains("parsedJson")) {
        // The start skips the ten letters of the key plus the two characters after it, and the end
        // drops the three characters before parsedJson. For example, jsonString='{"a":1}',
        // parsedJson=... yields {"a":1}.
        int indexJson = str.indexOf("jsonString") + 12;
        int endIndex = str.indexOf("parsedJson") - 3;
        String json = str.substring(indexJson, endIndex);
        KLog.d("json::" + json);
        if (!TextUtils.isEmpty(json)) {
          bean = JSONUtils.parseObject(json, SkuDetailBean.class);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bean;
  }

  /***
   * find sku price by planId
   */
  public PricingPhases findSkuByPlanIdPrice(String basePlanId) {

    // One-time purchases
    if (oneTimePurchaseOfferDetails != null) {
      return oneTimePurchaseOfferDetails;
    }

    // subscribe
    if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
      for (SubscriptionOfferDetail detail : subscriptionOfferDetails) {
        // Only the base plan entry counts here: its plan id must equal the argument and its offer
        // id must be empty. An empty argument matches nothing and ends at the fallback.
        if (TextUtils.isEmpty(detail.getBasePlanId())
                || TextUtils.isEmpty(basePlanId)
                || !detail.getBasePlanId().equals(basePlanId)) {
          continue;
        }

        if (!TextUtils.isEmpty(detail.getOfferId())) {
          continue;
        }

        // Returns the first phase of the first matching entry; an entry with no phases lets the
        // search move on to later entries.
        for (PricingPhases phases : detail.getPricingPhases()) {
          return phases;
        }
      }
    }

    return getSkuPrice();
  }

  /***
   * find sku token by planId
   */
  public String findSkuByPlanIdToken(String basePlanId) {

    if (oneTimePurchaseOfferDetails != null) {
      return "";
    }

    // subscribe
    if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
      for (SubscriptionOfferDetail detail : subscriptionOfferDetails) {
        if (TextUtils.isEmpty(detail.getBasePlanId())
                || TextUtils.isEmpty(basePlanId)
                || !detail.getBasePlanId().equals(basePlanId)) {
          continue;
        }
        if (!TextUtils.isEmpty(detail.getOfferId())) {
          continue;
        }

        // Uses the same base plan match as findSkuByPlanIdPrice, and the first such entry's token
        // is returned even if it is null.
        return detail.getOfferIdToken();
      }
    }

    return getSkuToken();
  }

  /***
   * find sku offerDetail by offerId
   */
  public SubscriptionOfferDetail findSkuOfferDetail(String offerId) {
    // subscribe
    if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
      for (SubscriptionOfferDetail detail : subscriptionOfferDetails) {
        // Finds the first entry whose non-empty offer id equals the argument; the plan id is
        // ignored and one-time details are not consulted.
        if (TextUtils.isEmpty(detail.getOfferId())
                || TextUtils.isEmpty(offerId)
                || !detail.getOfferId().equals(offerId)) {
          continue;
        }
        return detail;
      }
    }

    return null;
  }

  /***
   * find sku offerDetail by planId and offerId
   */
  public SubscriptionOfferDetail findSkuOfferDetailByPlanIdAndOfferId(String planId, String offerId) {

    // planId is dereferenced below, so it must be non-null whenever offer details exist; a null
    // offerId returns null at once.
    if (offerId == null) {
      return null;
    }

    // subscribe
    if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
      for (SubscriptionOfferDetail detail : subscriptionOfferDetails) {
        if (planId.equals(detail.getBasePlanId()) && offerId.equals(detail.getOfferId())) {
          KLog.e(planId + ">>" + offerId + " PricingPhases: " + detail.getPricingPhases().toString());
          return detail;
        }
      }
    }

    return null;
  }

  /***
   * find sku price by offerId
   */
  public PricingPhases findSkuPrice(String offerId) {

    // One-time purchases
    if (oneTimePurchaseOfferDetails != null) {
      return oneTimePurchaseOfferDetails;
    }

    // subscribe
    if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
      for (SubscriptionOfferDetail detail : subscriptionOfferDetails) {
        if (TextUtils.isEmpty(detail.getOfferId())
                || TextUtils.isEmpty(offerId)
                || !detail.getOfferId().equals(offerId)) {
          continue;
        }

        for (PricingPhases phases : detail.getPricingPhases()) {
          // Takes the first phase with a positive billing cycle count, so counts 0 then 3 return
          // the second phase. If no count is positive, the next matching entry is tried, then the
          // fallback.
          if (phases.getBillingCycleCount() > 0) {
            return phases;
          }
        }
      }
    }

    return getSkuPrice();
  }

  /***
   *   获取商品价格信息
   **/
  public PricingPhases getSkuPrice() {

    // One-time purchases
    if (oneTimePurchaseOfferDetails != null) {
      return oneTimePurchaseOfferDetails;
    }

    // subscribe
    if (subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
      return null;
    }

    // last pricing phase of the last offer
    List<PricingPhases> subPrices = subscriptionOfferDetails.get(subscriptionOfferDetails.size() - 1).getPricingPhases();
    // The fallback price is the last phase of the last offer: offers [A, B] where B has phases
    // [p1, p2] give p2. It is null if that offer has no phases.
    if (subPrices != null && subPrices.size() != 0) {
      return subPrices.get(subPrices.size() - 1);
    }

    return null;
  }

  /***
   *   获取商品token
   **/
  public String getSkuToken() {

    // One-time purchases
    if (oneTimePurchaseOfferDetails != null) {
      return "";
    }

    // subscribe
    if (subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
      // No subscription offers gives null, distinct from the empty string returned for one-time
      // products; otherwise the last offer's token is used.
      return null;
    }

    // token of the last offer
    return subscriptionOfferDetails.get(subscriptionOfferDetails.size() - 1).getOfferIdToken();
  }

  /***
   * 当前商品是否有提供两种或两种以上的订阅价格
   */
  public boolean hasSubscriptionOffer() {

    if (oneTimePurchaseOfferDetails != null) {
      return false;
    }

    if (subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
      return false;
    }

    // True only for a subscription product with two or more offer entries; a base plan plus one
    // offer already counts as two.
    return subscriptionOfferDetails.size() > 1;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getLocalizedIn() {
    return localizedIn;
  }

  public String getName() {
    return name;
  }

  public PricingPhases getOneTimePurchaseOfferDetails() {
    return oneTimePurchaseOfferDetails;
  }

  public String getProductId() {
    return productId;
  }

  public String getSkuDetailsToken() {
    return skuDetailsToken;
  }

  public List<SubscriptionOfferDetail> getSubscriptionOfferDetails() {
    return subscriptionOfferDetails;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setLocalizedIn(List<String> localizedIn) {
    this.localizedIn = localizedIn;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Setting a non-null value makes the price and token lookups treat the product as a one-time
   * purchase and ignore subscription offers.
   */
  public void setOneTimePurchaseOfferDetails(PricingPhases oneTimePurchaseOfferDetails) {
    this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public void setSkuDetailsToken(String skuDetailsToken) {
    this.skuDetailsToken = skuDetailsToken;
  }

  public void setSubscriptionOfferDetails(List<SubscriptionOfferDetail> subscriptionOfferDetails) {
    this.subscriptionOfferDetails = subscriptionOfferDetails;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setType(String type) {
    this.type = type;
  }
}
