// Stand-in for the Google Mobile Ads SDK (banner part), which is not served here: only the members
// that the app calls. The banner is a plain placeholder box; no ad network is contacted.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, if (width >= 728) 90 else 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

/** A placeholder banner of the requested size with the word "Ad". */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var adSize: AdSize? = null
        private set

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        // Without a set size this falls back to 320 by 50, and onAdLoaded is always posted. The
        // real SDK needs the size and unit id set before loading and can report load failures.
        val size = adSize ?: AdSize(320, 50)
        removeAllViews()
        addView(TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            setBackgroundColor(Color.LTGRAY)
        }, LayoutParams(LayoutParams.MATCH_PARENT, (size.height * resources.displayMetrics.density).toInt()))
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun resume() {}
    fun pause() {}
    fun destroy() {
        removeAllViews()
    }
}
