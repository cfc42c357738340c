/*
 * Shows the favourite faces in a two-column grid and opens a tapped one in the detail screen. The
 * view model loads the faces, and three observers, each given this fragment, receive the list, the
 * error and the loading flag. Pull to refresh and every view creation both call load, so coming
 * back from the detail screen reloads the list.
 */
package com.welvorix.amazfitwatchface.ui.favorite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.watch.faces.ui.favorite.FavoriteErrorObserver
import app.watch.faces.ui.favorite.FavoriteListObserver
import app.watch.faces.ui.favorite.FavoriteLoadingObserver
import app.watch.faces.ui.home.WatchFaceAdapter
import app.watch.faces.util.listener.FaceItemClickCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.welvorix.amazfitwatchface.ui.home.HomeFragment
import com.welvorix.gtswatchface.R

/**
 * The favourite faces, pulled to refresh, tapped to open.
 */
class FavoriteFragment : Fragment() {

    /**
     * Null until the view is created; a new adapter is built for each new view.
     */
    @JvmField var adapter: WatchFaceAdapter? = null
    @JvmField val analyticsLazy: Lazy<FirebaseAnalytics> = lazy { FirebaseAnalytics.getInstance(requireContext()) }
    private lateinit var viewModel: FavoriteViewModel

    /**
     * Returns null before the view is created or after it is destroyed.
     */
    fun findViewById(id: Int): View? = view?.findViewById(id)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_favorite, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The detail screen sets its own title and up arrow; this screen puts them back.
        requireActivity().setTitle(R.string.title_favorites)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // Starts empty; a tap opens the detail screen the same way the home screen does.
        adapter = WatchFaceAdapter(ArrayList(), requireContext(), FaceItemClickCallback { imageView, item ->
            HomeFragment.openFaceDetail(this, imageView, item)
        })
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // No span lookup is set, so every face takes one of the two cells.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.adapter = adapter
        // Scoped to this fragment, so the loaded list survives a rotation.
        viewModel = ViewModelProvider(this).get(FavoriteViewModel::class.java)
        // Observing with the view's lifecycle stops updates once the view is destroyed.
        viewModel.faces.observe(viewLifecycleOwner, FavoriteListObserver<Any>(this))
        viewModel.error.observe(viewLifecycleOwner, FavoriteErrorObserver<Any>(this))
        viewModel.loading.observe(viewLifecycleOwner, FavoriteLoadingObserver<Any>(this))
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { viewModel.load() }
        viewModel.load()
    }
}
