/*
 * Stores the chosen GTR2 folder number under GTR2_FOLDER_NUMBER through PrefHelper.
 */
package com.welvorix.amazfitwatchface.ui

import util.prefs.PrefHelper

object Gtr2FolderSaver : (Int) -> Unit {

    override fun invoke(folderNumber: Int) {
        PrefHelper.putInt("GTR2_FOLDER_NUMBER", folderNumber)
    }

}
