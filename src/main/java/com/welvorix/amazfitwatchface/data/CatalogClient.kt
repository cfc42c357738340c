/*
 * Fetches face lists from the catalog server and turns its JSON array into WatchFaceItem values.
 * Both entry points build a query map and share load. load sends a GET to /faces with each map
 * entry as a URL parameter. The home list builds its query from saved settings, and the favourites
 * list from an id list. Each call opens and closes its own HTTP client.
 */
package com.welvorix.amazfitwatchface.data

import com.welvorix.amazfitwatchface.models.WatchFaceItem
import com.welvorix.gtswatchface.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import org.json.JSONArray
import org.json.JSONObject
import util.prefs.PrefHelper

/**
 * Loads faces from the catalog server at [BuildConfig.CATALOG_URL].
 */
object CatalogClient {
    /**
     * Maps each feature filter's settings key to the tag it sends. mapOf keeps this order, so tags
     * go out in this order.
     */
    private val FILTER_TAGS = mapOf(
        "FILTER_DIGITAL" to "digital", "FILTER_ANALOG" to "analog", "FILTER_DATE" to "date",
        "FILTER_SECONDS" to "seconds", "FILTER_STEPS" to "steps", "FILTER_PULSE" to "pulse",
        "FILTER_DISTANCE" to "distance", "FILTER_CALORIES" to "calories"
    )

    /** The faces in the order and with the filters the dialogs saved. */
    suspend fun loadFaces(): List<WatchFaceItem> = load(homeQuery())

    /** The faces whose ids are in [ids], in the server's order. */
    suspend fun loadFaces(ids: List<String>): List<WatchFaceItem> = load(mapOf("ids" to ids.joinToString(",")))

    /**
     * The sort, language and compatible codes always; the search text and the feature tags only
     * while search mode is on.
     */
    private fun homeQuery(): Map<String, String> {
        // For example, compatible codes A and B saved with the separator become "A,B"; an empty
        // setting still sends compatible with no value.
        val query = mutableMapOf(
            "sort" to PrefHelper.getStringVal("SELECTED_SORT_METHOD_VALUE", ""),
            "lang" to PrefHelper.getStringVal("SELECTED_LANGUAGE_VALUE", ""),
            "compatible" to PrefHelper.getStringVal("LIST_FILTER_COMPATIBLE", "").split("\u201a\u2017\u201a").filter { it.isNotEmpty() }.joinToString(",")
        )
        if (PrefHelper.getBoolean("IS_ENABLE_SEARCH_MOD", false)) {
            // Sent even when the text is empty.
            query["search"] = PrefHelper.getStringVal("FILTER_SEARCH_VALUE", "")
            // With FILTER_DIGITAL and FILTER_STEPS on, tags is "digital,steps"; with no filter on,
            // it is empty.
            query["tags"] = FILTER_TAGS.filterKeys { PrefHelper.getBoolean(it, false) }.values.joinToString(",")
        }
        return query
    }

    private suspend fun load(query: Map<String, String>): List<WatchFaceItem> {
        // expectSuccess makes a non-2xx status throw, so callers get an exception instead of an
        // error body.
        val client = HttpClient(Android) { expectSuccess = true }
        val body = try {
            client.get(BuildConfig.CATALOG_URL + "/faces") {
                query.forEach { (key, value) -> parameter(key, value) }
            }.bodyAsText()
        } finally {
            // Closed in finally, so a failed request does not leave the client open.
            client.close()
        }
        val array = JSONArray(body)
        // A body that is not a JSON array, or an entry that lacks a required field, throws
        // JSONException.
        return (0 until array.length()).map { parse(array.getJSONObject(it)) }
    }

    private fun parse(json: JSONObject): WatchFaceItem {
        val urls = json.getJSONArray("downloadUrls")
        // Null when the entry has no tags. The opt reads give "", 0 or false for missing optional
        // fields.
        val tags = json.optJSONArray("tags")
        return WatchFaceItem(
            json.getString("id"), json.getString("name"), json.optString("description"),
            json.getString("thumb_normal"), (0 until urls.length()).map { urls.getString(it) },
            tags?.let { (0 until it.length()).map { i -> it.getString(i) } }, json.getString("updatedAt"),
            json.optString("compatible"), json.getString("downloads"), json.getString("views"),
            json.optInt("favourites"), json.optBoolean("isPremiumFace")
        )
    }
}
