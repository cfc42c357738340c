/*
 * Covers going pro and interstitial ads: the remove-ads menu starting a purchase, a billing
 * callback switching the whole UI to pro, and when an interstitial comes before a download or
 * before leaving the detail screen. A purchase is injected by calling the activity's billing
 * listener with a hand-built Purchase. Ad timing is steered through the LAST_SHOW_FULL__SCREEN_ADS
 * timestamp. A download is confirmed by the success label and by the .bin file in the face folder.
 */
package com.welvorix.amazfitwatchface

import android.os.Looper
import android.view.View
import android.widget.Button
import app.watchface.core.utils.InterstitialAdManager
import app.watchface.core.utils.InterstitialLoadCallback
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.LoadAdError
import com.welvorix.amazfitwatchface.ui.home.HomeFragment
import com.welvorix.gtswatchface.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import util.prefs.PrefHelper

@RunWith(RobolectricTestRunner::class)
class ProAndAdsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = CatalogServer.start()
    }

    /**
     * Time of the last full-screen ad, or 0 if none was ever recorded.
     */
    private fun lastAdShown() = PrefHelper.prefs().sharedPreferences.getLong("LAST_SHOW_FULL__SCREEN_ADS", 0L)

    private fun faceFile() = File(faceFolder(), "11a401b6f49d34cc6d5990eb2b6838dd.bin")

    @Test
    fun removeAdsStartsThePurchaseWhichEndsUnpaidHere() {
        val activity = startApp()
        activity.select(R.id.remove_ads)
        // After the click only the analytics event appears; pro stays off and the menu keeps its
        // free title and coin icon.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("go_pro_by_menu") })
        assertFalse(PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED"))
        assertEquals(activity.getString(R.string.title_remove_ads), activity.menuItem(R.id.remove_ads).title)
        assertEquals(R.drawable.ic_coin, drawableId(activity.menuItem(R.id.remove_ads).icon))
    }

    @Test
    fun aPurchaseTurnsProOnEverywhere() {
        val activity = startApp()
        // Stamping a download now puts the free user in the lockout, so the detail screen starts
        // with the alert and banner that pro has to clear.
        PrefHelper.prefs().sharedPreferences.edit().putLong("FREE_USER_LAST_DOWNLOAD_TIME_IN_MILLI", System.currentTimeMillis()).commit()
        val detail = activity.openFace("Pulse Runner")
        assertEquals(View.VISIBLE, detail.view(R.id.flBannerContainer).visibility)
        val purchase = Purchase("""{"productId":"pro_version","purchaseState":0,"purchaseToken":"token","acknowledged":false}""", "signature")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The purchase is delivered through the listener the way Play Billing would deliver it;
        // the detail screen already open has to update without being reopened.
        activity.billingHelper.onPurchasesUpdated(ok, mutableListOf(purchase))
        idle()
        assertTrue(PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED"))
        assertEquals(activity.getString(R.string.pro_version), activity.menuItem(R.id.remove_ads).title)
        assertEquals(R.drawable.ic_diamond, drawableId(activity.menuItem(R.id.remove_ads).icon))
        // Pro hides the free-user alert and the banner, and restores the plain download label on
        // the open screen.
        assertEquals(View.GONE, detail.view(R.id.tv_free_user_alert).visibility)
        assertEquals(View.GONE, detail.view(R.id.flBannerContainer).visibility)
        assertEquals(detail.getString(R.string.download), detail.text(R.id.btn_download))
        detail.view(R.id.btn_download).performClick()
        waitFor("the download") { detail.text(R.id.btn_download) == detail.getString(R.string.download_succeed) }

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        val list = activity.faceList()
        list.names()
        // The pro tag on the third row, the premium face, is hidden for a pro user.
        assertEquals(View.GONE, list.getChildAt(2).findViewById<View>(R.id.iv_pro_tag).visibility)
    }

    @Test
    fun aReadyInterstitialShowsBeforeTheDownloadAndBeforeLeaving() {
        val activity = startApp()
        activity.openFace("Classic Hands")
        // Opening the detail screen leaves an interstitial loaded and ready.
        assertTrue(InterstitialAdManager.instance!!.isAdReady())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Leaving the screen showed the ad, recording a non-zero timestamp, and the list screen
        // comes back afterwards.
        assertTrue(lastAdShown() > 0)
        assertTrue(activity.screen() is HomeFragment)

        // Moving the stamp back two minutes makes another ad due for the download.
        PrefHelper.prefs().sharedPreferences.edit().putLong("LAST_SHOW_FULL__SCREEN_ADS", lastAdShown() - 120_000).commit()
        val detail = activity.openFace("Classic Hands")
        assertTrue(InterstitialAdManager.instance!!.isAdReady())
        val shown = lastAdShown()
        detail.view(R.id.btn_download).performClick()
        idle()
        // With an ad ready, the download waits behind a countdown on the button and writes nothing
        // yet.
        assertTrue(detail.text(R.id.btn_download).startsWith("Download starts after an ad in"))
        assertFalse(faceFile().exists())
        // Advancing the main looper's clock by three seconds runs out the countdown, shows the ad
        // and then starts the download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(lastAdShown() > shown)
        waitFor("the download") { detail.text(R.id.btn_download) == detail.getString(R.string.download_succeed) }
        assertTrue(faceFile().exists())
    }

    @Test
    fun withNoAdReadyOrAsProTheDownloadStartsAtOnce() {
        var activity = startApp()
        var detail = activity.openFace("Classic Hands")
        // Feeding a no-fill failure to the manager's load callback leaves no ad ready, so the
        // click below starts the download at once.
        InterstitialLoadCallback(InterstitialAdManager.instance!!).onAdFailedToLoad(LoadAdError(3, "No fill"))
        assertFalse(InterstitialAdManager.instance!!.isAdReady())
        detail.view(R.id.btn_download).performClick()
        waitFor("the download") { detail.text(R.id.btn_download) == detail.getString(R.string.download_succeed) }

        PrefHelper.putBoolean("PRO_VERSION_IS_ACTIVATED", true)
        PrefHelper.remove("LAST_SHOW_FULL__SCREEN_ADS")
        // Clearing the singleton means the new launch starts without the earlier manager and its
        // loaded ad.
        InterstitialAdManager.instance = null
        activity = launch().get()
        waitFor("the faces") { activity.faceList().adapter!!.itemCount > 0 }
        detail = activity.openFace("Lunar Dial")
        assertEquals(View.GONE, detail.view(R.id.flBannerContainer).visibility)
        // As a pro user, either no manager exists or its ad is not ready.
        assertFalse(InterstitialAdManager.instance?.isAdReady() == true)
        // The file from the first download is deleted so that its reappearance proves the new
        // download.
        faceFile().delete()
        (detail.view(R.id.btn_download) as Button).performClick()
        // Lunar Dial has two files, so the version chooser opens and the first file is picked.
        val chooser = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(chooser).clickOnItem(0)
        waitFor("the download") { faceFile().exists() && detail.text(R.id.btn_download) == detail.getString(R.string.download_succeed) }
    }
}
