/*
 * Shows one watch face in detail and lets the user download it into a watch app's local skin
 * folder. onCreate reads the face from the arguments and the storage tree Uri from MainActivity.
 * onViewCreated then fills the views, sets up ads, favorites and the download button, and applies
 * the free-user limits. A download click goes through downloadFace, which may first run a
 * three-second countdown and an interstitial, and then writes the file either by direct path
 * before Android Q or through DocumentsContract calls under treeUri from Q on. runKtorDownload
 * streams the bytes, drives the progress views and updates the free-download counters kept in
 * PrefHelper, and views are looked up through findCachedView, whose cache lives until
 * onDestroyView.
 */
package com.welvorix.amazfitwatchface.ui.detail

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.DocumentsContract
import android.text.TextUtils
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.ui.detail.action.DetailBackCallback
import app.ui.detail.action.DownloadThumbnailCoroutine
import app.ui.detail.action.FaceSelectListener
import app.ui.detail.action.SaveBitmapCoroutine
import app.watchface.core.utils.AdConfig
import app.watchface.core.utils.ChooseVersionClickListener
import app.watchface.core.utils.DismissDialogClickListener
import app.watchface.core.utils.HuaweiApplyFaceClickListener
import app.watchface.core.utils.HuaweiOpenAppClickListener
import app.watchface.core.utils.InterstitialAdManager
import app.watchface.core.utils.InterstitialLoadCallback
import app.watchface.core.utils.OpenMiFitClickListener
import app.watchface.core.utils.OpenTutorialClickListener
import app.watchface.core.utils.RestoreDefaultFaceClickListener
import app.watchface.core.utils.download.DownloadResult
import app.watchface.core.utils.download.downloadFile
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.transition.MaterialSharedAxis
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.nex3z.flowlayout.FlowLayout
import com.welvorix.amazfitwatchface.models.WatchFaceItem
import com.welvorix.amazfitwatchface.ui.MainActivity
import com.welvorix.gtswatchface.BuildConfig
import com.welvorix.gtswatchface.R
import es.dmoral.toasty.Toasty
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.watch.face.extensions.logEvent
import app.watch.face.extensions.underline
import util.prefs.PrefHelper

class FaceDetailFragment : Fragment() {

    /**
     * Set in onCreate from the "face" argument; when that argument is missing it stays unset and
     * only a Crashlytics key is written.
     */
    private lateinit var face: WatchFaceItem
    /**
     * Copied from MainActivity in onCreate; every document id on the Q and later path is built
     * from this tree's document id.
     */
    private var treeUri: Uri? = null
    /**
     * The running pre-download countdown, kept so onPause can cancel it before it shows an ad.
     */
    private var adCountdownTimer: CountDownTimer? = null

