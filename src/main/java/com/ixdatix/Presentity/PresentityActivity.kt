/*
 * The main screen activity checks the saved settings when it is created. If they are complete, it
 * starts a permission chain: the notification permission on Android 13 and later, then the
 * contacts write permission, then the contacts read permission. Rationale dialogs report the
 * user's choice back through processPermissionRationalResponse, keyed by their fragment tag, which
 * picks the next step. On each start the launch intent is handled at most once per activity,
 * guarded by a flag that is saved across recreation, and tel: or app-scheme URIs are sent to the
 * dialer. The activity also hosts the menu list fragment and an options menu whose items depend on
 * logon state, features and run configuration.
 */
package com.ixdatix.Presentity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.debug.RunConfiguration
import com.ixdatix.Presentity.databinding.MainBinding
import com.ixdatix.Presentity.dialogs.SelectCallToTransferDialog
import com.ixdatix.Presentity.dialogs.ToastBuilder
import com.ixdatix.Presentity.login.AboutDialog
import java.util.Locale

class PresentityActivity : PresentityFragmentActivityBase() {
    private lateinit var _binding: MainBinding
    /**
     * Set once the launch intent has been processed and restored from the saved bundle in
     * onCreate, so recreating the activity, for example on rotation, does not open the dialer
     * again for the same intent.
     */
    private var _startupIntentHandled = false

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires; the callback ignores the grant result and moves on to
     * contacts.
     */
    private val requestNotificationsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        requestContactPermissions()     // No issue if granted or denied
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        _binding = MainBinding.inflate(LayoutInflater.from(this))
        setContentView(_binding.root)

