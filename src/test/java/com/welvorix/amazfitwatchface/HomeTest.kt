/*
 * Tests the home screen's face list against the stub catalog: row contents, pull-to-refresh,
 * sorting, filtering, opening a face and a failed first load. Sorting and filtering are driven
 * through their menu dialogs and saved in PrefHelper. Each change triggers a reload, which the
 * tests wait for by comparing the visible names. The fixed orders used here therefore depend on
 * the stub server's data.
 */
package com.welvorix.amazfitwatchface

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvorix.amazfitwatchface.ui.MainActivity
import com.welvorix.gtswatchface.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import util.prefs.PrefHelper

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = CatalogServer.start()
        /**
         * The stub server's faces in the order the home list shows them by default.
         */
        val ALL = listOf("Neon Digits", "Classic Hands", "Pulse Runner", "Lunar Dial", "Minimal Time")
    }

    private fun MainActivity.waitForNames(names: List<String>) =
        waitFor("the list $names") { faceList().names() == names }

    @Test
    fun listsTheServersFacesWithTheirDetails() {
        val list = startApp().faceList()
        assertEquals(ALL, list.names())
        // row(i, id) looks up a view inside the i-th child of the list.
        val row = { i: Int, id: Int -> list.getChildAt(i).findViewById<View>(id) }
        assertEquals("5400", (row(0, R.id.tv_download) as TextView).text)
        assertEquals("12000", (row(0, R.id.tv_view) as TextView).text)
        assertEquals("310", (row(0, R.id.tv_like) as TextView).text)
        assertEquals("GTS, GTS 2", (row(0, R.id.tv_compatible) as TextView).text)
        // Only the third face, Pulse Runner, carries the pro tag.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE), (0..4).map { row(it, R.id.iv_pro_tag).visibility })
        // Thumbnails load asynchronously, so the image is polled until it holds a bitmap.
        waitFor("a thumbnail") { (row(0, R.id.face_image) as ImageView).drawable is android.graphics.drawable.BitmapDrawable }
    }

    @Test
    fun pullToRefreshReloadsFromTheServer() {
        val activity = startApp()
        // The sort value is changed directly in preferences, so only a reload that reads it again
        // can show the downloads order.
        PrefHelper.putString("SELECTED_SORT_METHOD_VALUE", "downloads")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // SwipeRefreshLayout keeps its refresh listener private, so the test reads it by
        // reflection and calls it the way a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        activity.waitForNames(listOf("Minimal Time", "Classic Hands", "Neon Digits", "Pulse Runner", "Lunar Dial"))
        // The refresh indicator is off again once the reload has finished.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun sortSavesTheChoiceAndReloadsInThatOrder() {
        val activity = startApp()
        activity.select(R.id.item_sort)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Position 3 in the sort dialog picks likes, as the saved value confirms.
        dialog.listView.performItemClick(null, 3, 3)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val byLikes = listOf("Minimal Time", "Pulse Runner", "Neon Digits", "Classic Hands", "Lunar Dial")
        activity.waitForNames(byLikes)
        assertEquals("likes", PrefHelper.getStringVal("SELECTED_SORT_METHOD_VALUE"))

        activity.select(R.id.item_sort)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.listView.performItemClick(null, 1, 1)
        // A choice followed by Cancel is dropped: the saved index stays 3 and the list keeps the
        // likes order.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(3, PrefHelper.getInt("SELECTED_SORT_METHOD"))
        assertEquals(byLikes, activity.faceList().names())
    }

    @Test
    fun filterKeepsTheMatchingFacesAndMarksSearchMode() {
        val activity = startApp()
        // Opens the filter dialog, types the search text, picks a language position and taps each
        // toggle id. It then presses OK or Cancel, idling after the toggles and again after the
        // button so the reload gets posted.
        fun filter(text: String, language: Int, vararg toggles: Int, ok: Boolean = true) {
            activity.select(R.id.item_filter)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<EditText>(R.id.edt_search).setText(text)
            dialog.findViewById<Spinner>(R.id.spinner_language).setSelection(language)
            toggles.forEach { dialog.findViewById<TextView>(it).performClick() }
            idle()
            dialog.findViewById<Button>(if (ok) R.id.btn_ok else R.id.btn_cancel).performClick()
            idle()
        }
        filter("", 1, R.id.chk_btn_digital)
        activity.waitForNames(listOf("Neon Digits", "Minimal Time"))
        // An active filter swaps the filter menu icon for its activated form, which marks search
        // mode.
        assertEquals(R.drawable.ic_search_2_activated, drawableId(activity.menuItem(R.id.item_filter).icon))

        // Cancel keeps the previous filter in force even though new text and toggles were entered.
        filter("runner", 0, R.id.chk_pulse, ok = false)
        assertEquals(listOf("Neon Digits", "Minimal Time"), activity.faceList().names())

        // The digital toggle is still on from the first call, so "glow" narrows the digital faces
        // down to one.
        filter("glow", 1)
        activity.waitForNames(listOf("Neon Digits"))

        // Tapping digital again turns it off; with empty text and the first language the full list
        // comes back.
        filter("", 0, R.id.chk_btn_digital)
        activity.waitForNames(ALL)
    }

    @Test
    fun tappingAFaceOpensItsDetail() {
        val activity = startApp()
        val detail = activity.openFace("Lunar Dial")
        // The detail fragment receives the tapped face as a parcelable under the "face" argument.
        assertEquals("1004", detail.requireArguments().getParcelable<com.welvorix.amazfitwatchface.models.WatchFaceItem>("face")!!.id)
        assertEquals("Lunar Dial", activity.title)
    }

    @Test
    fun anUnreachableServerShowsAnErrorAndTheAppStays() {
        // Storage is registered and granted by hand and the activity is launched directly, so the
        // very first load already runs against a stopped server.
        CatalogServer.stop()
        try {
            registerStorage()
            grantStorage()
            val activity = launch().get()
            waitFor("the error") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.get_data_error) }
            // The error appears only as a toast; the activity stays open, refreshing is off and
            // the list is still there.
            assertFalse(activity.isFinishing)
            assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
            assertNotNull(activity.faceList())
        } finally {
            CatalogServer.start()
        }
    }
}
