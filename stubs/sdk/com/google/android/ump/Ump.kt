// Stand-in for Google's User Messaging Platform, which is not served here: only the members that
// the app calls. Consent is never required, so ads may always be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

object ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

class ConsentInformation internal constructor() {
    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    /**
     * Success is reported synchronously on the caller's thread, whereas the real UMP fetches
     * consent status over the network and calls back later.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) = onSuccess.onConsentInfoUpdateSuccess()

    fun canRequestAds(): Boolean = true
}

object UserMessagingPlatform {
    private val info = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = info

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
}
