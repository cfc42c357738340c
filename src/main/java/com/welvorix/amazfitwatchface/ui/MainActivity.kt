/*
 * Hosts navigation and runs a startup chain of dialogs: onCreate checks legacy storage
 * permissions, onRequestPermissionsResult moves on to requestStorageAccess, which on Android 10
 * and later gets a persisted grant on the primary:Android tree through the picker and
 * onActivityResult, and the chain ends in showDeviceSelectionDialogs. Each step that opens a
 * dialog stops there and resumes from that dialog's callback. State is shared through PrefHelper
 * keys: device choices, a launch counter that paces the donation and rating prompts, pro status
 * from BillingHelper, and sort and filter settings that the menu dialogs write and onDestroy
 * clears.
 */
package com.welvorix.amazfitwatchface.ui

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController
import app.watch.face.billing.BillingHelper
import app.watch.face.dialog.listener.SelectionListener
import app.watch.face.extensions.logEvent
import app.watch.face.extensions.underline
import app.watch.face.navigation.currentNavigationFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment
import com.welvorix.amazfitwatchface.ui.home.HomeFragment
import com.welvorix.gtswatchface.BuildConfig
import com.welvorix.gtswatchface.R
import util.prefs.PrefHelper

class MainActivity : AppCompatActivity(), BillingHelper.Listener {

    /**
     * Assigned in onCreateOptionsMenu and null until then, so onProStatusChanged reaches it only
     * through safe calls and skips the menu update if billing reports first.
     */
    var optionsMenu: Menu? = null
    lateinit var navController: NavController
    /**
     * Created in onCreate, where its billingClient is assigned after construction and before
     * startConnection; launchProPurchase and onSkuDetailsReceived depend on both being set.
     */
    lateinit var billingHelper: BillingHelper
    /**
     * The tree URI for primary:Android built in onCreate. onActivityResult accepts only this tree
     * from the picker.
     */
    var storageTreeUri: Uri? = null
    /**
     * Only requestStorageAccess sets this, and only to true, when it finds a persisted grant for
     * storageTreeUri. Nothing here resets it, so once true it stays true for the life of the
     * activity.
     */
    var hasStorageUriPermission = false

