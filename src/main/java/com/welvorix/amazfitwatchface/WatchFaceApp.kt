/*
 * Sets up the settings store and Firebase when the process starts, before any screen reads a
 * setting.
 */
package com.welvorix.amazfitwatchface

import android.app.Application
import com.google.firebase.FirebaseApp
import util.prefs.PrefHelper

class WatchFaceApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PrefHelper.init(this)
        FirebaseApp.initializeApp(this)
    }
}
