/*
 * Keeps interstitials away from pro users and holds at most one loaded ad. The load callback fills
 * InterstitialAdManager.interstitialAd, and showAd takes the ad out before showing it, so each
 * loaded ad shows at most once and the next show needs a new load. The show time goes into the
 * shared settings, the same key a test helper writes.
 */
package app.watchface.core.utils

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import util.prefs.PrefHelper

/**
 * Reads the pro flag on every call, so ads stop as soon as it is saved as true; an unset flag
 * means ads are on.
 */
object AdConfig {
    /** Ads are for free users only. */
    fun isAdEnabled(): Boolean = !PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED", false)
}

/**
 * Holds the one loaded interstitial. Showing it stores the time of the show and drops the ad.
 */
class InterstitialAdManager {
    var interstitialAd: InterstitialAd? = null
    var analytics: FirebaseAnalytics? = null

    interface AdClosedListener {
        fun onAdClosed()
    }

    fun isAdReady(): Boolean = interstitialAd != null

    /** [listener] hears when the ad closes or fails to show, or at once when none is ready. */
    fun showAd(activity: Activity, listener: AdClosedListener) {
        // With no loaded ad the listener is told at once, so callers go on the same way in both
        // cases.
        val ad = interstitialAd ?: return listener.onAdClosed()
        // Cleared before the show, so a second call during the show finds no ad.
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = listener.onAdClosed()
            override fun onAdFailedToShowFullScreenContent(adError: AdError) = listener.onAdClosed()
        }
        // Written through the raw SharedPreferences, since PrefHelper has no setter for longs.
        PrefHelper.prefs().sharedPreferences.edit()
            .putLong("LAST_SHOW_FULL__SCREEN_ADS", System.currentTimeMillis()).apply()
        analytics?.logEvent("show_interstitial_ad", null)
        ad.show(activity)
    }

    companion object {
        /**
         * A shared slot for one manager; it starts as null.
         */
        var instance: InterstitialAdManager? = null
    }
}

/** Keeps a loaded ad in [manager]; a failed load leaves none. */
class InterstitialLoadCallback(private val manager: InterstitialAdManager) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        manager.interstitialAd = interstitialAd
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        manager.interstitialAd = null
    }
}
