/*
 * Gates an action behind rewarded ads from the Google Mobile Ads SDK without ever blocking it.
 * preload keeps at most one loaded ad in ready. request asks in a dialog, and on yes show plays
 * the ads one after another, counting remaining down; each dismissal preloads the next ad.
 * onGranted runs after the last ad's reward, or at once when no ad is ready.
 */
package com.alnetra.app

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The rewarded-ad gate in front of a new address or mailbox. When no ad can be had (consent not
 * given, or none loaded), the action goes ahead: the app must never be left without an address.
 */
object AdGate {

    /**
     * The one ad loaded and not yet shown. show takes it and clears the field, so the same ad is
     * never played twice.
     */
    private var ready: RewardedAd? = null
    /**
     * True while a load is in flight, so repeated preload calls start no second request.
     */
    private var loading = false

    fun preload(activity: Activity) {
        if (ready != null || loading) return
        loading = true
        RewardedAd.load(activity, AdsConfig.rewardedUnitId, AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    loading = false
                    ready = ad
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    loading = false
                }
            })
    }

    /** Asks under [title], shows [count] rewarded ads, and calls [onGranted] once the reward is earned. */
    fun request(activity: Activity, count: Int, title: String, onGranted: () -> Unit) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(R.string.ad_watch)
            .setPositiveButton(R.string.yes) { _, _ -> show(activity, count, onGranted) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun show(activity: Activity, remaining: Int, onGranted: () -> Unit) {
        val ad = ready
        if (ad == null) {
            preload(activity)
            onGranted()
            return
        }
        // Cleared before the ad plays, so the preload on dismissal is free to load a fresh one.
        ready = null
        var earned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                preload(activity)
                // With count 3, the ad shown with remaining 3 leads after its reward to remaining
                // 2, then 1, and only the third dismissal calls onGranted. Dismissing an ad
                // without the reward ends the chain with no call.
                when {
                    !earned -> {}
                    remaining > 1 -> show(activity, remaining - 1, onGranted)
                    else -> onGranted()
                }
            }
        }
        ad.show(activity) { earned = true }
    }
}
