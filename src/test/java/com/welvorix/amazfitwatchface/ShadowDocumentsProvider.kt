/*
 * Replaces the five-argument query on every shadowed DocumentsProvider with the Bundle overload,
 * so storage-tree lookups made by these tests reach the provider.
 */
package com.welvorix.amazfitwatchface

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric's ContentResolver hands a provider queries in the old five-argument form, which
 * DocumentsProvider rejects; on a phone they arrive in the Bundle form. This passes them on so.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    /**
     * Robolectric injects the real provider being shadowed, so the call below runs its own
     * Bundle-form query.
     */
    @RealObject
    lateinit var provider: DocumentsProvider

    /**
     * Selection, its arguments and the sort order are dropped, so callers get the provider's
     * unfiltered, unsorted result.
     */
    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}
