/*
 * Click listeners for the face dialogs. Each one opens a page or an app, or hands on a chosen
 * download, and the app-opening ones then dismiss their dialog. openPage and openApp both add
 * FLAG_ACTIVITY_NEW_TASK, so a context that is not an activity can start them. openApp does
 * nothing when the package has no launch intent, yet the listeners that call it still dismiss
 * their dialog.
 */
package app.watchface.core.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import app.watch.faces.util.listener.FaceSelectCallback
import com.welvorix.amazfitwatchface.models.WatchFaceItem

/**
 * The package of the watch companion app; two listeners open it.
 */
private const val COMPANION_APP = "com.huami.watch.hmwatchmanager"

/**
 * Sends an ACTION_VIEW intent, so whatever handles the address opens it; if nothing handles it,
 * startActivity throws ActivityNotFoundException.
 */
private fun Context.openPage(url: String) =
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/** Starts [packageName] when it is installed. */
private fun Context.openApp(packageName: String) {
    packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Hands the chosen entry of the face's download URLs to [callback]. */
class ChooseVersionClickListener(
    private val callback: FaceSelectCallback, private val face: WatchFaceItem
) : DialogInterface.OnClickListener {
    /**
     * which is the tapped row's index, so the dialog must list its rows in the same order as
     * downloadUrls: tapping row 1 picks downloadUrls[1].
     */
    override fun onClick(dialog: DialogInterface, which: Int) = callback.downloadAndSelect(face.downloadUrls[which])
}

class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) = dialog.dismiss()
}

/** Opens the watch companion app, where the downloaded face is applied, and closes the guide. */
class OpenMiFitClickListener(private val dialog: Dialog, private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        context.openApp(COMPANION_APP)
        // Dismissed after the launch attempt, even when the app is not installed.
        dialog.dismiss()
    }
}

/** Opens the page of the tutorial video [videoId]. */
class OpenTutorialClickListener(private val context: Context, private val videoId: String) : View.OnClickListener {
    override fun onClick(view: View) = context.openPage("https://www.youtube.com/watch?v=$videoId")
}

/** Opens the guide to applying a new face on the watch. */
class HuaweiApplyFaceClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) = context.openPage("https://guide.example/apply-watch-face")
}

/** Opens the watch's health app and closes the guide. */
class HuaweiOpenAppClickListener(private val dialog: Dialog, private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        context.openApp("com.huawei.health")
        dialog.dismiss()
    }
}

/** Opens the companion app, where the watch's default face is set again, and closes the dialog. */
class RestoreDefaultFaceClickListener(private val dialog: Dialog, private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        context.openApp(COMPANION_APP)
        dialog.dismiss()
    }
}
