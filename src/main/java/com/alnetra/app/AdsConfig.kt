package com.alnetra.app

object AdsConfig {
    // When true, the Google test ad units are served instead of the live ones.
    const val USE_TEST_ADS = false

    private const val TEST_BANNER = "ca-app-pub-3940256099942544/6300978111"
    private const val TEST_REWARDED = "ca-app-pub-3940256099942544/5224354917"
    // Live AdMob ad-unit IDs.
    private const val LIVE_BANNER = "ca-app-pub-0000000000000000/0000000000"
    private const val LIVE_REWARDED = "ca-app-pub-0000000000000000/1111111111"

    /**
     * Read on every access, so changing USE_TEST_ADS switches the banner and rewarded units
     * together.
     */
    val bannerUnitId: String get() = if (USE_TEST_ADS) TEST_BANNER else LIVE_BANNER
    val rewardedUnitId: String get() = if (USE_TEST_ADS) TEST_REWARDED else LIVE_REWARDED
}
