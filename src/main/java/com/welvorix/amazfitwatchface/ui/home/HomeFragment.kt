/*
 * Shows the catalog's faces in a two-column grid, loads them with the saved sort and filters, and
 * opens a tapped face in the detail screen. onViewCreated wires the adapter, the span lookup and
 * the refresh listener, then calls reloadWatchFaces, which the refresh listener calls too. The
 * companion's static helpers let other code reach this fragment's analytics and open a detail
 * screen.
 */
package com.welvorix.amazfitwatchface.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.watch.faces.ui.home.HomeFaceClickListener
import app.watch.faces.ui.home.HomeSpanSizeLookup
import app.watch.faces.ui.home.HomeRefreshListener
import app.watch.faces.ui.home.WatchFaceAdapter
import com.google.firebase.analytics.FirebaseAnalytics
import com.welvorix.amazfitwatchface.data.CatalogClient
import com.welvorix.amazfitwatchface.models.WatchFaceItem
import com.welvorix.gtswatchface.R
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The start screen: the catalog's faces in a grid, pulled to refresh, tapped to open.
 */
class HomeFragment : Fragment() {

    /**
     * Created on first use, so the fragment must be attached by then.
     */
    private val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(requireContext()) }
    /**
     * Set in onViewCreated, before the first load.
     */
    private lateinit var adapter: WatchFaceAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The detail screen sets its own title and up arrow; this screen puts them back.
        requireActivity().setTitle(R.string.app_name)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        adapter = WatchFaceAdapter(ArrayList(), requireContext(), HomeFaceClickListener(this))
        val layoutManager = GridLayoutManager(requireContext(), 2)
        // Each face takes one cell, so the grid shows two faces per row.
        layoutManager.spanSizeLookup = HomeSpanSizeLookup(this, layoutManager)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(HomeRefreshListener(this))
        reloadWatchFaces()
    }

    /** Loads the list again with the saved sort and filters; a failure shows an error. */
    fun reloadWatchFaces() {
        // Without a view there is nothing to refresh, so the call does nothing.
        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) ?: return
        swipeRefreshLayout.isRefreshing = true
        // Runs in the view's lifecycle scope, so a load is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                adapter.updateFaces(CatalogClient.loadFaces())
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load shows no error toast.
                throw e
            } catch (e: Exception) {
                Toasty.error(requireContext(), getString(R.string.get_data_error)).show()
            }
            // Reached after both success and failure, so the spinner always stops.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    companion object {
        /**
         * A static accessor that lets Java code reach the private analytics.
         */
        @JvmStatic fun analyticsOf(fragment: HomeFragment): FirebaseAnalytics = fragment.analytics

        /** Opens the detail screen of [item]; the favorites screen opens it the same way. */
        @JvmStatic fun openFaceDetail(fragment: Fragment, imageView: ImageView, item: WatchFaceItem) =
            fragment.findNavController().navigate(R.id.action_to_faceDetailFragment, bundleOf("face" to item))
    }
}
