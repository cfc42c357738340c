/*
 * Tests startup: the storage-permission and folder-tree prompts on a first launch, a quiet later
 * launch, the rating and donation prompts tied to launch counts, and filter state cleared when the
 * activity is destroyed. Permission answers go straight to onRequestPermissionsResult, after
 * checking the request the activity made, and folder picks arrive through receiveResult. The
 * launch count lives in RATING_COUNT, which tests set before launching to land on a prompt.
 */
package com.welvorix.amazfitwatchface

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.DocumentsContract
import android.view.View
import com.welvorix.amazfitwatchface.ui.MainActivity
import com.welvorix.gtswatchface.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import util.prefs.PrefHelper

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = CatalogServer.start()
        val STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun click(dialog: Dialog, id: Int) {
        dialog.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Checks that the pending request is code 100 for read and write storage, then answers both
     * permissions with the same result.
     */
    private fun MainActivity.answer(result: Int) {
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertArrayEquals(STORAGE, request.requestedPermissions)
        onRequestPermissionsResult(100, STORAGE, intArrayOf(result, result))
        idle()
    }

    @Test
    fun firstLaunchAsksForStorageThenForTheTree() {
        registerStorage()
        var activity = launch().get()
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_ok)
        activity.answer(PackageManager.PERMISSION_DENIED)
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_ok)
        activity.answer(PackageManager.PERMISSION_DENIED)
        // After two denials a final dialog appears, and its exit button finishes the activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_cancel_exit)
        assertTrue(activity.isFinishing)

        activity = launch().get()
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_ok)
        // The shadow's permissions are granted too, so the app's own later permission checks pass
        // and not just the callback.
        shadowOf(context()).grantPermissions(*STORAGE)
        activity.answer(PackageManager.PERMISSION_GRANTED)
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_ok)
        var picker = shadowOf(activity).nextStartedActivityForResult
        // A Download tree is refused: storageTreeUri stays TREE_URI, no grant is persisted and the
        // folder dialog comes back.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(STORAGE_AUTHORITY, "primary:Download")))
        assertEquals(TREE_URI, activity.storageTreeUri)
        assertTrue(context().contentResolver.persistedUriPermissions.isEmpty())
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_ok)
        picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The second picker opens at the primary Android folder.
        assertEquals(DocumentsContract.buildDocumentUri(STORAGE_AUTHORITY, "primary:Android"), picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(TREE_URI))
        assertEquals(TREE_URI, activity.storageTreeUri)
        val grant = context().contentResolver.persistedUriPermissions.single()
        // Only the right tree gets a persisted read-and-write grant.
        assertTrue(grant.uri == TREE_URI && grant.isReadPermission && grant.isWritePermission)

        noAdsForAWhile()
        waitFor("the faces") { activity.faceList().adapter!!.itemCount > 0 }
        val detail = activity.openFace("Classic Hands")
        detail.view(R.id.btn_download).performClick()
        waitFor("the download") { detail.text(R.id.btn_download) == detail.getString(R.string.download_succeed) }
        assertTrue(File(faceFolder(), "11a401b6f49d34cc6d5990eb2b6838dd.bin").exists())
    }

    @Test
    fun aLaterLaunchAsksNothingAndCountsTheLaunch() {
        startApp()
        // A later launch shows no dialog of any kind, and the launch count reaches 2.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(2, PrefHelper.getInt("RATING_COUNT"))
    }

    @Test
    fun ratingAndDonationPromptsComeAtTheirCounts() {
        // Set so that this launch lands on the rating prompt, whose OK button opens the app's
        // store page.
        PrefHelper.putInt("RATING_COUNT", 9)
        var activity = startApp()
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_ok)
        assertEquals("https://play.google.com/store/apps/details?id=com.welvorix.gtswatchface", shadowOf(activity).nextStartedActivity.dataString)

        // At 24 the launch lands on the donation dialog instead.
        PrefHelper.putInt("RATING_COUNT", 24)
        activity = launch().get()
        val donation = ShadowDialog.getLatestDialog()
        click(donation, R.id.btn_coffee)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://www.paypal.com/donate/"))
        // Don't-ask stores DONT_ASK_DONATION_AGAIN and closes the dialog.
        click(donation, R.id.btn_dont_ask)
        assertTrue(PrefHelper.getBoolean("DONT_ASK_DONATION_AGAIN"))
        assertFalse(donation.isShowing)

        PrefHelper.putInt("RATING_COUNT", 48)
        launch()
        // With that flag set, the launch at 48 opens no new dialog: the latest one is still the
        // old donation dialog.
        assertTrue(ShadowDialog.getLatestDialog() === donation)
    }

    @Test
    fun closingTheActivityClearsTheFilter() {
        val controller = launch()
        listOf("FILTER_DIGITAL", "FILTER_CALORIES", "IS_ENABLE_SEARCH_MOD").forEach { PrefHelper.putBoolean(it, true) }
        PrefHelper.putString("FILTER_SEARCH_VALUE", "neon")
        PrefHelper.putString("LIST_FILTER_COMPATIBLE", "GTS")
        PrefHelper.putInt("SELECTED_LANGUAGE", 2)
        // Destroying the activity removes the compatibility, language, search-text and search-mode
        // keys, and leaves the category toggles absent or false.
        controller.pause().stop().destroy()
        listOf("LIST_FILTER_COMPATIBLE", "SELECTED_LANGUAGE", "FILTER_SEARCH_VALUE", "IS_ENABLE_SEARCH_MOD").forEach { assertFalse(it, PrefHelper.contains(it)) }
        assertFalse(PrefHelper.getBoolean("FILTER_DIGITAL") || PrefHelper.getBoolean("FILTER_CALORIES"))
    }
}
