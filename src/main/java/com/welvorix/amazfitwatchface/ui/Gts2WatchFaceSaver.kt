/*
 * Saves a GTS2 folder number and watch face id under two PrefHelper keys in one call.
 */
package com.welvorix.amazfitwatchface.ui

import util.prefs.PrefHelper

object Gts2WatchFaceSaver : (Int, String) -> Unit {
    override fun invoke(folderNumber: Int, wfId: String) {
        PrefHelper.putInt("GTS2_FOLDER_NUMBER", folderNumber)
        PrefHelper.putString("GTS2_WATCH_FACE_ID", wfId)
    }

}
