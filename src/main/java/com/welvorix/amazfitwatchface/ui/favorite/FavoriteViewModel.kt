/*
 * Loads the favourite faces and publishes the list, an error text and a loading flag as LiveData
 * for the screen.
 */
package com.welvorix.amazfitwatchface.ui.favorite

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvorix.amazfitwatchface.data.CatalogClient
import com.welvorix.amazfitwatchface.models.WatchFaceItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import util.prefs.PrefHelper

/**
 * The faces whose ids are in FAVORITES_IDS, loaded from the catalog server.
 */
class FavoriteViewModel : ViewModel() {
    val faces = MutableLiveData<List<WatchFaceItem>>()
    val error = MutableLiveData<String>()
    val loading = MutableLiveData<Boolean>()

    fun load() {
        // The separator FaceDetailFragment joins the ids with.
        val ids = TextUtils.split(PrefHelper.getStringVal("FAVORITES_IDS", ""), "\u201a\u2017\u201a").toList()
        loading.value = true
        viewModelScope.launch {
            try {
                faces.value = CatalogClient.loadFaces(ids)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope is not shown as an error; in that case loading
                // stays true.
                throw e
            } catch (e: Exception) {
                // The failure's class and message, as text.
                error.value = e.toString()
            }
            loading.value = false
        }
    }
}