        // Always enable status fragment for Main Activity
        setEnableStatusFragment(true)
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            _startupIntentHandled = savedInstanceState.getBoolean("START_INTENT_HANDLED", false)
        }

        // finish() does not return early, so the settings load and permission requests below still
        // run in this call.
        if (PresentityApplication.instance().shouldShutdown()) {
            finish()    // Shutdown was requested
        }

        val presentitySettings = PresentitySettings
        val localSettings = presentitySettings.load(applicationContext)

        // The extension is set and the permission chain started only when the stored settings meet
        // the minimum; otherwise the forced login editor opens and no permission is requested from
        // here.
        if (presentitySettings.hasMinimumConfiguration(localSettings)) {
            PresentityApplication.instance().appUser.setExtension(localSettings.extension)
            requestPostNotificationsPermission()
        } else {
            IntentUtils.Settings.showEditLoginInfoForced(this)
        }
    }

    /**
     * skipRationale is true when the user has already accepted the rationale dialog or the chain
     * is re-entered, so the explanation is not shown twice in a row. Below API 33 notifications
     * need no runtime grant and the chain goes straight to contacts.
     */
    internal fun requestPostNotificationsPermission(skipRationale: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!skipRationale && ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            ) {
                showNotificationsPermissionRationale()
            } else if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                requestContactPermissions()
            } else {
                // No issues if granted or denied
                requestNotificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            requestContactPermissions()
        }
    }

    /**
     * Each call handles at most one missing permission. Write is checked first, and read only once
     * write is granted. If both are granted, nothing happens. Both direct requests use request
     * code 1.
     */
    internal fun requestContactPermissions(skipRationale: Boolean = false) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (!skipRationale && ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_CONTACTS
                )
            ) {
                showExplainRequireContactWritePermissions()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_CONTACTS),
                    1
                )
            }
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (!skipRationale && ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_CONTACTS
                )
            ) {
                showExplainRequireContactReadPermissions()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.READ_CONTACTS),
                    1
                )
            }
        }
    }

    /**
     * Rationale helpers show a RequestPermissionFragment whose tag is the key later matched in
     * processPermissionRationalResponse. Exceptions from show(), such as a commit after the state
     * is saved, are swallowed, and then the chain stops at this point.
     */
    private fun showExplainRequireContactWritePermissions() {
        try {
            // The message is the shared contact-permission string with a literal English suffix
            // appended, so only the resource part is localized.
            val dialog = RequestPermissionFragment.newInstance(
                getString(R.string.request_contact_permission_general) +
                        " for writing",
                false
            )
            dialog.show(supportFragmentManager, "explain_contact_write_permissions")
        } catch (ignored: Exception) {
        }
    }

    private fun showExplainRequireContactReadPermissions() {
        try {
            val dialog = RequestPermissionFragment.newInstance(
                getString(R.string.request_contact_permission_general) +
                        " for reading",
                false
            )
            dialog.show(supportFragmentManager, "explain_contact_read_permissions")
        } catch (ignored: Exception) {
        }
    }

    private fun showNotificationsPermissionRationale() {
        try {
            val rationale = getString(R.string.request_notification_permission_rationale)

            val dialog = RequestPermissionFragment.newInstance(
                rationale,
                false
            )
            dialog.show(supportFragmentManager, "explain_post_notification_permissions")
        } catch (ignored: Exception) {
        }
    }

    /**
     * The tags must match those passed to show() in the rationale helpers. A declined notification
     * rationale still moves on to contacts. A declined write or read rationale ends the chain.
     */
    internal fun processPermissionRationalResponse(
        requestTag: String, positiveResponse: Boolean
    ) {
        // A declined notification rationale still continues to contacts. A declined contacts
        // rationale requests nothing further.
        if (requestTag == "explain_post_notification_permissions") {
            if (positiveResponse) {
                requestPostNotificationsPermission(true)
            } else {
                requestContactPermissions()
            }
        } else if (requestTag == "explain_contact_write_permissions") {
            if (positiveResponse) {
                requestContactPermissions(true)
            }
        } else if (requestTag == "explain_contact_read_permissions") {
            if (positiveResponse) {
                requestContactPermissions(true)
            }
        }
    }

    /**
     * Each of request codes 3, 2 and 1 re-enters the chain with skipRationale set; for example,
     * code 3 retries the notification step without showing its explanation again. Other codes go
     * to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            3 -> {
                requestPostNotificationsPermission(true)
            }

            2 -> {
                requestContactPermissions(true)
            }

            1 -> {
                requestContactPermissions(true)
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty()) {
                    val writePermission = grantResults[0]
                }
            }

            2 -> {
                if (grantResults.isNotEmpty()) {
                    // Write Contacts
                    val writePermission = grantResults[0]

                    if (grantResults.size > 1) {
                        // Read Contacts
                        val readPermission = grantResults[1]
                    }
                }
            }
        }

        // Every request code, including 1 and 2, is also forwarded to the base implementation.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()

        // The shutdown check repeats here because a stopped activity can start again without
        // passing through onCreate.
        if (PresentityApplication.instance().shouldShutdown()) {
            finish()    // Shutdown was requested
        }

        // Runs on every start, but the flag limits real handling to the first.
        processStartupIntent()
    }

    private fun processStartupIntent() {
        // The flag is set before any dispatch, so an unsupported or failing URI is not retried on
        // a later start.
        if (!_startupIntentHandled) {
            _startupIntentHandled = true
            val intent = this.intent
            // A missing intent or action becomes an empty string, which never matches ACTION_VIEW,
            // so nothing is done.
            val intentAction = intent?.action ?: ""

            if (Intent.ACTION_VIEW.equals(intentAction, ignoreCase = true)) {
                val launchUri = intent?.data
                val scheme = launchUri?.scheme

                // A VIEW without data or scheme shows a warning, while a scheme that is neither
                // tel nor the app scheme is ignored silently.
                if (launchUri == null || scheme == null || scheme.isEmpty()) {
                    ToastBuilder.showWarning(this, "Unsupported scheme specified in launcher uri")
                } else if ("tel".equals(scheme, ignoreCase = true)) {
                    processTelUri(launchUri)
                } else if (scheme.equals(getString(R.string.app_scheme), ignoreCase = true)) {
                    processAppUri(launchUri)
                }
            }
        }
    }

    private fun processTelUri(launchUri: Uri) {
        // The whole URI string is lowercased and every "tel:" is removed. For example,
        // "TEL:5551234" becomes "tel:5551234" and then "5551234". The emptiness check runs on the
        // string before this stripping.
        val destination = launchUri.toString()

        if (destination.isNotEmpty()) {
            IntentUtils.Calls.showApplicationDialer(
                this,
                destination.lowercase(Locale.ROOT).replace("tel:", ""),
                null
            )
        }
    }

    /**
     * Expects a URI like "<app scheme>://...?action=call&destination=200&name=Desk", which opens
     * the dialer for 200 with button name Desk. A missing destination or name is passed on as
     * null. A URI with no query returns without any warning.
     */
    private fun processAppUri(launchUri: Uri) {
        val query = launchUri.query
        if (query.isNullOrEmpty()) {
            return
        }

        val action = launchUri.getQueryParameter("action")

        // A missing action is null and does not match "call", so it gets the unsupported-action
        // warning.
        if ("call".equals(action, ignoreCase = true)) {
            val destination = launchUri.getQueryParameter("destination")
            val callButtonName = launchUri.getQueryParameter("name")

            IntentUtils.Calls.showApplicationDialer(
                this, destination, callButtonName
            )
        } else {
            ToastBuilder.showWarning(this, "Unsupported action specified as launch uri")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            // The flag is written before super saves the rest of the state. If anything throws,
            // super is skipped and the exception is dropped.
            outState.putBoolean("START_INTENT_HANDLED", _startupIntentHandled)
            super.onSaveInstanceState(outState)
        } catch (ignored: Exception) {
        }
    }

    override fun initFragments(
        savedInstanceState: Bundle?,
        fragmentTransaction: FragmentTransaction
    ) {
        // Fragments are set up only on a fresh creation; after recreation the fragment manager
        // restores the existing list fragment itself.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            // The "LIST_FRAGMENT" tag lets this lookup find a fragment that was already added.
            var menuListFragment = fragmentManager.findFragmentByTag(
                "LIST_FRAGMENT"
            )

            if (menuListFragment == null) {
                menuListFragment = PresentityMenuListFragment.newInstance()

                fragmentTransaction.replace(
                    R.id.mainListView,
                    menuListFragment,
                    "LIST_FRAGMENT"
                )
            } else {
                fragmentTransaction.replace(
                    R.id.mainListView,
                    menuListFragment,
                    "LIST_FRAGMENT"
                )
            }
        }
    }

    fun showSelectCallToTransferDialog() {
        val dialog = SelectCallToTransferDialog.newInstance()
        // This tag is how the transfer dialog can be found again in the fragment manager.
        dialog.show(supportFragmentManager, "com.ixdatix.Presentity.dialogs.SELECT_CALL_TO_TRANSFER_DIALOG")
    }

    private fun startConfigurationActivity() {
        IntentUtils.Settings.showEdit(this)
    }

    /**
     * Every id returns null, so legacy showDialog calls get no dialog from this activity.
     */
    override fun onCreateDialog(id: Int, args: Bundle): Dialog? {
        return null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.presentity_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(R.id.edit_schedule)
        var enabled = false

        // The schedule item is visible only when the user is logged on and features are loaded
        // with enableWorkSchedule true; a null features object hides it.
        if (PresentityApplication.instance().isLoggedOn) {
            val appFeatures = PresentityApplication.instance().features
            enabled = appFeatures?.enableWorkSchedule == true
        }
        menuItem.setVisible(enabled)

        // The About item appears only in white-label builds.
        menu.findItem(R.id.about).setVisible(RunConfiguration.isWhiteLabelApp)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.preferences -> {
                startConfigurationActivity()
            }

            R.id.refresh -> {
                // Returning false without calling super leaves refresh to other handlers, such as
                // fragment menu callbacks.
                return false
            }

            R.id.edit_quickbutton -> {
                IntentUtils.QuickButtons.show(this)
            }

            R.id.edit_schedule -> {
                IntentUtils.Schedule.show(this)
            }

            R.id.help -> {
                IntentUtils.showWebPage(this, RunConfiguration.userguideUri)
            }

            R.id.about -> {
                showAboutDialog()
            }

            android.R.id.home -> {
                // Home is not consumed here while the dialer fragment is visible. In every other
                // case it goes to the base class.
                val fragment = supportFragmentManager.findFragmentByTag(
                    "com.ixdatix.Presentity.DIALER_FRAGMENT"
                ) as? DialerFragment

                if (fragment != null && fragment.isVisible) {
                    return false
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("CommitTransaction")
    private fun showAboutDialog() {
        val fragmentManager = supportFragmentManager
        // When no dialog with this tag exists, a new cancelable one is added through a
        // transaction. Otherwise the existing instance is shown again under the same tag.
        val dialog = fragmentManager.findFragmentByTag("ABOUT_FRAGMENT") as? AboutDialog

        if (dialog == null) {
            val aboutDialog = AboutDialog.newInstance()

            aboutDialog.isCancelable = true
            fragmentManager.beginTransaction().add(
                aboutDialog,
                "ABOUT_FRAGMENT"
            ).commit()
        } else {
            dialog.show(fragmentManager, "ABOUT_FRAGMENT")
        }
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog, args: Bundle) {
        // Only dialog id 2 is changed: its message becomes the host-error text passed in args. A
        // missing extra yields a null message.
        if (id == 2) {
            (dialog as? AlertDialog)?.setMessage(
                args.getString(
                    "com.ixdatix.presentity.UnknownHostErrorDialogExtra"
                )
            )
        }
        super.onPrepareDialog(id, dialog, args)
    }

    companion object
}