    /**
     * Lazy, so requireContext is resolved on first use, which has to happen while the fragment is
     * attached.
     */
    private val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(requireContext()) }

    /**
     * Id-to-view map filled by findCachedView and cleared in onDestroyView, so views of a
     * destroyed layout are not handed out again.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Returns the view with this id from the current layout and remembers hits. Misses are not
     * cached, so a null result is looked up again next time. It is public because the nested timer
     * and listener classes and the download coroutine call it too.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        val cached = viewCache?.get(id)
        if (cached != null) return cached

        val view = view
        val found = view?.findViewById<View>(id)
        found?.let { viewCache?.put(id, it) }
        return found
    }

    /**
     * Returns the document [documentName] inside the folder referenced by [folderName],
     * creating it when it does not exist yet.
     * Strategy:
     *   1. Build child Uri from treeUri via [DocumentsContract.buildDocumentUriUsingTree].
     *   2. Query whether that child already exists (by document_id).
     *   3. If it does NOT exist, call [DocumentsContract.createDocument] on the parent folder Uri.
     */
    private fun createOrFindDocument(folderName: String, documentName: String, mimeType: String): Uri? {
        // The child document id is the folder id and the name joined by a slash, e.g. folder
        // "X/data" and name "files" give "X/data/files".
        val childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, "$folderName/$documentName")
        val contentResolver = requireContext().contentResolver
        // Any failure of the query, including a null cursor hitting the !!, counts as not
        // existing, so creation is tried next.
        val exists = try {
            contentResolver
                .query(childUri!!, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)!!
                .use { it.count > 0 }
        } catch (e: Exception) {
            Log.w("DocumentFile", "Failed query: $e")
            false
        }
        return if (exists) {
            childUri
        } else {
            // The document is created under the parent built from folderName alone; the returned
            // Uri, or null, tells callers whether to go on.
            try {
                val parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, folderName)
                DocumentsContract.createDocument(requireContext().contentResolver, parentUri, mimeType, documentName)
            } catch (e: Exception) {
                // The error toast appears only on Q and later, the versions on which downloadFace
                // uses this method; either way the result is null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Toasty.error(requireContext(), getString(R.string.save_file_error)).show()
                }
                null
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching to the container; all view setup happens in onViewCreated.
        return inflater.inflate(R.layout.fragment_face_detail, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared-axis X transitions run forward for enter and exit and backward for reenter and
        // return.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        // Hard cast: the host must be MainActivity, otherwise this throws a ClassCastException.
        treeUri = (activity as MainActivity).storageTreeUri
        val faceKey = "face"
        val args = arguments
        // Without a "face" argument only the Crashlytics key is set, and face is left
        // uninitialized.
        if (args == null || !args.containsKey(faceKey)) {
            // Crashlytics
            FirebaseCrashlytics.getInstance().setCustomKey("face-detail-null", "null")
        } else {
            // The !! throws if the stored value is null or cannot be read as a WatchFaceItem.
            face = args.getParcelable<WatchFaceItem>(faceKey)!!
            activity?.setTitle(face.name)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing here makes the views of the next layout be looked up afresh.
        viewCache?.clear()
    }

    override fun onPause() {
        super.onPause()
        // Stops a pending countdown so its onFinish cannot show an interstitial after the screen
        // has left the foreground.
        adCountdownTimer?.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true)
        // Back presses go through DetailBackCallback; tying it to viewLifecycleOwner removes it
        // when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            DetailBackCallback(this, true)
        )

        // Interstitial preloading and the banner run only when ads are enabled; otherwise the
        // banner container is hidden.
        if (AdConfig.isAdEnabled()) {
            // The manager is a shared singleton created on first need; downloadFace, navigateBack
            // and the countdown timer create it the same way.
            if (InterstitialAdManager.instance == null) InterstitialAdManager.instance = InterstitialAdManager()
            InterstitialAdManager.instance?.let { interAd ->
                val context: Context = requireContext()
                // Pro users never preload an interstitial.
                if (!PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED")) {
                    val lastShowAds = PrefHelper.prefs().sharedPreferences
                        .getLong("LAST_SHOW_FULL__SCREEN_ADS", 0L)
                    // Minimum gap in milliseconds between full-screen ads, read from Remote
                    // Config.
                    val minResTime = FirebaseRemoteConfig.getInstance().getLong("gts_wf_inter_reload_time")
                    // Example: last shown at 1,000, now 61,000, gap 30,000; 60,000 > 30,000, so an
                    // ad may load. A stored 0 makes the elapsed time the whole clock value.
                    val canReload: Boolean = (System.currentTimeMillis() - lastShowAds) > minResTime
                    Log.i("appdevads", "Inte load ads: canReload: $canReload")
                    // Loads only when the manager holds no interstitial yet, so an already loaded
                    // ad is not replaced.
                    if (canReload && interAd.interstitialAd == null) {
                        Log.i("appdevads", "Inte load ads")
                        val adRequest = AdRequest.Builder().build()
                        interAd.analytics = FirebaseAnalytics.getInstance(context)
                        InterstitialAd.load(
                            context,
                            "ca-app-pub-0000000000000000/0000000000",
                            adRequest,
                            InterstitialLoadCallback(interAd)
                        )
                    }
                }
            }

            // Initialization is started without waiting for its callback before the banner request
            // is sent.
            MobileAds.initialize(requireContext()) { }
            val mAdView: AdView = findCachedView(R.id.adViewBanner) as AdView
            val adRequest = AdRequest.Builder().build()
            (findCachedView(R.id.flBannerContainer) as FrameLayout).visibility =
                    View.VISIBLE
            mAdView.loadAd(adRequest)
        } else
            (findCachedView(R.id.flBannerContainer) as FrameLayout).visibility =
                    View.GONE
        // Builds midnight on the first day of the current month in local time: hour set to 0,
        // minutes, seconds and milliseconds cleared, date set to 1.
        val zero = Calendar.getInstance()
        zero[Calendar.HOUR_OF_DAY] = 0
        zero.clear(Calendar.MINUTE)
        zero.clear(Calendar.SECOND)
        zero.clear(Calendar.MILLISECOND)
        zero[Calendar.DATE] = 1
        try {
            val sdf = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH)
            // updatedAt is parsed as milliseconds and added to that month start, e.g. 3,600,000
            // shows 01:00 AM on the 1st. A value that does not parse throws, and the catch hides
            // the label.
            var dateString = sdf.format(face.updatedAt.toLong() + zero.timeInMillis)
            (findCachedView(R.id.tv_updated_time) as TextView).text = context?.getString(R.string.updated, dateString)
            (findCachedView(R.id.tv_updated_time) as TextView).visibility = View.VISIBLE
        } catch (ex: Exception) {
            (findCachedView(R.id.tv_updated_time) as TextView).visibility = View.GONE
        }
        // Each tag becomes a white-text chip in the flow layout; a null tag list adds nothing and
        // empty tags are skipped.
        for (tag in face.tags.orEmpty()) {
            if (tag == "") continue
            // Tags that contain spaces are split into one chip per word, e.g. "sport dark" gives
            // two chips.
            if (tag.contains(" ")) {
                val workingTags = tag.split(" ").toTypedArray()
                for (item in workingTags) {
                    val tv = TextView(context)
                    tv.text = item
                    tv.setBackgroundResource(R.drawable.bg_tag_item)
                    tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                    (findCachedView(R.id.flow_layout) as FlowLayout).addView(tv)
                }
            } else {
                val tv = TextView(context)
                tv.text = tag
                tv.setBackgroundResource(R.drawable.bg_tag_item)
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                (findCachedView(R.id.flow_layout) as FlowLayout).addView(tv)
            }
        }
        (findCachedView(R.id.tv_description) as TextView?)!!.text = face.description
        (findCachedView(R.id.tv_description) as TextView?)!!.visibility = View.GONE
        // The same normal-size thumbnail URL is later handed to the thumbnail or preview writer
        // when downloading.
        val glide = Glide.with(requireContext())
        val thumbUrl = face.thumb_normal
        glide.load(thumbUrl).into(findCachedView(R.id.face_image) as ImageView)
        (findCachedView(R.id.tv_tags) as TextView).visibility =
                if (BuildConfig.TYPE_NAME == "huawgt") View.GONE else View.VISIBLE
        (findCachedView(R.id.iv_restore) as ImageView).visibility =
            if (BuildConfig.TYPE_NAME != "huawgt" && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) View.VISIBLE else View.GONE
        (findCachedView(R.id.iv_restore) as ImageView).visibility = View.GONE
        (findCachedView(R.id.iv_restore) as ImageView).setOnClickListener(FaceDetailActionListener(0, this))
        (findCachedView(R.id.iv_setting) as ImageView).visibility = View.VISIBLE
        (findCachedView(R.id.iv_setting) as ImageView).visibility = View.GONE
        (findCachedView(R.id.iv_setting) as ImageView).setOnClickListener {
            // The saved method index, default 0, preselects the list item.
            val method = PrefHelper.getInt("SELECTED_INSTALLATION_METHOD", 0)
            // A one-element array shared with FaceDetailInstallMethodListener, so the item
            // listener can record the pick and the OK handler can read it.
            val choice = intArrayOf(method)
            val lst = resources.getStringArray(R.array.installation_method)
            val dialog = AlertDialog.Builder(
                ContextThemeWrapper(
                    context,
                    R.style.AlertDialogCustom
                )
            )
            dialog.setTitle(getString(R.string.installation_method))
            dialog.setSingleChoiceItems(
                lst, method,
                FaceDetailInstallMethodListener(choice)
            )
            // Only OK stores and logs the choice; closing the dialog any other way leaves the
            // saved method unchanged.
            dialog.setPositiveButton(getString(R.string.ok)) { dialogInterface, which ->
                dialogInterface.dismiss()
                PrefHelper.putInt(
                    "SELECTED_INSTALLATION_METHOD",
                    choice[0])
                analytics.logEvent("change_installation_method", "method_selected", choice[0].toString())
            }
            val alert = dialog.create()
            alert.show()
        }
        // show favorite state
        val favoriteStr = PrefHelper.getStringVal("FAVORITES_IDS", "")
        // Favorite ids are stored as one string joined with a fixed separator; an empty stored
        // string splits into an empty list.
        val favoriteIds = listOf(*TextUtils.split(favoriteStr, "\u201a\u2017\u201a"))
        // The initial icon and background reflect whether this face id is in that list; action 1
        // of FaceDetailActionListener toggles it later.
        if (favoriteIds.contains(face.id)) {
            (findCachedView(R.id.ivFavorite) as ImageView?)!!.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_favorites_selected
                )
            )
            (findCachedView(R.id.ivFavorite) as ImageView?)!!.setBackgroundResource(R.drawable.bg_favorite_selected)
        } else {
            (findCachedView(R.id.ivFavorite) as ImageView?)!!.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorites_normal))
            (findCachedView(R.id.ivFavorite) as ImageView?)!!.setBackgroundResource(R.drawable.bg_favorite)
        }
        (findCachedView(R.id.ivFavorite) as ImageView?)!!.setOnClickListener(FaceDetailActionListener(1, this))

        // Sets the alert visibility and the remaining-downloads text before the button is set up.
        updateFreeUserAlert()

        // The normal download button is set first; the branches below may then replace its text
        // and listener for premium faces or an exhausted limit.
        setupDownloadButton()

        // set freeuser alert text
        val currentMillis = System.currentTimeMillis()
        // The default 0 means no limit period has started.
        val lastDownloadTimeMillis = PrefHelper.prefs().sharedPreferences.getLong("FREE_USER_LAST_DOWNLOAD_TIME_IN_MILLI", 0L)
        val diffMillis = currentMillis - lastDownloadTimeMillis
        // Pro users keep the normal button and skip the limit checks.
        if (PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED")) return

        // A premium face always leads non-pro users to the purchase flow, whatever the download
        // limit.
        if (face.isPremiumFace) {
            (findCachedView(R.id.tv_free_user_description) as TextView).visibility =
                    View.GONE
            (findCachedView(R.id.tv_free_user_alert) as TextView).text =
                getString(R.string.face_for_premium)
            (findCachedView(R.id.btn_download) as Button).text = getString(R.string.go_pro_to_unlimited)
            (findCachedView(R.id.btn_download) as Button).setOnClickListener(FaceDetailActionListener(2, activity as? MainActivity))
        } else if (diffMillis < TimeUnit.DAYS.toMillis(1)) {
            // Within 24 hours of the stored time the limit applies, and the text shows when it
            // ends. E.g. stored 10:00 AM on the 1st, now 3:00 PM: 5 hours is under 24, so the
            // message shows 10:00 AM on the 2nd.
            val sdf = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH)
            val time = sdf.format(TimeUnit.DAYS.toMillis(1) + lastDownloadTimeMillis)

            (findCachedView(R.id.tv_free_user_alert) as TextView)
                .text = getString(R.string.free_download_limit_reached, time)
            (findCachedView(R.id.btn_download) as Button).text = getString(R.string.go_pro_to_unlimited)
            (findCachedView(R.id.btn_download) as Button).setOnClickListener(FaceDetailActionListener(3, activity as? MainActivity))
            // Logged each time a limited free user opens this screen.
            analytics.logEvent("go_pro_by_free_limit", null)
        } else {
            // Once a day has passed the stored time is removed, so later checks start from 0
            // again.
            PrefHelper.remove("FREE_USER_LAST_DOWNLOAD_TIME_IN_MILLI")
        }
    }

    private fun setupDownloadButton() {
        (findCachedView(R.id.btn_download) as Button).text = getString(R.string.download)
        (findCachedView(R.id.btn_download) as Button)
            .setOnClickListener(View.OnClickListener {
                // The number of download URLs picks between a version chooser and a direct
                // download.
                val size = face.downloadUrls.size
                // With several URLs the user picks one by its file name, the last path segment of
                // each URL, and ChooseVersionClickListener takes it from there.
                if (size > 1) {
                    val context = requireContext()
                    val faceSelectListener = FaceSelectListener(this)
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialogCustom)
                    val items: Array<String?> = arrayOfNulls<String>(face.downloadUrls.size)
                    for (i in 0 until face.downloadUrls.size) {
                        items[i] = File(face.downloadUrls[i]).name
                    }
                    builder.setTitle(context.getString(R.string.choose_version))
                        .setItems(items, ChooseVersionClickListener(faceSelectListener, face))
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.setCanceledOnTouchOutside(true)
                    alertDialog.show()
                } else {
                    // For a single URL the file name and extension come from the last path
                    // segment, e.g. ".../abc.bin" gives "abc.bin" and "bin".
                    analytics.logEvent("down_face_single", "face_url", face.downloadUrls[0])
                    val downloadUrl = face.downloadUrls[0]
                    val destFileName = File(face.downloadUrls[0]).name
                    val extension = File(face.downloadUrls[0]).extension
                    downloadFace(face, downloadUrl, destFileName, extension, face.thumb_normal)

                }
                // Counted on every click, whichever branch ran and even if the download is later
                // cancelled or fails.
                PrefHelper.putInt(
                    "RATING_COUNT",
                    PrefHelper.getInt("RATING_COUNT") + 1
                )
            })
    }

    /**
     * Pro users get both free-user texts hidden; others see them, with the remaining free
     * downloads defaulting to 3.
     */
    private fun updateFreeUserAlert() {
        // set freeuser alert text
        if (PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED")) {
            (findCachedView(R.id.tv_free_user_alert) as TextView).visibility = View.GONE
            (findCachedView(R.id.tv_free_user_description) as TextView).visibility = View.GONE
            return
        } else {
            (findCachedView(R.id.tv_free_user_alert) as TextView).visibility = View.VISIBLE
            (findCachedView(R.id.tv_free_user_description) as TextView).visibility = View.VISIBLE
        }
        // This counter is decremented by runKtorDownload after each successful download.
        val countdown = PrefHelper.getInt("FREE_USER_DOWNLOAD_COUNTDOWN", 3)
        (findCachedView(R.id.tv_free_user_alert) as TextView).text = getString(R.string.download_times_left, countdown)
    }

    /**
     * Entry point for a chosen download, also called from outside this class. Pro users download
     * at once. A non-pro user with a ready interstitial gets a 3-second countdown on the button,
     * then the ad, then the download when the ad closes. Without a ready ad the download starts at
     * once.
     */
    fun downloadFace(item: WatchFaceItem, downloadUrl: String, destFileName: String, extension: String, thumbUrl: String) {
        if (PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED", false)) {
            analytics.logEvent("down_face_single", "face_url", item.downloadUrls[0])
        } else {
            if (InterstitialAdManager.instance == null) InterstitialAdManager.instance = InterstitialAdManager()
            InterstitialAdManager.instance?.let { interAd ->
                if (interAd.isAdReady()) {
                    // Counts 3,000 ms in 1,000 ms steps; the return leaves the actual download to
                    // FaceDetailAdClosedCallback.
                    adCountdownTimer = FaceDetailAdCountdownTimer(this, downloadUrl, destFileName, extension, thumbUrl, 3_000L, 1_000L).start()
                    return
                }
            }
        }
        downloadFace(downloadUrl, destFileName, extension, thumbUrl)
    }

    /**
     * Writes the face file and its preview into the local skin folder. Before Q it writes to a
     * file path directly; from Q on it finds or creates each folder level as a document under
     * treeUri and stops as soon as a step returns null.
     */
    private fun downloadFace(downloadUrl: String, destFileName: String, extension: String, thumbUrl: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Q the suffix depends only on the build type, and the extension argument is
            // not used.
            val fileSuffix = if (BuildConfig.TYPE_NAME == "huawgt") ".hwt" else ".bin"
            val approot = getZeppPackageName()
            var folderPath = getFolderNumber()
            // An empty folder number drops that level; a number such as 200 becomes "/200".
            folderPath = if (folderPath != "") "/$folderPath" else ""
            val watchFaceId = getWatchFaceId()
            var destPath = "/storage/emulated/0/Android/data/$approot/files/watch_skin_local/$folderPath/$watchFaceId/$watchFaceId$fileSuffix"
            val destFile: File = File(destPath)
            Log.e("appdev", "Destpath: ${destFile.path}")
            try {
                // Parent folders and an empty file are created first, so the file Uri can be
                // opened for writing.
                if (!destFile.exists()) {
                    destFile.parentFile?.mkdirs()
                    destFile.createNewFile()
                }
                val uri = Uri.fromFile(destFile)
                try {
                    // If openOutputStream returns null, nothing is downloaded, but the thumbnail
                    // job below still runs.
                    val outputStream = requireContext().contentResolver.openOutputStream(uri)
                    // runKtorDownload only launches the download, so the thumbnail job below
                    // starts without waiting for it.
                    outputStream?.let { outStream -> runKtorDownload(outStream, downloadUrl, destFileName) }
                    // The thumbnail goes into the same folder as the face file.
                    val thumbFolder = destFile.parentFile!!.path
                    CoroutineScope(Dispatchers.IO).launch(block = DownloadThumbnailCoroutine(this, thumbUrl, thumbFolder, null) as suspend CoroutineScope.() -> Unit)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            // Start building from the external content root
            val approot = getZeppPackageName()

            // Levels are handled in turn: files, watch_skin_local, then the optional folder
            // number. Every id is the tree's document id followed by /data/<package>/...
            if (createOrFindDocument("${DocumentsContract.getTreeDocumentId(treeUri)}/data/$approot", "files", DocumentsContract.Document.MIME_TYPE_DIR) == null) return
            if (createOrFindDocument("${DocumentsContract.getTreeDocumentId(treeUri)}/data/$approot/files", "watch_skin_local", DocumentsContract.Document.MIME_TYPE_DIR) == null) return
            val folderNumber = getFolderNumber()
            val folderPath = if (folderNumber != "") "/$folderNumber" else ""

            // With no folder number there is nothing to create, so this step counts as done.
            val folderCreated = if (folderNumber == "")
                true
            else
                createOrFindDocument("${DocumentsContract.getTreeDocumentId(treeUri)}/data/$approot/files/watch_skin_local", folderNumber, DocumentsContract.Document.MIME_TYPE_DIR) != null

            if (!folderCreated) return
            // Create folder for binary faces
            val watchFaceId = getWatchFaceId()
            // Delete if exists
            val destUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri) + "/data/$approot/files/watch_skin_local$folderPath/$watchFaceId")
            val context = requireContext()
            // Same existence check as in createOrFindDocument: a failed query counts as absent.
            val exists = try {
                context.contentResolver
                    .query(destUri!!, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)!!
                    .use { it.count > 0 }
            } catch (e: Exception) {
                Log.w("DocumentFile", "Failed query: $e")
                false
            }

            // A failed delete is ignored, and createOrFindDocument below then finds the existing
            // folder instead.
            if (exists) {
                try {
                    DocumentsContract.deleteDocument(context.contentResolver, destUri)
                } catch (e: Exception) {
                    // the folder is created again below
                }

            }
            // Find folder by this wfID or create it if not exist
            if (createOrFindDocument("${DocumentsContract.getTreeDocumentId(treeUri)}/data/$approot/files/watch_skin_local$folderPath", watchFaceId, DocumentsContract.Document.MIME_TYPE_DIR) == null) return

            // create bin file
            val destNewFile = createOrFindDocument("${DocumentsContract.getTreeDocumentId(treeUri)}/data/$approot/files/watch_skin_local$folderPath/$watchFaceId", "$watchFaceId.$extension", "*/*")
            // The face file is the folder id plus the extension argument, e.g. id X and "bin" give
            // "X.bin". Mode "rwt" truncates any old content before writing.
            if (destNewFile != null) {
                val outStream = requireContext().contentResolver.openOutputStream(destNewFile, "rwt")
                outStream?.let { runKtorDownload(it, downloadUrl, destFileName) }
            }
            //create png file
            val previewWfItemFolderId = if (BuildConfig.TYPE_NAME == "bip" && PrefHelper.contains("BIP_IMAGE_ID")) PrefHelper.getStringVal("BIP_IMAGE_ID").toString()
            else "11a401b6f49d34cc6d5990eb2b6838dd"
            // The preview PNG is named by BIP_IMAGE_ID on bip builds when that is set, otherwise
            // by the same fixed id getWatchFaceId defaults to. SaveBitmapCoroutine fills it from
            // the thumbnail URL.
            val previewFile = createOrFindDocument("${DocumentsContract.getTreeDocumentId(treeUri)}/data/$approot/files/watch_skin_local$folderPath/$watchFaceId", "$previewWfItemFolderId.png", "*/*")
            previewFile?.let { outUri ->
                CoroutineScope(Dispatchers.IO).launch(block = SaveBitmapCoroutine(this, thumbUrl, outUri, null) as suspend CoroutineScope.() -> Unit)
            }
        }
    }

    /**
     * Only the toolbar's up arrow is handled, through navigateBack so an ad may show first; other
     * items return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                navigateBack()
                return true
            }
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Hides the first three items of the menu the host supplies; this fragment inflates no
        // items of its own.
        menu.getItem(0)?.isVisible = false
        menu.getItem(1)?.isVisible = false
        menu.getItem(2)?.isVisible = false
    }

    /**
     * Non-pro users with a ready interstitial see it first and navigate up once it closes;
     * everyone else navigates up immediately.
     */
    private fun navigateBack() {
        if (!PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED", false)) {
            if (InterstitialAdManager.instance == null) InterstitialAdManager.instance = InterstitialAdManager()
            InterstitialAdManager.instance?.let { interAd ->
                if (interAd.isAdReady()) {
                    InterstitialAdManager.instance?.showAd(requireActivity(), object : InterstitialAdManager.AdClosedListener {
                        override fun onAdClosed() { findNavController().navigateUp() }
                    })
                    return
                }
            }
        }

        findNavController().navigateUp()
    }

    /**
     * Pre-download countdown that keeps the download arguments, so the ad-close callback can start
     * the download with them.
     */
    private class FaceDetailAdCountdownTimer(
        val fragment: FaceDetailFragment,
        val downloadUrl: String, val destFileName: String, val extension: String, val thumbUrl: String,
        private val millisInFuture: Long, private val countDownInterval: Long
    ): CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * When the countdown ends the ad is shown, and the download waits for
         * FaceDetailAdClosedCallback.
         */
        override fun onFinish() {
            if (InterstitialAdManager.instance == null) InterstitialAdManager.instance = InterstitialAdManager()
            InterstitialAdManager.instance?.showAd(fragment.requireActivity(), FaceDetailAdClosedCallback(this))
        }

        /**
         * Shows whole seconds left by integer division, e.g. 2,400 ms displays 2.
         */
        override fun onTick(millisUntilFinished: Long) {
            (fragment.findCachedView(R.id.btn_download) as Button).text =
                fragment.getString(R.string.download_start_after_ads, millisUntilFinished/1_000L)
        }
    }

    /**
     * Runs the private download overload with the timer's saved arguments once the interstitial
     * closes.
     */
    private class FaceDetailAdClosedCallback(
        private val timer: FaceDetailAdCountdownTimer
    ): InterstitialAdManager.AdClosedListener {
        override fun onAdClosed() {
            timer.fragment.downloadFace(timer.downloadUrl, timer.destFileName, timer.extension, timer.thumbUrl)
        }
    }

    /**
     * Writes the tapped index into the shared array; saving happens only in the dialog's OK
     * handler.
     */
    private class FaceDetailInstallMethodListener(
        private val choice: IntArray
    ): DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            choice[0] = which
        }
    }

    /**
     * One click listener for several buttons, chosen by action code. Codes 0 (restore dialog) and
     * 1 (favorite toggle) expect a FaceDetailFragment target; 2 and 3 start the purchase on a
     * MainActivity target. A null MainActivity target does nothing.
     */
    class FaceDetailActionListener(
        private val action: Int, private val target: Any?
    ): View.OnClickListener {
        override fun onClick(view: View) {
            when (action) {
                // Confirmation dialog in which OK hands over to RestoreDefaultFaceClickListener
                // and Cancel just dismisses.
                0 -> {
                    val fragment = target as FaceDetailFragment
                    val context = fragment.requireContext()
                    val dialog = Dialog(context, R.style.AlertDialogCustom)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.dialog_restore_default_wf)
                    val btnOk = dialog.findViewById<TextView>(R.id.btn_ok)
                    val btnCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
                    btnOk.setOnClickListener(RestoreDefaultFaceClickListener(dialog, context))
                    btnCancel.setOnClickListener(DismissDialogClickListener(dialog))
                    dialog.show()
                }
                1 -> {
                    // Favorite
                    val fragment = target as FaceDetailFragment
                    // Reads the same joined id list that onViewCreated used for the initial icon.
                    val favoriteStr: String? = PrefHelper.getStringVal("FAVORITES_IDS", "")
                    val favoriteIds: MutableList<String> = ArrayList(
                        listOf(
                            *TextUtils.split(favoriteStr, "\u201a\u2017\u201a"))
                    )
                    // If the id is present it is removed and the normal icon is shown; if absent
                    // it is added, with the selected icon and a toast.
                    if (favoriteIds.contains(fragment.face.id)) {
                        favoriteIds.remove(fragment.face.id)
                        (fragment.findCachedView(R.id.ivFavorite) as ImageView?)!!
                            .setImageDrawable(ContextCompat.getDrawable(fragment.requireContext(),
                                R.drawable.ic_favorites_normal))
                        (fragment.findCachedView(R.id.ivFavorite) as ImageView?)!!
                            .setBackgroundResource(R.drawable.bg_favorite)
                    } else {
                        favoriteIds.add(fragment.face.id)
                        (fragment.findCachedView(R.id.ivFavorite) as ImageView?)!!.setImageDrawable(
                            ContextCompat.getDrawable(fragment.requireContext(),
                                R.drawable.ic_favorites_selected)
                        )
                        (fragment.findCachedView(R.id.ivFavorite) as ImageView?)!!
                            .setBackgroundResource(R.drawable.bg_favorite_selected)
                        Toasty.success(
                            fragment.requireContext(),
                            fragment.getString(R.string.added_to_favorites)
                        )
                            .show()
                    }
                    // The whole list is saved after either change, joined with the same separator
                    // used for splitting.
                    PrefHelper.putString(
                        "FAVORITES_IDS",
                        TextUtils.join("\u201a\u2017\u201a", favoriteIds.toTypedArray())
                    )
                }
                // Codes 2 and 3 do the same thing; they come from the premium-face branch and the
                // daily-limit branch.
                2 -> {
                    (target as MainActivity?)?.launchProPurchase()
                }
                3 -> {
                    (target as MainActivity?)?.launchProPurchase()
                }
            }
        }
    }

    /**
     * Per-build folder number from preferences; each check applies only to its own TYPE_NAME. A
     * value of 0, stored or default, returns an empty string, which callers treat as no folder
     * level.
     */
    private fun getFolderNumber(): String {
        var folderNumber = "0"
        if ((BuildConfig.TYPE_NAME == "trex" && PrefHelper.contains("TREX_FOLDER_NUMBER")))
            folderNumber = PrefHelper.getInt("TREX_FOLDER_NUMBER").toString()
        if ((BuildConfig.TYPE_NAME == "bip" && PrefHelper.contains("BIP_FOLDER_NUMBER")))
            folderNumber = PrefHelper.getInt("BIP_FOLDER_NUMBER").toString()
        if ((BuildConfig.TYPE_NAME == "gtr2" && PrefHelper.contains("GTR2_FOLDER_NUMBER")))
            folderNumber = PrefHelper.getInt("GTR2_FOLDER_NUMBER").toString()
        if ((BuildConfig.TYPE_NAME == "gts2" && PrefHelper.contains("GTS2_FOLDER_NUMBER")))
            folderNumber =  PrefHelper.getInt("GTS2_FOLDER_NUMBER").toString()
        return if (folderNumber == "0") "" else folderNumber
    }

    /**
     * The id used as both folder name and file name: a fixed default unless the preference for
     * this build type exists.
     */
    private fun getWatchFaceId(): String {
        var wfId = "11a401b6f49d34cc6d5990eb2b6838dd"
        if ((BuildConfig.TYPE_NAME == "gtr" && PrefHelper.contains("GTR_WATCH_FACE_ID")))
            wfId = PrefHelper.getStringVal("GTR_WATCH_FACE_ID")
        if ((BuildConfig.TYPE_NAME == "gts2" && PrefHelper.contains("GTS2_WATCH_FACE_ID")))
            wfId = PrefHelper.getStringVal("GTS2_WATCH_FACE_ID").toString()
        if ((BuildConfig.TYPE_NAME == "trex" && PrefHelper.contains("TREX_WF_ID")))
            wfId = PrefHelper.getStringVal("TREX_WF_ID").toString()
        if ((BuildConfig.TYPE_NAME == "bip" && PrefHelper.contains("BIP_WF_ID")))
            wfId = PrefHelper.getStringVal("BIP_WF_ID").toString()
        return wfId
    }

    /**
     * Package folder under Android/data used as the target root; only bip builds can override it.
     */
    private fun getZeppPackageName(): String {
        var approot = "com.huami.watch.hmwatchmanager"
        if ((BuildConfig.TYPE_NAME == "bip" && PrefHelper.contains("BIP_ZEPP_PACKAGE_NAME"))) {
            approot = PrefHelper.getStringVal("BIP_ZEPP_PACKAGE_NAME").toString()
        }
        return approot
    }

    private fun runKtorDownload(
        stream: OutputStream, downloadUrl: String,
        destFileName: String
    ) {
        // A new client per download, closed when it ends. Results are collected on IO and switched
        // to Main because views may only be touched on the main thread. The screen may be gone by
        // then, so its views and context are looked up as optional.
        val client: HttpClient = HttpClient(Android)
        // The launch returns at once, so callers continue while the download runs.
        CoroutineScope(Dispatchers.IO).launch {
            // collect suspends until the download flow ends, so close below runs only after the
            // last result.
            client.downloadFile(downloadUrl, stream).collect { result ->
                withContext(Dispatchers.Main) {
                    when (result) {
                        is DownloadResult.Started -> {
                            (findCachedView(R.id.btn_download) as? Button)?.visibility = View.GONE
                            (findCachedView(R.id.rlProgressBar) as? RelativeLayout)?.visibility = View.VISIBLE
                            (findCachedView(R.id.tvPercentCount) as? TextView)?.text = "0%"
                        }
                        is DownloadResult.Success -> {
                            (findCachedView(R.id.btn_download) as? Button)?.visibility = View.VISIBLE
                            (findCachedView(R.id.rlProgressBar) as? RelativeLayout)?.visibility = View.GONE
                            (findCachedView(R.id.progressBar) as? ProgressBar)?.progress = 0
                            (findCachedView(R.id.tvPercentCount) as? TextView)?.text = "0%"
                            // free downloads left; when none are left the waiting time starts
                            val countdown = PrefHelper.getInt("FREE_USER_DOWNLOAD_COUNTDOWN", 3) - 1
                            // Each success uses one free download, e.g. 3 becomes 2. When it
                            // reaches 0 the time is stored and the count goes back to 3, which
                            // starts the 24-hour limit checked in onViewCreated.
                            PrefHelper.putInt("FREE_USER_DOWNLOAD_COUNTDOWN", countdown)
                            if (countdown == 0) {
                                val currentMillis = System.currentTimeMillis()
                                PrefHelper.prefs().sharedPreferences.edit()
                                    .putLong("FREE_USER_LAST_DOWNLOAD_TIME_IN_MILLI", currentMillis).apply()
                                PrefHelper.putInt("FREE_USER_DOWNLOAD_COUNTDOWN", 3)
                            }
                            // The toast and the guide dialog are shown only while the fragment
                            // still has a context.
                            if (context != null) {
                                Toasty.success(requireContext(), getString(R.string.download_succeed)).show()
                                showInstallGuideDialog(destFileName)
                            }
                            (findCachedView(R.id.btn_download) as? Button)?.setBackgroundResource(R.drawable.btn_green_rounded)
                            (findCachedView(R.id.btn_download) as? Button)?.text = getString(R.string.download_succeed)
                            (findCachedView(R.id.btn_download) as? Button)?.setOnClickListener {
                                // After a success the button reopens the guide instead of
                                // downloading again.
                                showInstallGuideDialog(destFileName)
                            }
                        }
                        is DownloadResult.Error -> {
                            (findCachedView(R.id.btn_download) as? Button)?.visibility = View.VISIBLE
                            (findCachedView(R.id.rlProgressBar) as? RelativeLayout)?.visibility = View.GONE
                            // The error toast is skipped when the fragment is detached.
                            context?.let { Toasty.error(it, getString(R.string.download_error_try_again)).show() }
                        }
                        is DownloadResult.Progress -> {
                            (findCachedView(R.id.progressBar) as? ProgressBar)?.progress = result.progress
                            (findCachedView(R.id.tvPercentCount) as? TextView)?.text = "${result.progress}%"
                        }
                    }
                }
            }
            // Closes this download's client once collection has ended.
            client.close()
        }
    }

    /**
     * Shows how to sync the downloaded file, using a huawgt-only layout or a shared one adjusted
     * per build type and folder number.
     */
    private fun showInstallGuideDialog(destFileName: String) {
        if (BuildConfig.TYPE_NAME == "huawgt") {
            val ctx = requireContext()
            // Drops the last four characters, e.g. "abc.hwt" gives "abc"; the name must be at
            // least four characters long.
            val codeName = destFileName.substring(0, destFileName.length - 4)
            val dialog = Dialog(ctx, R.style.AlertDialogCustom)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_guide_sync_huawgt)
            val ivBase = dialog.findViewById<ImageView>(R.id.iv_base)
            // On R and later the base image is replaced; older versions keep the layout's image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ivBase.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.installation_guide_huawgt))
            }
            val tvSyncStep3 = dialog.findViewById<TextView>(R.id.tv_guide_step_3)
            tvSyncStep3.text = ctx.getString(R.string.sync_gt_step_3, codeName)
            val btnOpenMiFit = dialog.findViewById<Button>(R.id.btn_open_mifit)
            val tvApplyNewWf = dialog.findViewById<TextView>(R.id.tv_appy_new_wf)
            tvApplyNewWf.underline()
            tvApplyNewWf.setOnClickListener(HuaweiApplyFaceClickListener(ctx))
            btnOpenMiFit.setOnClickListener(HuaweiOpenAppClickListener(dialog, ctx))
            dialog.show()
            return
        }

        val ctx = requireContext()
        val dialog: Dialog = Dialog(ctx, R.style.AlertDialogCustom)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_guide_sync_android11)

        val tvWatchTutorial = dialog.findViewById<TextView>(R.id.tv_open_youtube)
        val btnOpenMiFit = dialog.findViewById<Button>(R.id.btn_open_mifit)
        val ivBase = dialog.findViewById<ImageView>(R.id.iv_base)
        val rlNotice = dialog.findViewById<RelativeLayout>(R.id.rlNotice)
        val tvNotice = dialog.findViewById<TextView>(R.id.tv_notice)
        // Folder number 200 on trex switches to another guide image.
        if (BuildConfig.TYPE_NAME == "trex" && PrefHelper.getInt("TREX_FOLDER_NUMBER", -1) == 200) {
            ivBase.setImageResource(R.drawable.install_guide_dialog_trexpro)
        }
        // Folder number 69 on bip adds the reset-to-stock notice, another image and a different
        // label on the open button.
        if (BuildConfig.TYPE_NAME == "bip" && PrefHelper.getInt("BIP_FOLDER_NUMBER", -1) == 69) {
            rlNotice.visibility = View.VISIBLE
            tvNotice.text = ctx.getString(R.string.reset_to_stock_wf_first)
            ivBase.setImageResource(R.drawable.installation_guide_bipuupro)
            btnOpenMiFit.text = ctx.getString(R.string.open_zepp)
        }

        // Tutorial id per build type; when none applies, the tutorial link keeps the visibility
        // the layout gives it.
        var version = ""
        if (BuildConfig.TYPE_NAME == "gtr2") version = "4gyO-5pSPtM"
        if (BuildConfig.TYPE_NAME == "gts") version = "9TUrDuvM5ZQ"
        if (BuildConfig.TYPE_NAME == "trex") version = "yoWaQTgkVLU"
        if (BuildConfig.TYPE_NAME == "bip" && PrefHelper.getInt("BIP_FOLDER_NUMBER", -1) == 69) version = "z2U0N3GtmsM"
        if (version != "") {
            tvWatchTutorial.visibility = View.VISIBLE
            tvWatchTutorial.underline()
            tvWatchTutorial.setOnClickListener(OpenTutorialClickListener(ctx, version))
        }

        // The open button always goes to OpenMiFitClickListener, even when its label was changed
        // above.
        btnOpenMiFit.setOnClickListener(OpenMiFitClickListener(dialog, ctx))
        dialog.show()
    }

    /**
     * Brings the open screen to the stored pro state: the free-user alert and the download button.
     */
    fun updateProState() {
        // setupDownloadButton resets the button's text and listener, replacing the purchase
        // listener that onViewCreated may have set.
        updateFreeUserAlert()
        setupDownloadButton()
    }

    /**
     * Only toggles the banner container; it does not request a new banner.
     */
    fun updateAdsState() {
        (findCachedView(R.id.flBannerContainer) as FrameLayout).visibility =
            if (AdConfig.isAdEnabled()) View.VISIBLE else View.GONE
    }

    /**
     * Static accessors that give other classes the fragment's private analytics, face and back
     * navigation.
     */
    companion object {
        @JvmStatic fun analyticsOf(fragment: FaceDetailFragment): FirebaseAnalytics = fragment.analytics
        @JvmStatic fun watchFaceOf(fragment: FaceDetailFragment): WatchFaceItem = fragment.face
        @JvmStatic fun navigateBackOf(fragment: FaceDetailFragment) = fragment.navigateBack()
    }
}
