/*
 * Boots the app once against the stub server with storage already granted and waits for the home
 * list to fill. It then renders the window into a bitmap and saves it as a PNG.
 */
package com.welvorix.amazfitwatchface

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: MainActivity in Robolectric, the app's host here, with the stub catalog
 * server and the storage stand-in. Prints what the home screen lists and writes a screenshot of
 * the window to target/screenshots/home.png. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        CatalogServer.start()
        registerStorage()
        grantStorage()
        val activity = launch().get()
        val list = activity.faceList()
        waitFor("the faces") { list.adapter!!.itemCount > 0 }
        println("Home screen lists: " + list.names().joinToString())
        // The pause and the idle after it let background work, such as thumbnail loading, post its
        // results and run them on the main looper before the draw.
        Thread.sleep(1500)
        idle()
        val root = activity.window.decorView
        // Sized from the laid-out decor view; createBitmap throws on a zero width or height, so
        // the window must already be measured.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/home.png")
        // mkdirs creates the screenshots folder on the first run; its false result when the folder
        // already exists is ignored.
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
        CatalogServer.stop()
    }
}
