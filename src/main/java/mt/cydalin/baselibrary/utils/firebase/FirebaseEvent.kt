/*
 * Event name constants for purchases, subscriptions, trials and clicks, used as the name argument
 * of FirebaseAnalyticsUtil. Each string value is identical to its constant's name.
 */
package mt.cydalin.baselibrary.utils.firebase

object FirebaseEvent {
    const val Life_time_purchase_success = "Life_time_purchase_success"
    const val Yearly_subscribe_success = "Yearly_subscribe_success"
    const val Monthly_subscribe_success = "Monthly_subscribe_success"
    const val Weekly_subscribe_success = "Weekly_subscribe_success"
    const val Start_trial_success = "Start_trial_success"
    const val In_app_purchase_success = "In_app_purchase_success"
    const val click_purchase = "click_purchase"
}
