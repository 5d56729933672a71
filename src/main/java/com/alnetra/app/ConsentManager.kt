/*
 * Refreshes the stored consent information and shows the consent form only when one is required.
 * onReady runs only if canRequestAds then allows ads. When the update fails, the consent already
 * stored decides.
 */
package com.alnetra.app

import android.app.Activity
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/** Gathers ad consent through the User Messaging Platform, then runs onReady once ads may be requested. */
object ConsentManager {

    fun gather(activity: Activity, onReady: () -> Unit) {
        val info = UserMessagingPlatform.getConsentInformation(activity)
        info.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    if (info.canRequestAds()) onReady()
                }
            },
            { if (info.canRequestAds()) onReady() },
        )
    }
}
