/*
 * Checks the favourites tab: faces marked from their detail screens are listed, an empty image
 * appears when there are none, and a server failure is shown and logged. Faces are favourited by
 * opening each detail screen, tapping the heart and going back. The tab is then opened from the
 * bottom menu, and because its list is fetched from the server, the test polls its adapter.
 */
package com.welvorix.amazfitwatchface

import android.view.View
import com.welvorix.amazfitwatchface.ui.MainActivity
import com.welvorix.amazfitwatchface.ui.favorite.FavoriteFragment
import com.welvorix.gtswatchface.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoriteTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = CatalogServer.start()
    }

    /**
     * Each face is opened, toggled once and left again, so passing the same name twice would
     * unfavourite it.
     */
    private fun MainActivity.favourite(vararg names: String) = names.forEach {
        openFace(it).view(R.id.ivFavorite).performClick()
        onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun MainActivity.openFavorites(): FavoriteFragment {
        select(R.id.item_favorite)
        return screen() as FavoriteFragment
    }

    private fun FavoriteFragment.shown(id: Int) = requireView().findViewById<View>(id).visibility

    @Test
    fun listsTheFavouritedFaces() {
        val activity = startApp()
        noAdsForAWhile()
        activity.favourite("Classic Hands", "Lunar Dial")
        // Pausing the server keeps the fetch pending so the shimmer placeholder can be caught on
        // screen; CONT in finally lets the fetch finish.
        CatalogServer.signal("STOP")
        val favorites = try {
            activity.openFavorites().also { assertEquals(View.VISIBLE, it.shown(R.id.shimmer_view_container)) }
        } finally {
            CatalogServer.signal("CONT")
        }
        waitFor("the favourites") { favorites.adapter!!.itemCount == 2 }
        assertEquals(listOf("Classic Hands", "Lunar Dial"), activity.faceList().names())
        // Once the list has loaded, both the empty image and the shimmer are hidden.
        assertEquals(View.GONE, favorites.shown(R.id.iv_empty))
        assertEquals(View.GONE, favorites.shown(R.id.shimmer_view_container))
    }

    @Test
    fun withoutFavouritesTheEmptyImageShows() {
        val favorites = startApp().openFavorites()
        waitFor("the empty image") { favorites.shown(R.id.iv_empty) == View.VISIBLE }
        assertEquals(0, favorites.adapter!!.itemCount)
    }

    @Test
    fun anUnreachableServerShowsAndLogsTheError() {
        val activity = startApp()
        CatalogServer.stop()
        try {
            val favorites = activity.openFavorites()
            waitFor("the error") { ShadowToast.shownToastCount() > 0 }
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Connect"))
            // The failure is shown as a toast and logged as a get_data_error analytics event, and
            // the shimmer is removed either way.
            assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("get_data_error") })
            assertEquals(View.GONE, favorites.shown(R.id.shimmer_view_container))
        } finally {
            CatalogServer.start()
        }
    }

    @Test
    fun tappingAFavouriteOpensItsDetail() {
        val activity = startApp()
        noAdsForAWhile()
        activity.favourite("Minimal Time")
        val favorites = activity.openFavorites()
        waitFor("the favourite") { favorites.adapter!!.itemCount == 1 }
        activity.openFace("Minimal Time")
        assertEquals("Minimal Time", activity.title)
    }
}
