// Stand-in for the Google Mobile Ads SDK (rewarded part), which is not served here: an ad that
// loads at once and, shown, grants its reward and is dismissed. No ad network is contacted.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class RewardItem(val amount: Int, val type: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // Nothing is shown here: reward and dismissal are posted at once, whereas a real rewarded
        // ad plays full screen and can be closed without a reward.
        main.post {
            listener.onUserEarnedReward(RewardItem(1, "reward"))
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            main.post { callback.onAdLoaded(RewardedAd(adUnitId)) }
        }
    }
}