    /**
     * Built on first use, after the activity exists as a context; several dialogs instead fetch
     * their own instance into a local dialogAnalytics.
     */
    private val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }

    /**
     * Asks once for the watch size. The dialog opens only when the literal comparison holds and
     * CONPATIBLE_42MM has never been written. OK stays disabled until a radio is tapped, and OK
     * stores the choice and reloads the home list, so later launches skip the dialog.
     */
    private fun showHuaweiSizeDialog() {
        if ("gts" == "huawgt" && !PrefHelper.contains("CONPATIBLE_42MM")) {
            // Writes the preference before reloading, so the value is already saved when the home
            // list rebuilds.
            val huaweiSizeListener: (Boolean) -> Unit = { is42mm ->
                PrefHelper.putBoolean("CONPATIBLE_42MM", is42mm)
                refreshHomeFragment()
            }
            val dialogAnalytics = FirebaseAnalytics.getInstance(this)
            val dialog = Dialog(this, R.style.AlertDialogCustom)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_chose_huawei_size)
            // The dialog closes neither on an outside touch nor on back, so the only way out is
            // OK, which needs a size picked first.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            val btnOk = dialog.findViewById<Button>(R.id.btn_ok)
            val radio46mm = dialog.findViewById<RadioButton>(R.id.radio_46mm)
            val radio42mm = dialog.findViewById<RadioButton>(R.id.radio_42mm)

            // The start value comes from the stored preference with default false. Any radio tap
            // overwrites it before OK can be pressed.
            var isCompatible42mm = PrefHelper.getBoolean("CONPATIBLE_42MM", false)

            // OK starts disabled and only a radio click enables it, so every saved value comes
            // from an explicit choice.
            btnOk.isEnabled = false
            btnOk.isClickable = false
            radio46mm.setOnClickListener {
                isCompatible42mm = false
                // Each click unchecks the other radio itself, so at most one of the two stays
                // checked.
                radio42mm.isChecked = false
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            radio42mm.setOnClickListener {
                isCompatible42mm = true
                radio46mm.isChecked = false
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            btnOk.setOnClickListener {
                // The event name carries the choice: with isCompatible42mm true it is
                // dialog_ok_huawei_size_42mm, otherwise the suffix is 47mm.
                dialogAnalytics.logEvent("dialog_ok_huawei_size_${if (isCompatible42mm) "42mm" else "47mm"}", null)
                huaweiSizeListener.invoke(isCompatible42mm)
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Reloads only when the fragment returned by currentNavigationFragment is a HomeFragment. On
     * any other screen the call does nothing.
     */
    private fun refreshHomeFragment() {
        val currentFragment = currentNavigationFragment(supportFragmentManager)
        if (currentFragment is HomeFragment) {
            currentFragment.reloadWatchFaces()
        }
    }

    /**
     * Reads the nav host's first child fragment directly, unlike refreshHomeFragment. If the nav
     * host is missing, the safe-call chain gives null and nothing is reloaded.
     */
    private fun refreshNavHomeFragment() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            ?.childFragmentManager?.fragments?.get(0)
        if (currentFragment is HomeFragment) {
            currentFragment.reloadWatchFaces()
        }
    }

    /**
     * Second step of the startup chain. On Q and later it looks for a persisted grant on
     * storageTreeUri. If none exists, it explains, opens the folder picker and returns early, and
     * onActivityResult picks up from there. Below Q, or when the grant exists, it goes straight to
     * showDeviceSelectionDialogs.
     */
    private fun requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Compares each persisted grant with storageTreeUri for an exact URI match, and stops
            // at the first match.
            for (perm in contentResolver.persistedUriPermissions) {
                if (perm.uri == storageTreeUri) {
                    // Keeps only the read and write grant bits of this activity's launch intent
                    // and takes the grant again with them.
                    val takeFlags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    storageTreeUri?.let {
                        contentResolver.takePersistableUriPermission(it, takeFlags)
                    }
                    // Marking the grant as present skips the picker dialog below and lets device
                    // selection run right away.
                    hasStorageUriPermission = true
                    break
                }
            }

            if (!hasStorageUriPermission) {
                // Opens the tree picker with EXTRA_INITIAL_URI set to the primary:Android
                // document, so it starts in that folder. Request code 200 is the one
                // onActivityResult checks.
                val btnOkCallback = {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    intent.flags = 0
                    intent.putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents",
                            "primary:Android"
                        )
                    )
                    startActivityForResult(intent, 200)
                }
                val builder = AlertDialog.Builder(this)
                val view = LayoutInflater.from(this).inflate(R.layout.dialog_scope_storage_request_explain, null, false)
                val btnOk = view.findViewById<Button>(R.id.btn_ok)
                builder.setView(view)
                builder.setCancelable(true)
                val dialog = builder.create()
                // These calls on the created dialog override builder.setCancelable(true). Back and
                // outside touches can't close it, so OK, which launches the picker, is the only
                // exit.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                btnOk.setOnClickListener {
                    btnOkCallback.invoke()
                    dialog.dismiss()
                }
                dialog.show()
                // Returning here makes device selection wait for the picker result in
                // onActivityResult.
                return
            }
        }

        showDeviceSelectionDialogs()
    }

    /**
     * The order matters: storageTreeUri must be built before the permission branch, because
     * requestStorageAccess compares against it. RATING_COUNT is read for the donation check before
     * the rating block increments it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navController = findNavController(R.id.nav_host_fragment)

        // Remote config gets default settings. fetchAndActivate starts before setDefaultsAsync,
        // and its completion listener is empty, so nothing in this method waits on or reacts to
        // the fetch.
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = remoteConfigSettings { }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { }
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // A tree URI for the primary:Android folder of the external storage documents provider.
        // Both requestStorageAccess and onActivityResult compare picked or granted trees against
        // this exact value.
        storageTreeUri = DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents",
            "primary:Android"
        )

        // The toolbar background is replaced only when the literal comparison holds.
        if ("gts" == "trex")
            supportActionBar?.setBackgroundDrawable(getDrawable(R.drawable.toolbar_bg))

        // When the literal comparison holds, SELECTED_INSTALLATION_METHOD is written as 1 on every
        // start, overriding any stored value.
        if ("11a401b6f49d34cc6d5990eb2b6838dd" == "null") {
            PrefHelper.putInt("SELECTED_INSTALLATION_METHOD", 1)
        }

        // Both permissions must be granted. onRequestPermissionsResult checks their results at
        // positions 0 and 1, in this order.
        val permission = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Starts true, so devices below M, which have no runtime permissions, skip the request. On
        // M and later the first permission not granted makes it false and ends the scan.
        var hasPermission = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (perm in permission) {
                if (applicationContext.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false
                    break
                }
            }
        }

        // If a permission is missing, an explanation dialog comes first and its OK requests both
        // with code 100, so the chain continues in onRequestPermissionsResult. Otherwise it goes
        // on directly to requestStorageAccess.
        if (!hasPermission) {
            val btnOkCallback = {
                ActivityCompat.requestPermissions(this, permission, 100)
            }
            val builder = AlertDialog.Builder(this)
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_permission_explain, null, false)
            val btnOk = view.findViewById<Button>(R.id.btn_ok)
            builder.setView(view)
            builder.setCancelable(true)
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            btnOk.setOnClickListener {
                btnOkCallback.invoke()
                dialog.dismiss()
            }
            dialog.show()
        } else {
            requestStorageAccess()
        }

        // With the default 1 and one increment per launch, the prompt appears when RATING_COUNT is
        // 24, 48 and so on, unless DONT_ASK_DONATION_AGAIN is set. At 72 the count is also a
        // multiple of 9, so both this and the rating dialog open. The counter only advances in the
        // rating block, so once rating prompts are turned off this check keeps giving the same
        // result.
        if (!PrefHelper.getBoolean("DONT_ASK_DONATION_AGAIN") && PrefHelper.getInt("RATING_COUNT", 1) % 24 == 0) {
            analytics.logEvent("donation_show_suggest", null)

            // Logs the confirmation and opens the donation page in an external viewer. The donate
            // click doesn't dismiss the dialog, so it is still there when the user returns.
            val listener = {
                analytics.logEvent("donation_confirm_thank", null)
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.paypal.com/donate/?hosted_button_id=DONATE_BUTTON_ID")
                    )
                )
            }

            val dialogAnalytics = FirebaseAnalytics.getInstance(this)

            // Built as a bare Dialog with no title and the custom style, instead of through
            // AlertDialog.Builder like the permission dialogs.
            val dialog = Dialog(this, R.style.AlertDialogCustom)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_suggest_donation)
            val btnDonate = dialog.findViewById<ImageView>(R.id.btn_coffee)
            val btnClose = dialog.findViewById<TextView>(R.id.btn_no_thanks)
            val btnDontAsk = dialog.findViewById<TextView>(R.id.btn_dont_ask)

            btnDonate.setOnClickListener {
                listener.invoke()
            }

            // Sets DONT_ASK_DONATION_AGAIN, which the condition above checks, so the prompt never
            // shows again. No thanks only dismisses it, and it returns at the next multiple of 24.
            btnDontAsk.setOnClickListener {
                dialogAnalytics.logEvent("donation_cancel", null)
                PrefHelper.putBoolean("DONT_ASK_DONATION_AGAIN", true)
                dialog.dismiss()
            }

            btnClose.setOnClickListener {
                dialogAnalytics.logEvent("donation_maybe_later", null)
                dialog.dismiss()
            }
            dialog.show()
        }

        // The rating prompt is skipped entirely while DONT_ASK_RATING_AGAIN is true, and then the
        // launch counter does not advance either.
        val isDontAskRatingAgain = PrefHelper.getBoolean("DONT_ASK_RATING_AGAIN")
        if (!isDontAskRatingAgain) {
            val rateCount = PrefHelper.getInt("RATING_COUNT", 1)
            // Shown when the count is a multiple of 9, for example 9, 18 or 27. The button opens
            // the store page for this app's own packageName.
            if (rateCount % 9 == 0) {
                analytics.logEvent("show_rating", "count", rateCount.toString())
                val builder = AlertDialog.Builder(this)
                val inflater = LayoutInflater.from(this)
                val view = inflater.inflate(R.layout.dialog_rating, null, false)
                val btnOk = view.findViewById<Button>(R.id.btn_ok)
                val btnCancel = view.findViewById<TextView>(R.id.btn_no_thanks)
                builder.setView(view)
                val dialog = builder.create()
                btnOk.setOnClickListener {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                    dialog.dismiss()
                }
                btnCancel.setOnClickListener {
                    dialog.dismiss()
                }
                dialog.show()
            }
            // The counter goes up on every launch where rating prompts are allowed, whether or not
            // a dialog was shown. No other code in this class changes it.
            PrefHelper.putInt("RATING_COUNT", rateCount + 1)
        }

        // BillingHelper takes this activity as its listener. Its client is then built with the
        // helper as purchases listener, which routes purchase updates back to it.
        billingHelper = BillingHelper(this, this, true)
        // enablePendingPurchases is called before build, as the billing library requires, and
        // startConnection runs only after the client has been assigned.
        billingHelper.billingClient = BillingClient.newBuilder(billingHelper.activity)
            .enablePendingPurchases()
            .setListener(billingHelper)
            .build()
        billingHelper.startConnection()

        // Shown on every start until the don't-show-again box is checked, and only while the
        // literal comparison holds. Its OK leads to showHuaweiSizeDialog, which has its own
        // once-only key.
        if ("gts" == "huawgt" && !PrefHelper.contains("CONFIRM_HEATH_ISTANLLED_BY_TAICHI")) {
            val listener = {
                showHuaweiSizeDialog()
            }

            val dialog = Dialog(this, R.style.AlertDialogCustom)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_confirm_heath_mod_installed)
            val tvDownloadLink = dialog.findViewById<TextView>(R.id.tv_download_health_app_link)
            val tvDownloadLinkBackup = dialog.findViewById<TextView>(R.id.tv_download_health_app_link_backup)
            val tvApplyNewWatchface = dialog.findViewById<TextView>(R.id.tv_appy_new_wf)

            tvDownloadLink.underline()
            tvDownloadLink.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/health-app")))
            }

            tvDownloadLinkBackup.underline()
            tvDownloadLinkBackup.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://mirror.example/health-app")))
            }

            tvApplyNewWatchface.underline()
            tvApplyNewWatchface.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/apply-watch-face")))
            }

            val btnOk = dialog.findViewById<Button>(R.id.btn_ok)
            val chxDonotShowAgain = dialog.findViewById<CheckBox>(R.id.chxbox_donot_show_again)

            // The key is written or removed as soon as the box toggles, not on OK. Unchecking the
            // box again before leaving brings the prompt back on the next launch.
            chxDonotShowAgain.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    PrefHelper.putBoolean("CONFIRM_HEATH_ISTANLLED_BY_TAICHI", true)
                } else {
                    PrefHelper.remove("CONFIRM_HEATH_ISTANLLED_BY_TAICHI")
                }
            }

            // OK always leads to the size dialog, but that dialog only opens if CONPATIBLE_42MM is
            // still unset.
            btnOk.setOnClickListener {
                listener.invoke()
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Does nothing when PRO_VERSION_IS_ACTIVATED is already true. Otherwise it logs the menu event
     * and hands off to BillingHelper.startPurchase.
     */
    fun launchProPurchase() {
        if (!PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED", false)) {
            analytics.logEvent("go_pro_by_menu", null)
            billingHelper.startPurchase()
        }
    }

    /**
     * Last step of the startup chain. Each block asks one device-model question, guarded by a
     * literal comparison and by its own preference key being absent, so a saved answer is never
     * asked for again. The blocks don't depend on each other, and the final GTR block is reached
     * only when the early return lets it through.
     */
    fun showDeviceSelectionDialogs() {
        if ("gts" == "bip" && !PrefHelper.contains("BIP_FOLDER_NUMBER")) {
            // Saves all four values, then derives BIP_PATH from the watch face id: gtsv2 only for
            // the one listed id, bipuupro for any other. It then reloads the home list.
            val onConfirmClick: (Int, String, String, String) -> Unit = { folderNumber, wfId, imgId, zeppPackageName ->
                PrefHelper.putInt("BIP_FOLDER_NUMBER", folderNumber)
                PrefHelper.putString("BIP_WF_ID", wfId)
                PrefHelper.putString("BIP_IMAGE_ID", imgId)
                PrefHelper.putString("BIP_ZEPP_PACKAGE_NAME", zeppPackageName)
                PrefHelper.putString(
                    "BIP_PATH",
                    if (wfId == "ebdf8d01ae673814b4b929829da36962") "gtsv2" else "bipuupro"
                )
                refreshNavHomeFragment()
            }
            val builder = AlertDialog.Builder(this)
            // Reuses the Huawei size layout and relabels its two radios with the bip and bipuupro
            // strings.
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_chose_huawei_size, null, false)
            val btnOk = view.findViewById<Button>(R.id.btn_ok)
            val radio46mm = view.findViewById<RadioButton>(R.id.radio_46mm)
            val radio42mm = view.findViewById<RadioButton>(R.id.radio_42mm)
            radio46mm.text = getString(R.string.bip)
            radio42mm.text = getString(R.string.bipuupro)
            builder.setView(view)
            builder.setCancelable(true)
            var bipFolderNumber = 0
            var bipWfId = ""
            var bipImageId = ""
            var bipZeppPackageName = ""
            radio46mm.setOnClickListener {
                radio42mm.isChecked = false
                // Each radio sets all four values together, so the last radio tapped decides what
                // OK saves.
                bipFolderNumber = 46
                bipWfId = "702859333"
                bipImageId = BuildConfig.BIP_IMAGE_ID
                bipZeppPackageName = BuildConfig.GTS2MINI_PACKAGE_NAME
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            radio42mm.setOnClickListener {
                radio46mm.isChecked = false
                bipFolderNumber = 42
                bipWfId = "1642"
                bipImageId = BuildConfig.BIPUU_IMAGE_ID
                bipZeppPackageName = BuildConfig.GTS3PRO_PACKAGE_NAME
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            val dialog = builder.create()
            // Closing by back or outside touch is turned off after create, overriding the
            // builder's setting, so each selection dialog ends only through OK.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            btnOk.setOnClickListener {
                onConfirmClick.invoke(bipFolderNumber, bipWfId, bipImageId, bipZeppPackageName)
                dialog.dismiss()
            }
            dialog.show()
        }

        if ("gts" == "gtr2" && !PrefHelper.contains("GTR2_FOLDER_NUMBER")) {
            // The object itself is an (Int) -> Unit, so it is invoked like the lambdas in the
            // other blocks. Unlike them, it stores the number without reloading the home list.
            val onConfirmClick = Gtr2FolderSaver
            val builder = AlertDialog.Builder(this)
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_chose_huawei_size, null, false)
            val btnOk = view.findViewById<Button>(R.id.btn_ok)
            val radio46mm = view.findViewById<RadioButton>(R.id.radio_46mm)
            val radio42mm = view.findViewById<RadioButton>(R.id.radio_42mm)
            radio46mm.text = getString(R.string.gtr2)
            radio42mm.text = getString(R.string.gtr2e)
            builder.setView(view)
            builder.setCancelable(true)
            // The radios set this to 2 or 3, and OK passes it unchanged to Gtr2FolderSaver.
            var gtr2FolderNumber = 0
            radio46mm.setOnClickListener {
                gtr2FolderNumber = 2
                radio42mm.isChecked = false
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            radio42mm.setOnClickListener {
                gtr2FolderNumber = 3
                radio46mm.isChecked = false
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)

            btnOk.setOnClickListener {
                onConfirmClick.invoke(gtr2FolderNumber)
                dialog.dismiss()
            }
            dialog.show()
        }

        if ("gts" == "gts2" && !PrefHelper.contains("GTS2_FOLDER_NUMBER")) {
            // Stores the folder number and the id string together. Like Gtr2FolderSaver, it
            // doesn't reload the home list.
            val onConfirmClick = Gts2WatchFaceSaver
            val builder = AlertDialog.Builder(this)
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_chose_gts2_type, null, false)
            val btnOk = view.findViewById<Button>(R.id.btn_ok)
            val radio1 = view.findViewById<RadioButton>(R.id.radioGTS2)
            val radio2 = view.findViewById<RadioButton>(R.id.radioGTS2E)
            val radio3 = view.findViewById<RadioButton>(R.id.radioGTS2Mini)
            builder.setView(view)
            builder.setCancelable(true)
            // The first and third radios both use folder 14 and differ only in the stored string,
            // while the second uses 15. The string is therefore what tells the first and third
            // choices apart.
            var gts2FolderNumber = 0
            var gts2FolderVersion = ""
            radio1.setOnClickListener {
                gts2FolderNumber = 14
                gts2FolderVersion = "14104444"
                radio2.isChecked = false
                radio3.isChecked = false
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            radio2.setOnClickListener {
                gts2FolderNumber = 15
                gts2FolderVersion = "14112672"
                radio1.isChecked = false
                radio3.isChecked = false
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            radio3.setOnClickListener {
                gts2FolderNumber = 14
                gts2FolderVersion = "25120295"
                radio1.isChecked = false
                radio2.isChecked = false
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            btnOk.setOnClickListener {
                onConfirmClick.invoke(gts2FolderNumber, gts2FolderVersion)
                dialog.dismiss()
            }
            dialog.show()
        }

        if ("gts" == "trex" && !PrefHelper.contains("TREX_FOLDER_NUMBER")) {
            // TREX_PATH follows the same rule as BIP_PATH: gtsv2 only for the listed id, trexpro
            // for any other. The home list is reloaded after saving.
            val onConfirmClick: (Int, String) -> Unit = { folderNumber, wfId ->
                PrefHelper.putInt("TREX_FOLDER_NUMBER", folderNumber)
                PrefHelper.putString("TREX_WF_ID", wfId)
                PrefHelper.putString(
                    "TREX_PATH",
                    if (wfId == "672c543f3dd3190e91fb4df744eae8aa") "gtsv2" else "trexpro"
                )
                refreshNavHomeFragment()
            }
            val builder = AlertDialog.Builder(this)
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_chose_huawei_size, null, false)
            val btnOk = view.findViewById<Button>(R.id.btn_ok)
            val radio46mm = view.findViewById<RadioButton>(R.id.radio_46mm)
            val radio42mm = view.findViewById<RadioButton>(R.id.radio_42mm)
            radio46mm.text = getString(R.string.trex)
            radio42mm.text = getString(R.string.trexpro)
            builder.setView(view)
            builder.setCancelable(true)
            // The radios set 46 or 42 together with a matching id string, and the last radio
            // tapped wins.
            var trexFolderNumber = 0
            var trexWfId = ""
            radio46mm.setOnClickListener {
                radio42mm.isChecked = false
                trexFolderNumber = 46
                trexWfId = "702870609"
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            radio42mm.setOnClickListener {
                radio46mm.isChecked = false
                trexFolderNumber = 42
                trexWfId = "1618"
                btnOk.isEnabled = true
                btnOk.isClickable = true
            }

            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            btnOk.setOnClickListener {
                onConfirmClick.invoke(trexFolderNumber, trexWfId)
                dialog.dismiss()
            }
            dialog.show()
        }

        // Everything after this serves only the GTR size choice. It runs only when the literal
        // comparison matches and CONPATIBLE_42MM is unset, and returns right away otherwise.
        if ("gts" != "gtr" ||
            PrefHelper.contains("CONPATIBLE_42MM")
        ) {
            return
        }
        // Maps the flag to one of two watch face ids and a one-element compatibility list: true
        // stores the 47mm code, false the 42mm one. Only the false case reloads the home list.
        val deviceSelectListener = object : SelectionListener {
            override fun onSelected(isChecked: Boolean) {
                val activatedCodes = ArrayList<String>()
                if (isChecked) {
                    PrefHelper.putString("GTR_WATCH_FACE_ID", "ba875bc2d220b545f0ed9a3b57acd014")
                    activatedCodes.add("47mm")
                } else {
                    PrefHelper.putString("GTR_WATCH_FACE_ID", "a76714d1315452adc239f988c48741b2")
                    activatedCodes.add("42mm")
                }
                // The list is joined with the same separator the filter dialog splits on. With a
                // single element no separator is added, so the stored value is just 47mm or 42mm.
                PrefHelper.putString("LIST_FILTER_COMPATIBLE", TextUtils.join("‚‗‚", activatedCodes.toTypedArray()))
                if (!isChecked) {
                    refreshHomeFragment()
                }
            }
        }
        val dialogAnalytics = FirebaseAnalytics.getInstance(this)
        val dialog = Dialog(this, R.style.AlertDialogCustom)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_chose_gtr_size)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        val btnOk = dialog.findViewById<Button>(R.id.btn_ok)
        // The size options are TextViews that use isSelected rather than a checked state, so the
        // choice lives only in isCompatible42mm until OK.
        val radio47mm = dialog.findViewById<TextView>(R.id.radio_47mm)
        val radio42mm = dialog.findViewById<TextView>(R.id.radio_42mm)

        var isCompatible42mm = PrefHelper.getBoolean("CONPATIBLE_42MM", false)

        // As in the Huawei dialog, OK stays disabled until one of the two options is clicked.
        btnOk.isEnabled = false
        btnOk.isClickable = false
        radio47mm.setOnClickListener {
            isCompatible42mm = true
            radio42mm.isSelected = false
            btnOk.isEnabled = true
            btnOk.isClickable = true
        }

        radio42mm.setOnClickListener {
            isCompatible42mm = false
            radio47mm.isSelected = false
            btnOk.isEnabled = true
            btnOk.isClickable = true
        }

        btnOk.setOnClickListener {
            // The event suffix follows isCompatible42mm, the same value that is then passed to the
            // listener.
            dialogAnalytics.logEvent("dialog_ok_gtr_size_${if (isCompatible42mm) "42mm" else "47mm"}", null)
            deviceSelectListener.onSelected(isCompatible42mm)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Builds billing flow parameters from the first SKU only and launches the flow. An empty list
     * does nothing, so no purchase screen appears.
     */
    override fun onSkuDetailsReceived(skuDetailsList: List<SkuDetails>) {
        if (skuDetailsList.isNotEmpty()) {
            val skuDetails = skuDetailsList[0]
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            billingHelper.billingClient.launchBillingFlow(billingHelper.activity, flowParams)
        }
    }

    override fun onProStatusChanged(isActive: Boolean) {
        // The pro entry is addressed by position 3 of top_menu, so reordering the menu changes
        // which item is edited here and in onCreateOptionsMenu.
        optionsMenu?.getItem(3)?.let {
            it.icon = ContextCompat.getDrawable(
                this,
                if (isActive) R.drawable.ic_diamond else R.drawable.ic_coin
            )
        }

        optionsMenu?.getItem(3)?.let {
            it.title = getString(
                if (isActive) R.string.pro_version else R.string.title_remove_ads
            )
        }

        // Saving the status lets launchProPurchase skip buying again and lets a later
        // onCreateOptionsMenu draw the correct icon even if the menu didn't exist yet.
        PrefHelper.putBoolean("PRO_VERSION_IS_ACTIVATED", isActive)

        // Only a FaceDetailFragment at position 0 of the nav host is notified. The empty check
        // keeps the lookup away from an empty fragment list.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        if (navHostFragment != null && !navHostFragment.childFragmentManager.fragments.isNullOrEmpty()) {
            val currentFragment = navHostFragment.childFragmentManager.fragments[0]
            if (currentFragment is FaceDetailFragment) {
                currentFragment.updateProState()
                currentFragment.updateAdsState()
            }
        }

        // Records the user type as PRO or FREE on every status report, including repeats of the
        // same value.
        analytics.logEvent("user_type", "user_type", if (isActive) "PRO" else "FREE")
    }

    /**
     * Runs again after every invalidateOptionsMenu from the filter dialogs, so the search icon
     * switches to its activated form once IS_ENABLE_SEARCH_MOD is true. Items are addressed by
     * position: 0, 1 and 3.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Saved before inflating. It is the same Menu object, so the later position lookups find
        // the inflated items.
        this.optionsMenu = menu
        menuInflater.inflate(R.menu.top_menu, menu)
        val proActivated = PrefHelper.getBoolean("PRO_VERSION_IS_ACTIVATED", false)
        optionsMenu?.getItem(3)?.let {
            it.icon = ContextCompat.getDrawable(
                this,
                if (proActivated) R.drawable.ic_diamond else R.drawable.ic_coin
            )
        }

        optionsMenu?.getItem(3)?.let {
            it.title = getString(
                if (proActivated) R.string.pro_version else R.string.title_remove_ads
            )
        }

        val filterEnabled = PrefHelper.getBoolean("IS_ENABLE_SEARCH_MOD", false)
        optionsMenu?.getItem(1)?.let {
            it.icon = ContextCompat.getDrawable(
                this,
                if (filterEnabled) R.drawable.ic_search_2_activated else R.drawable.ic_search_2
            )
        }

        optionsMenu?.getItem(1)?.let {
            it.title = getString(R.string.search)
        }

        optionsMenu?.getItem(0)?.let {
            it.icon = ContextCompat.getDrawable(
                this,
                R.drawable.ic_sort_down
            )
        }

        optionsMenu?.getItem(0)?.let {
            it.title = getString(R.string.title_language)
        }

        optionsMenu?.getItem(0)?.let {
            // Position 0 is hidden only when the literal comparison holds.
            it.isVisible = "gts" != "huawgt"
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * After each handled branch, control falls through to super, and its result is returned for
     * every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_favorite -> {
                analytics.logEvent("open_downloaded", null)
                navController.navigate(R.id.action_homeFragment_to_favoriteFragment, null)
            }
            R.id.remove_ads -> {
                launchProPurchase()
            }
            R.id.item_sort -> {
                // The picked row is saved only on OK, so cancelling leaves both sort keys
                // unchanged. The same index is read from sort_order and sort_order_val, so the two
                // arrays must match in order and length.
                var selectedId = PrefHelper.getInt("SELECTED_SORT_METHOD", 0)
                val arraySortTitle = resources.getStringArray(R.array.sort_order)
                val arraySortValues = resources.getStringArray(R.array.sort_order_val)
                val wrapper = ContextThemeWrapper(this, R.style.AlertDialogCustom)
                val builder = AlertDialog.Builder(wrapper)
                builder.setTitle(getString(R.string.title_sort_order))
                builder.setSingleChoiceItems(arraySortTitle, selectedId) { dialog, which ->
                    selectedId = which
                }
                builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
                    analytics.logEvent("filter_select_sort_method", null)
                    PrefHelper.putInt("SELECTED_SORT_METHOD", selectedId)
                    PrefHelper.putString("SELECTED_SORT_METHOD_VALUE", arraySortValues[selectedId])
                    refreshNavHomeFragment()
                }
                builder.setNegativeButton(getString(R.string.cancel)) { dialog, which ->

                }
                val dialog = builder.create()
                dialog.show()
            }
            R.id.item_filter -> {
                // When the literal comparison holds, a reduced dialog with only text and
                // digital/analog boxes is shown. Otherwise the full filter dialog is used.
                if ("gts" == "huawgt") {
                    val inflater = layoutInflater
                    val view = inflater.inflate(R.layout.dialog_huawfaces_search, null)
                    val edtSearch = view.findViewById<TextInputEditText>(R.id.edt_search_huawei)
                    val chxDigital = view.findViewById<CheckBox>(R.id.chk_btn_digital_hw)
                    val chxAnalog = view.findViewById<CheckBox>(R.id.chk_btn_analog_hw)
                    val btnNegative = view.findViewById<Button>(R.id.btn_cancel)
                    val btnPositive = view.findViewById<Button>(R.id.btn_ok)

                    var isDigitalChecked = PrefHelper.getBoolean("FILTER_DIGITAL", false)
                    var isAnalogChecked = PrefHelper.getBoolean("FILTER_ANALOG", false)
                    val searchValue = PrefHelper.getStringVal("FILTER_SEARCH_VALUE", null)

                    chxDigital.isChecked = isDigitalChecked
                    chxAnalog.isChecked = isAnalogChecked
                    edtSearch.setText(searchValue)
                    chxDigital.setOnCheckedChangeListener { buttonView, isChecked ->
                        isDigitalChecked = isChecked
                        chxAnalog.isChecked = false
                    }

                    chxAnalog.setOnCheckedChangeListener { buttonView, isChecked ->
                        isAnalogChecked = isChecked
                        chxDigital.isChecked = false
                    }
                    val wrapper = ContextThemeWrapper(this, R.style.AlertDialogCustom)
                    val builder = AlertDialog.Builder(wrapper)
                    builder.setView(view)
                    val dialog = builder.create()
                    btnPositive.setOnClickListener {
                        val searchedValue = edtSearch.text
                        // Saving always turns IS_ENABLE_SEARCH_MOD on, even with empty text and no
                        // boxes checked. invalidateOptionsMenu then redraws the search icon as
                        // activated.
                        PrefHelper.putString("FILTER_SEARCH_VALUE", searchedValue.toString())
                        PrefHelper.putBoolean("FILTER_DIGITAL", isDigitalChecked)
                        PrefHelper.putBoolean("FILTER_ANALOG", isAnalogChecked)
                        PrefHelper.putBoolean("IS_ENABLE_SEARCH_MOD", true)
                        invalidateOptionsMenu()
                        refreshNavHomeFragment()
                        dialog.dismiss()
                    }

                    btnNegative.setOnClickListener {
                        dialog.dismiss()
                    }

                    dialog.show()
                } else {
                    val inflater = layoutInflater
                    val view = inflater.inflate(R.layout.dialog_filter, null)
                    // Splits on the same separator used when the list is joined. An empty stored
                    // value gives an empty array.
                    val activatedList = TextUtils.split(PrefHelper.getStringVal("LIST_FILTER_COMPATIBLE", ""), "‚‗‚")
                    val activatedCodes = activatedList.asList()

                    // A mutable copy of the stored codes. Nothing in this dialog changes it, so OK
                    // writes back the same compatibility list.
                    val selectedCodes = ArrayList<String>(activatedCodes)

                    val edtSearch = view.findViewById<TextInputEditText>(R.id.edt_search)
                    val spinnerLanguage = view.findViewById<Spinner>(R.id.spinner_language)
                    val chxDigital = view.findViewById<TextView>(R.id.chk_btn_digital)
                    val chxAnalog = view.findViewById<TextView>(R.id.chk_btn_analog)
                    val chxDate = view.findViewById<TextView>(R.id.chk_date)
                    val chxSeconds = view.findViewById<TextView>(R.id.chk_seconds)
                    val chxStepCount = view.findViewById<TextView>(R.id.chk_step_count)
                    val chxPulse = view.findViewById<TextView>(R.id.chk_pulse)
                    val chxDistance = view.findViewById<TextView>(R.id.chk_distance)
                    val chxCalories = view.findViewById<TextView>(R.id.chk_calories)
                    val btnNegative = view.findViewById<Button>(R.id.btn_cancel)
                    val btnPositive = view.findViewById<Button>(R.id.btn_ok)

                    val arrTitle = resources.getStringArray(R.array.lang)
                    val arrValues = resources.getStringArray(R.array.lang_value)
                    // The spinner saves SELECTED_LANGUAGE and its value as soon as an item is
                    // selected, not on OK, so cancelling keeps the language. Index i is read from
                    // lang_value, so it must line up with lang.
                    val selectedPositionLanguage = PrefHelper.getInt("SELECTED_LANGUAGE", 0)

                    val langSpinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, arrTitle)
                    langSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinnerLanguage.adapter = langSpinnerAdapter
                    spinnerLanguage.setSelection(selectedPositionLanguage)
                    spinnerLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                            PrefHelper.putInt("SELECTED_LANGUAGE", i)
                            PrefHelper.putString("SELECTED_LANGUAGE_VALUE", arrValues[i])
                        }

                        override fun onNothingSelected(adapterView: AdapterView<*>?) {

                        }
                    }

                    val searchValue = PrefHelper.getStringVal("FILTER_SEARCH_VALUE", null)

                    // Each toggle starts from its saved flag, defaulting to false. All eight are
                    // reset to false in onDestroy.
                    var isDigitalChecked: Boolean = PrefHelper.getBoolean("FILTER_DIGITAL", false)
                    var isAnalogChecked: Boolean = PrefHelper.getBoolean("FILTER_ANALOG", false)
                    var isDateChecked: Boolean = PrefHelper.getBoolean("FILTER_DATE", false)
                    var isSecondsChecked: Boolean = PrefHelper.getBoolean("FILTER_SECONDS", false)
                    var isStepsChecked: Boolean = PrefHelper.getBoolean("FILTER_STEPS", false)
                    var isPulseChecked: Boolean = PrefHelper.getBoolean("FILTER_PULSE", false)
                    var isDistanceChecked: Boolean = PrefHelper.getBoolean("FILTER_DISTANCE", false)
                    var isCaloriesChecked: Boolean = PrefHelper.getBoolean("FILTER_CALORIES", false)

                    chxDigital.isSelected = isDigitalChecked
                    chxAnalog.isSelected = isAnalogChecked
                    chxDate.isSelected = isDateChecked
                    chxSeconds.isSelected = isSecondsChecked
                    chxStepCount.isSelected = isStepsChecked
                    chxPulse.isSelected = isPulseChecked
                    chxDistance.isSelected = isDistanceChecked
                    chxCalories.isSelected = isCaloriesChecked
                    edtSearch.setText(searchValue)

                    //region EVENT CHECK BOX
                    chxDigital.setOnClickListener {
                        // Each click flips its flag and shows it through isSelected. Nothing is
                        // saved until OK.
                        isDigitalChecked = !isDigitalChecked
                        chxDigital.isSelected = isDigitalChecked
                    }
                    chxAnalog.setOnClickListener {
                        isAnalogChecked = !isAnalogChecked
                        chxAnalog.isSelected = isAnalogChecked
                    }
                    chxDate.setOnClickListener {
                        isDateChecked = !isDateChecked
                        chxDate.isSelected = isDateChecked
                    }
                    chxSeconds.setOnClickListener {
                        isSecondsChecked = !isSecondsChecked
                        chxSeconds.isSelected = isSecondsChecked
                    }
                    chxStepCount.setOnClickListener {
                        isStepsChecked = !isStepsChecked
                        chxStepCount.isSelected = isStepsChecked
                    }
                    chxPulse.setOnClickListener {
                        isPulseChecked = !isPulseChecked
                        chxPulse.isSelected = isPulseChecked
                    }
                    chxDistance.setOnClickListener {
                        isDistanceChecked = !isDistanceChecked
                        chxDistance.isSelected = isDistanceChecked
                    }

                    chxCalories.setOnClickListener {
                        isCaloriesChecked = !isCaloriesChecked
                        chxCalories.isSelected = isCaloriesChecked
                    }
                    //endregion

                    val wrapper = ContextThemeWrapper(this, R.style.AlertDialogCustom)
                    val builder = AlertDialog.Builder(wrapper)
                    builder.setView(view)
                    val dialog = builder.create()
                    // OK saves the search text, the eight flags and the compatibility list, then
                    // turns search mode on. Cancel discards everything except the language the
                    // spinner already saved.
                    btnPositive.setOnClickListener {
                        val searchedValue = edtSearch.text
                        PrefHelper.putString("FILTER_SEARCH_VALUE", searchedValue.toString())
                        PrefHelper.putBoolean("FILTER_DIGITAL", isDigitalChecked)
                        PrefHelper.putBoolean("FILTER_ANALOG", isAnalogChecked)
                        PrefHelper.putBoolean("FILTER_DATE", isDateChecked)
                        PrefHelper.putBoolean("FILTER_SECONDS", isSecondsChecked)
                        PrefHelper.putBoolean("FILTER_STEPS", isStepsChecked)
                        PrefHelper.putBoolean("FILTER_PULSE", isPulseChecked)
                        PrefHelper.putBoolean("FILTER_DISTANCE", isDistanceChecked)
                        PrefHelper.putBoolean("FILTER_CALORIES", isCaloriesChecked)
                        PrefHelper.putBoolean("IS_ENABLE_SEARCH_MOD", true)
                        PrefHelper.putString("LIST_FILTER_COMPATIBLE", TextUtils.join("‚‗‚", selectedCodes))

                        // invalidateOptionsMenu makes onCreateOptionsMenu run again so the search
                        // icon shows the active state, and the home list then reloads with the new
                        // settings.
                        invalidateOptionsMenu()
                        refreshNavHomeFragment()
                        dialog.dismiss()
                    }

                    btnNegative.setOnClickListener {
                        dialog.dismiss()
                    }

                    dialog.show()

                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only request code 100 is handled. Both results must be granted to continue to
     * requestStorageAccess. Otherwise a non-cancellable dialog offers to ask again or to close the
     * activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                requestStorageAccess()
            } else {
                val btnExitCallback = {
                    finish()
                }
                // Asks again with the permissions passed to this callback and the same code, so
                // the result returns here. The loop repeats until both are granted or the user
                // exits.
                val btnOkCallback = {
                    ActivityCompat.requestPermissions(this, arrayOf(*permissions), 100)
                }
                val builder = AlertDialog.Builder(this)
                val view = LayoutInflater.from(this).inflate(R.layout.dialog_reject_revoke_or_exit, null, false)
                val btnCancelExit = view.findViewById<Button>(R.id.btn_cancel_exit)
                val btnOk = view.findViewById<Button>(R.id.btn_ok)
                builder.setView(view)
                builder.setCancelable(true)
                val dialog = builder.create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                btnCancelExit.setOnClickListener {
                    btnExitCallback.invoke()
                    dialog.dismiss()
                }
                btnOk.setOnClickListener {
                    btnOkCallback.invoke()
                    dialog.dismiss()
                }
                dialog.show()
            }
        }
    }

    /**
     * The picked tree must be storageTreeUri; it then gets a persisted read and write grant, and
     * leads to device selection. Another tree brings the request back. If the picker is cancelled
     * or returns no data, nothing further happens on this launch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (resultCode == RESULT_OK && requestCode == 200) {
            resultData?.data?.let {
                // Downloads are written under primary:Android, so any other tree is asked for again.
                if (it != storageTreeUri) return requestStorageAccess()
                // hasStorageUriPermission is not set here. A later requestStorageAccess call finds
                // this grant through persistedUriPermissions instead.
                val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                contentResolver.takePersistableUriPermission(
                    it,
                    takeFlags
                )
                showDeviceSelectionDialogs()
            }
        }
    }

    /**
     * Clears the session's search and filter state so the next start begins unfiltered. Text,
     * language, compatibility list and search mode are removed, and the eight toggles are set to
     * false, while the sort method is kept. onDestroy also runs when the activity is recreated,
     * for example on rotation, so the filters reset then as well.
     */
    override fun onDestroy() {
        super.onDestroy()
        PrefHelper.remove("LIST_FILTER_COMPATIBLE")
        PrefHelper.remove("SELECTED_LANGUAGE")
        PrefHelper.remove("SELECTED_LANGUAGE_VALUE")
        PrefHelper.remove("FILTER_SEARCH_VALUE")
        PrefHelper.remove("FILTER_CLOCK_TYPE")
        PrefHelper.remove("IS_ENABLE_SEARCH_MOD")
        PrefHelper.putBoolean("FILTER_DIGITAL", false)
        PrefHelper.putBoolean("FILTER_ANALOG", false)
        PrefHelper.putBoolean("FILTER_DATE", false)
        PrefHelper.putBoolean("FILTER_SECONDS", false)
        PrefHelper.putBoolean("FILTER_STEPS", false)
        PrefHelper.putBoolean("FILTER_PULSE", false)
        PrefHelper.putBoolean("FILTER_DISTANCE", false)
        PrefHelper.putBoolean("FILTER_CALORIES", false)
    }
}
