/*
 * Exercises the watch-face detail screen under Robolectric against the stub catalog server:
 * rendering, favouriting, downloading into the face folder, choosing a version, free-user limits,
 * failures and navigation. Each test starts the app and opens a face by its name from the home
 * list. It then drives views by id and checks preferences, the files in faceFolder(), toasts and
 * dialogs. The server is started once for the whole class, so any test that stops or pauses it
 * restarts or resumes it in a finally block, and later tests still find it running.
 */
package com.welvorix.amazfitwatchface

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import com.nex3z.flowlayout.FlowLayout
import com.welvorix.amazfitwatchface.ui.home.HomeFragment
import com.android.externalstorage.ExternalStorageProvider
import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment
import com.welvorix.gtswatchface.R
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import util.prefs.PrefHelper

@RunWith(RobolectricTestRunner::class)
class FaceDetailTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = CatalogServer.start()
    }

    @Before fun freeUserWithoutAds() { noAdsForAWhile() }

    /**
     * Clicks download and drains the main looper once, so that a dialog or toast the click posts
     * (the version chooser, a save error) is there for the next assertion; it does not wait for
     * the transfer.
     */
    private fun FaceDetailFragment.download() {
        (view(R.id.btn_download) as Button).performClick()
        idle()
    }

    /**
     * The button's label is used as the completion signal; waitFor polls until it reads the
     * success string.
     */
    private fun FaceDetailFragment.waitForDownload() =
        waitFor("the download") { text(R.id.btn_download) == getString(R.string.download_succeed) }

    /** Runs the main looper a task at a time through a download, noting the progress shown. */
    private fun FaceDetailFragment.progressSeen(): Set<String> {
        val seen = mutableSetOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        // 15-second deadline, so the assert below fails with a message instead of looping forever
        // if the label never changes.
        val end = System.currentTimeMillis() + 15_000
        while (text(R.id.btn_download) != getString(R.string.download_succeed)) {
            assertTrue("the download timed out", System.currentTimeMillis() < end)
            // An idle looper means the transfer is still running off the main thread, so sleep
            // briefly instead of spinning; otherwise run exactly one task so each posted progress
            // update can be sampled before the next one replaces it.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // The percentage is recorded only while the progress bar is visible, so leftover text
            // in a hidden bar is never counted.
            if (view(R.id.rlProgressBar).visibility == View.VISIBLE) seen += text(R.id.tvPercentCount)
        }
        return seen
    }

    /**
     * Reads the same URL the app used directly from the stub server, giving the expected bytes to
     * compare with what the app wrote.
     */
    private fun serverBytes(url: String) = URL(url).readBytes()

    @Test
    fun showsTheFace() {
        val activity = startApp()
        val detail = activity.openFace("Neon Digits")
        assertEquals("Neon Digits", activity.title)
        val chips = detail.view(R.id.flow_layout) as FlowLayout
        assertEquals(listOf("digital", "date", "steps", "neon", "glow"), (0 until chips.childCount).map { (chips.getChildAt(it) as android.widget.TextView).text.toString() })
        assertEquals(View.VISIBLE, detail.view(R.id.tv_updated_time).visibility)
        // Only the month and the 01:00 AM time are fixed; the day and the year may vary.
        assertTrue(detail.text(R.id.tv_updated_time).matches(Regex("Updated 01/\\d\\d/\\d{4} 01:00 AM")))
        assertEquals(R.drawable.ic_favorites_normal, drawableId((detail.view(R.id.ivFavorite) as android.widget.ImageView).drawable))
        // A fresh free user sees three downloads left, the value that FREE_USER_DOWNLOAD_COUNTDOWN
        // is reset to in the limit test.
        assertEquals(detail.getString(R.string.download_times_left, 3), detail.text(R.id.tv_free_user_alert))
    }

    @Test
    fun favouriteButtonAddsAndRemovesTheFace() {
        val detail = startApp().openFace("Classic Hands")
        val button = detail.view(R.id.ivFavorite) as android.widget.ImageView
        button.performClick()
        // Favourites are kept as a string of face ids under FAVORITES_IDS; removing the last one
        // leaves an empty string, not a missing key.
        assertEquals("1002", PrefHelper.getStringVal("FAVORITES_IDS"))
        assertEquals(R.drawable.ic_favorites_selected, drawableId(button.drawable))
        // The background is checked by the resource it was created from, because drawable
        // instances cannot be compared directly.
        assertEquals(R.drawable.bg_favorite_selected, shadowOf(button.background).createdFromResId)
        button.performClick()
        assertEquals("", PrefHelper.getStringVal("FAVORITES_IDS"))
        assertEquals(R.drawable.ic_favorites_normal, drawableId(button.drawable))
        assertEquals(R.drawable.bg_favorite, shadowOf(button.background).createdFromResId)
    }

    @Test
    fun downloadWritesTheFileAndThumbnailThenShowsTheGuide() {
        val activity = startApp()
        var detail = activity.openFace("Neon Digits")
        // Clicked without idling so that progressSeen runs the looper itself and catches each
        // percentage.
        detail.view(R.id.btn_download).performClick()
        assertTrue("100%" in detail.progressSeen())
        val face = FaceDetailFragment.watchFaceOf(detail)
        // The saved file has the same fixed name whichever face is downloaded, so a second
        // download replaces the first.
        assertArrayEquals(serverBytes(face.downloadUrls[0]), File(faceFolder(), "11a401b6f49d34cc6d5990eb2b6838dd.bin").readBytes())
        // The thumbnail may still be pending when the button changes, so it is polled for
        // separately.
        waitFor("the thumbnail") { File(faceFolder(), "11a401b6f49d34cc6d5990eb2b6838dd.png").length() > 0 }
        assertEquals(detail.getString(R.string.download_succeed), ShadowToast.getTextOfLatestToast())
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.isShowing)
        guide.findViewById<View>(R.id.tv_open_youtube).performClick()
        // Tapping the guide's video link must start an activity whose data is exactly that link.
        assertEquals("https://www.youtube.com/watch?v=9TUrDuvM5ZQ", shadowOf(activity).nextStartedActivity.dataString)

        // A stray file planted before the second download shows that downloading clears the
        // folder, leaving only the new .bin and its .png.
        File(faceFolder(), "old.bin").writeText("an earlier face")
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        detail = activity.openFace("Classic Hands")
        detail.download()
        detail.waitForDownload()
        assertEquals(setOf("11a401b6f49d34cc6d5990eb2b6838dd.bin", "11a401b6f49d34cc6d5990eb2b6838dd.png"), faceFolder().list()!!.toSet())
        assertArrayEquals(serverBytes(FaceDetailFragment.watchFaceOf(detail).downloadUrls[0]), File(faceFolder(), "11a401b6f49d34cc6d5990eb2b6838dd.bin").readBytes())
    }

    @Test
    fun aFaceWithTwoVersionsDownloadsThePickedOne() {
        val detail = startApp().openFace("Lunar Dial")
        detail.download()
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        // A face with several files offers a chooser listing their names in server order; picking
        // index 1 must fetch downloadUrls[1].
        assertEquals(listOf("lunar_dial_light.bin", "lunar_dial_dark.bin"), (0..1).map { chooser.listView.adapter.getItem(it) })
        shadowOf(chooser).clickOnItem(1)
        detail.waitForDownload()
        assertArrayEquals(serverBytes(FaceDetailFragment.watchFaceOf(detail).downloadUrls[1]), File(faceFolder(), "11a401b6f49d34cc6d5990eb2b6838dd.bin").readBytes())
    }

    @Test
    fun freeDownloadsRunOutForADayAndPremiumFacesAskToGoPro() {
        val activity = startApp()
        // Leaving one free download means the next download uses up the allowance.
        PrefHelper.putInt("FREE_USER_DOWNLOAD_COUNTDOWN", 1)
        var detail = activity.openFace("Neon Digits")
        detail.download()
        detail.waitForDownload()
        // The exhausting download stamps the time; a stamp within a minute of now shows it was
        // taken at download time.
        val stored = PrefHelper.prefs().sharedPreferences.getLong("FREE_USER_LAST_DOWNLOAD_TIME_IN_MILLI", 0L)
        assertTrue(System.currentTimeMillis() - stored < 60_000)
        // Once the allowance is used up the countdown goes back to 3, while the timestamp starts
        // the lockout.
        assertEquals(3, PrefHelper.getInt("FREE_USER_DOWNLOAD_COUNTDOWN"))

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        detail = activity.openFace("Classic Hands")
        assertTrue(detail.text(R.id.tv_free_user_alert).startsWith("Free download limit reached"))
        assertEquals(detail.getString(R.string.go_pro_to_unlimited), detail.text(R.id.btn_download))
        // During the lockout the download button works as a go-pro button and logs the same
        // analytics event as the menu path.
        detail.view(R.id.btn_download).performClick()
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("go_pro_by_menu") })

        // Moving the stamp back a whole day ends the lockout without waiting; commit writes it
        // synchronously before the screen is reopened.
        PrefHelper.prefs().sharedPreferences.edit().putLong("FREE_USER_LAST_DOWNLOAD_TIME_IN_MILLI", stored - TimeUnit.DAYS.toMillis(1)).commit()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        detail = activity.openFace("Classic Hands")
        assertEquals(detail.getString(R.string.download), detail.text(R.id.btn_download))

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Pulse Runner is the face that carries the pro tag in the home list, so a free user is
        // asked to go pro whatever the countdown says.
        detail = activity.openFace("Pulse Runner")
        assertEquals(detail.getString(R.string.face_for_premium), detail.text(R.id.tv_free_user_alert))
        assertEquals(detail.getString(R.string.go_pro_to_unlimited), detail.text(R.id.btn_download))
    }

    @Test
    fun leavingTheScreenDuringADownloadStillFinishesIt() {
        val activity = startApp()
        val detail = activity.openFace("Classic Hands")
        // The URL is read while the fragment is still attached.
        val url = FaceDetailFragment.watchFaceOf(detail).downloadUrls[0]
        // STOP holds the server so the transfer is still in flight when back is pressed; CONT in
        // finally runs even if a step throws.
        CatalogServer.signal("STOP")
        try {
            detail.download()
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        } finally {
            CatalogServer.signal("CONT")
        }
        // With the screen gone the button can't be watched, so completion is detected by the
        // countdown dropping from its default of 3 to 2.
        waitFor("the download") { PrefHelper.getInt("FREE_USER_DOWNLOAD_COUNTDOWN", 3) == 2 }
        assertArrayEquals(serverBytes(url), File(faceFolder(), "11a401b6f49d34cc6d5990eb2b6838dd.bin").readBytes())
    }

    @Test
    fun aFailedDownloadShowsTheErrorAndTheButtonComesBack() {
        val detail = startApp().openFace("Classic Hands")
        // With the server stopped the request fails; the server is restarted in finally for the
        // rest of the class.
        CatalogServer.stop()
        try {
            detail.download()
            waitFor("the error") { ShadowToast.getTextOfLatestToast() == detail.getString(R.string.download_error_try_again) }
            // After a failure the button comes back and the progress bar is hidden, so the user
            // can retry.
            assertEquals(View.VISIBLE, detail.view(R.id.btn_download).visibility)
            assertEquals(View.GONE, detail.view(R.id.rlProgressBar).visibility)
        } finally {
            CatalogServer.start()
        }
    }

    @Test
    fun withoutTheCompanionAppsFolderNothingIsWritten() {
        val detail = startApp(withCompanionFolder = false).openFace("Classic Hands")
        detail.download()
        assertEquals(detail.getString(R.string.save_file_error), ShadowToast.getTextOfLatestToast())
        // Without the companion folder the app stops at the save error and creates nothing under
        // Android/data in the storage root.
        assertFalse(File(ExternalStorageProvider.root, "Android/data").exists())
    }

    @Test
    fun upArrowAndBackKeyReturnToTheList() {
        val activity = startApp()
        activity.openFace("Classic Hands")
        // The up arrow is simulated as the home menu item selected through the options panel.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
        idle()
        assertTrue(activity.screen() is HomeFragment)
        activity.openFace("Classic Hands")
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.screen() is HomeFragment)
        assertEquals(activity.getString(R.string.app_name), activity.title)
    }
}
