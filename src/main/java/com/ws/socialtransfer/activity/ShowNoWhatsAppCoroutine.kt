/*
 * Suspend wrapper that calls the activity's static showNoWhatsApp with the stored activity.
 */
package com.ws.socialtransfer.activity

internal class ShowNoWhatsAppCoroutine(private val activity: Crypt15GuideActivity) {
    suspend operator fun invoke() {
        Crypt15GuideActivity.showNoWhatsApp(activity)
    }
}
