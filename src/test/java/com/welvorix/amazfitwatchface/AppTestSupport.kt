/*
 * Helpers for Robolectric tests of the app. They run the catalog server as a separate process, set
 * up an external storage document provider over a temporary folder, launch MainActivity and drive
 * it. startApp runs the steps in the order a test needs: register storage, grant access, launch,
 * then wait until the home list has faces. Background work posts its results to the main looper,
 * so tests call idle or waitFor before checking the screen.
 */
package com.welvorix.amazfitwatchface

import android.Manifest
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.DocumentsContract
import android.graphics.drawable.Drawable
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.watchface.core.utils.InterstitialAdManager
import com.android.externalstorage.ExternalStorageProvider
import com.welvorix.amazfitwatchface.ui.MainActivity
import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment
import com.welvorix.gtswatchface.R
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.Assert.fail
import util.prefs.PrefHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val STORAGE_AUTHORITY = "com.android.externalstorage.documents"
const val COMPANION_FOLDER = "Android/data/com.huami.watch.hmwatchmanager"
/**
 * The document tree of the primary volume's Android folder; grantStorage grants access to it.
 */
val TREE_URI = DocumentsContract.buildTreeDocumentUri(STORAGE_AUTHORITY, "primary:Android")!!

/** The stub catalog server of stubs/catalog, on the port of the app's CATALOG_URL. */
object CatalogServer {
    private var process: Process? = null

    fun start() {
        // Calling start again while the process is alive does nothing.
        if (process?.isAlive == true) return
        // Port 8765 matches the port in the app's CATALOG_URL.
        process = ProcessBuilder("python3", "stubs/catalog/server.py", "8765").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread(::stop))
        // Polls up to 200 times at 50 ms intervals, about 10 seconds, until the port accepts a
        // connection.
        repeat(200) {
            if (runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess) return
            Thread.sleep(50)
        }
        fail("the catalog server did not start")
    }

    /** Sends the server's process [name] (STOP, CONT): while it is stopped, requests wait. */
    fun signal(name: String) {
        // start must have run first, because process!! throws otherwise.
        ProcessBuilder("kill", "-$name", process!!.pid().toString()).start().waitFor()
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}

fun context() = RuntimeEnvironment.getApplication()

/** Registers the storage stand-in over a new folder, which holds the companion app's folder. */
fun registerStorage(withCompanionFolder: Boolean = true): File {
    // Each call makes a new folder, so files from one test do not reach another.
    val root = Files.createTempDirectory("storage").toFile()
    if (withCompanionFolder) File(root, COMPANION_FOLDER).mkdirs()
    ExternalStorageProvider.root = root
    // Clears the shared ad manager, so an ad loaded in one test does not carry into the next.
    InterstitialAdManager.instance = null
    val info = ProviderInfo().apply {
        authority = STORAGE_AUTHORITY
        exported = true
        grantUriPermissions = true
        // Only callers holding MANAGE_DOCUMENTS may read or write through the provider directly.
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = Manifest.permission.MANAGE_DOCUMENTS
    }
    Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(info)
    return root
}

/** The state after a first launch: storage permissions and the persisted grant on the tree. */
fun grantStorage() {
    // Granted through the shadow, so no permission dialog appears.
    shadowOf(context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    context().contentResolver.takePersistableUriPermission(
        TREE_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    )
}

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds, while background work goes on. */
fun waitFor(what: String, seconds: Int = 15, condition: () -> Boolean) {
    // With the default 15 seconds, the end is 15000 ms from now; each round idles, checks the
    // condition, then sleeps 20 ms.
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

fun MainActivity.faceList(): RecyclerView = findViewById<View>(R.id.nav_host_fragment).findViewById(R.id.recyclerView)

/** The names the list shows, in order, once it has laid out its rows. */
fun RecyclerView.names(): List<String> {
    // An exact size of 1080 by 20000 px lets the list lay out far more rows than a screen holds,
    // but only rows that fit in that height are named.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tv_file_name).text.toString() }
}

/** The app as a user finds it after the first launch: storage granted, home screen loaded. */
fun startApp(withCompanionFolder: Boolean = true): MainActivity {
    registerStorage(withCompanionFolder)
    grantStorage()
    // setup takes the activity through create, start, resume and visible.
    val activity = launch().get()
    waitFor("the faces") { activity.faceList().adapter!!.itemCount > 0 }
    return activity
}

fun MainActivity.menuItem(id: Int): MenuItem = optionsMenu!!.findItem(id)

/**
 * Idles afterwards, so work posted by the selection has run before the test checks.
 */
fun MainActivity.select(id: Int) = onOptionsItemSelected(menuItem(id)).also { idle() }

/**
 * Follows the same path as currentNavigationFragment: first the nav host, then the screen it
 * shows.
 */
fun MainActivity.screen() = supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

/** Taps the face named [name] in the list on screen and waits for the detail screen. */
fun MainActivity.openFace(name: String): FaceDetailFragment {
    val list = faceList()
    // The name must be among the laid-out rows; otherwise indexOf gives -1 and getChildAt returns
    // null.
    val index = list.names().indexOf(name)
    list.getChildAt(index).findViewById<View>(R.id.face_image).performClick()
    idle()
    return screen() as FaceDetailFragment
}

/**
 * The resource id the drawable was created from, as its Robolectric shadow records it.
 */
fun drawableId(drawable: Drawable?) = shadowOf(drawable).createdFromResId

/** No interstitial loads for a while, as after an ad was just shown. */
fun noAdsForAWhile() = PrefHelper.prefs().sharedPreferences.edit().putLong("LAST_SHOW_FULL__SCREEN_ADS", System.currentTimeMillis()).commit()

fun FaceDetailFragment.view(id: Int): View = requireView().findViewById(id)

fun FaceDetailFragment.text(id: Int) = (view(id) as TextView).text.toString()

/** Where downloads land: the companion app's face folder for the gts watch. */
fun faceFolder() = File(ExternalStorageProvider.root, "$COMPANION_FOLDER/files/watch_skin_local/11a401b6f49d34cc6d5990eb2b6838dd")
