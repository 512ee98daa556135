/*
 * Hosts the settings screen. On a fresh start it adds the preference list fragment, then reads
 * launch extras to decide whether to open the login dialog, a forced PIN change, or a notice that
 * credentials changed on another device. Most dialogs are looked up by fragment tag and created
 * only when absent, otherwise re-shown, so repeated requests reuse one instance. Login runs
 * through the task callbacks: onPreExecuteLogin shows a verification progress dialog, onPostLogin
 * moves to the UI thread, and the internal handler clears progress and stale errors before either
 * relaunching the main activity or showing a mapped error. Logout progress values 1 and 2 swap the
 * login dialog for a logout progress dialog and later remove it.
 */
package com.ixdatix.Presentity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.data.SearchProvider
import com.ixdatix.Presentity.dialogs.CallRecordingSettingsDialog
import com.ixdatix.Presentity.dialogs.CallTransferSettingsDialog
import com.ixdatix.Presentity.dialogs.ChangePincodeDialogFragment
import com.ixdatix.Presentity.dialogs.ConnectionVerificationProgressDialog
import com.ixdatix.Presentity.dialogs.MessageDialog
import com.ixdatix.Presentity.dialogs.SelectSearchProviderDialog
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.login.AboutDialog
import com.ixdatix.Presentity.login.ForgotPasswordConfirmDialog
import com.ixdatix.Presentity.login.LoginDialog
import com.ixdatix.Presentity.login.LoginResult
import com.ixdatix.Presentity.login.LoginTaskFragment
import com.ixdatix.Presentity.login.LogoutResult
import com.ixdatix.Presentity.services.PhoneMonitorServiceImpl

/**
 * Implements the login task callbacks, search provider selection and fragment results, so the
 * dialogs and tasks it starts report back to this activity.
 */
class PreferenceActivity : PresentityFragmentActivityBase(), LoginTaskFragment.LoginTaskFragmentCallbacks, SelectSearchProviderDialog.OnProviderSelectedListener, FragmentResultListener {
    /**
     * Read from the launch intent in onCreate, and false unless the intent sets the flag. Only
     * newly created LoginDialog instances receive it through setExitOnAbort.
     */
    private var _exitOnAbort = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both values are set before super.onCreate runs, so they are already in place when the
        // base class's onCreate executes.
        enableStatusFragment = false
        setContentView(R.layout.preferences)
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        // Only on a fresh start. After recreation the fragment manager restores the existing
        // preference fragment, and adding another under the same tag would duplicate it.
        if (savedInstanceState == null) {
            var f = supportFragmentManager.findFragmentByTag("preference_fragment")
            if (f !is PreferenceFragment) {
                f = PreferenceFragment.newInstance()
                supportFragmentManager.beginTransaction().add(R.id.mainListView, f, "preference_fragment").commit()
            }
        }

        // Read on every creation, including recreation, because the activity keeps its original
        // intent.
        _exitOnAbort = intent.getBooleanExtra("com.ixdatix.presentity.preferenceactivity.FLAG_EXIT_ON_ABORT", false)

        // Keys are compared as exact strings. Any other value, including the empty default, opens
        // no extra dialog.
        val fragmentName = intent.getStringExtra("com.ixdatix.presentity.preferenceactivity.SHOW_FRAGMENT", "")
        when(fragmentName) {
            "com.ixdatix.presentity.preferenaceactivity.SHOW_LOGIN_DIALOG" -> showLoginDialog(false)
            "com.ixdatix.presentity.preferenceactivity.SHOW_CHANGE_PINCODE_DIALOG" -> {
                val settings = PresentitySettings.load()
                // A null login name becomes an empty string. The change is forced, passes no
                // settings, and ends the app if aborted.
                showChangePasswordDialog(settings.loginName ?: "", true, null, true)
            }
            "com.ixdatix.presentity.preferenaceactivity.SHOW_PIN_CHANGED_ON_OTHER_DEVICE" -> showCredentialsChangedOnOtherDeviceNotification()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen without the minimum configuration
        // reopens the login dialog.
        showLoginDialogIfNotLoggedin()
    }

    private fun showLoginDialogIfNotLoggedin() {
        if (haveMinimumConfig()) {
            // all is set
        } else {
            showLoginDialog(false)
        }
    }

    /**
     * Settings are loaded fresh on each call, so values saved by a completed login are seen.
     */
    private fun haveMinimumConfig(): Boolean {
        val settings = PresentitySettings.load()
        return settings.hasMinimumConfiguration
    }

    fun showForgotPasswordDialog(extension: String, serveraddress: String) {
        // The login dialog is removed first so the confirm dialog is not stacked over it. If the
        // user answers negatively, onFragmentResult brings login back.
        removeLoginDialog()

        var dlg = supportFragmentManager.findFragmentByTag("FORGOT_PASSWORD_CONFIRM_DIALOG") as? ForgotPasswordConfirmDialog
        if (dlg == null) {
            dlg = ForgotPasswordConfirmDialog.newInstance(extension, serveraddress)
            // The listener is registered with this activity as lifecycle owner before the dialog
            // is added, so results under this key reach onFragmentResult.
            supportFragmentManager.setFragmentResultListener("FORGOT_PASSWORD_CONFIRM_DIALOG", this, this)
            supportFragmentManager.beginTransaction().add(dlg, "FORGOT_PASSWORD_CONFIRM_DIALOG").addToBackStack("FORGOT_PASSWORD_CONFIRM_DIALOG").commit()
        } else {
            dlg.show(supportFragmentManager, "FORGOT_PASSWORD_CONFIRM_DIALOG")
        }
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        if (requestKey == "FORGOT_PASSWORD_CONFIRM_DIALOG") {
            // getInt yields 0 when the key is missing, and 0 never equals BUTTON_NEGATIVE (-2). A
            // negative answer reopens login only if the configuration is still incomplete.
            val actor = result.getInt("BUTTON_CLICKED")
            if (actor == DialogInterface.BUTTON_NEGATIVE) {
                showLoginDialogIfNotLoggedin()
            }
        }
    }

    fun showAboutDialog() {
        // The login dialog is hidden rather than removed, so it keeps its state. A later
        // showLoginDialog re-shows it through its isHidden check.
        val f = supportFragmentManager.findFragmentByTag("LOGIN_DIALOG") as? LoginDialog
        f?.hide()

        var dlg: DialogFragment? = supportFragmentManager.findFragmentByTag("ABOUT_FRAGMENT") as? AboutDialog
        if (dlg == null) {
            dlg = AboutDialog.newInstance()
            dlg.isCancelable = true
            // Unlike the recording and transfer dialogs, this one is not put on the back stack.
            supportFragmentManager.beginTransaction().add(dlg, "ABOUT_FRAGMENT").commit()
        } else {
            dlg.show(supportFragmentManager, "ABOUT_FRAGMENT")
        }
    }

    fun showRecordingSettingsDialog() {
        var dlg: DialogFragment? = supportFragmentManager.findFragmentByTag("com.ixdatix.Presentity.dialogs.CALL_RECORDING_SETTINGS") as? CallRecordingSettingsDialog
        if (dlg == null) {
            dlg = CallRecordingSettingsDialog.newInstance()
            dlg.isCancelable = true
            supportFragmentManager.beginTransaction().add(dlg, "com.ixdatix.Presentity.dialogs.CALL_RECORDING_SETTINGS").addToBackStack("com.ixdatix.Presentity.dialogs.CALL_RECORDING_SETTINGS").commit()
        } else {
            dlg.show(supportFragmentManager, "com.ixdatix.Presentity.dialogs.CALL_RECORDING_SETTINGS")
        }
    }

    fun showTransferModeSettingsDialog(resultListener: FragmentResultListener) {
        var dlg: DialogFragment? = supportFragmentManager.findFragmentByTag("com.ixdatix.Presentity.dialogs.CALL_TRANSFER_SETTINGS") as? CallTransferSettingsDialog
        if (dlg == null) {
            dlg = CallTransferSettingsDialog.newInstance()
            dlg.isCancelable = true
            // Results go to the caller's listener, not to this activity. The listener is
            // registered only when a new dialog is created.
            supportFragmentManager.setFragmentResultListener("com.ixdatix.Presentity.dialogs.CALL_TRANSFER_SETTINGS", this, resultListener)
            supportFragmentManager.beginTransaction().add(dlg, "com.ixdatix.Presentity.dialogs.CALL_TRANSFER_SETTINGS").addToBackStack("com.ixdatix.Presentity.dialogs.CALL_TRANSFER_SETTINGS").commit()
        } else {
            dlg.show(supportFragmentManager, "com.ixdatix.Presentity.dialogs.CALL_TRANSFER_SETTINGS")
        }
    }

    fun showSearchProviderDialog() {
        var dlg: DialogFragment? = supportFragmentManager.findFragmentByTag("com.ixdatix.Presentity.dialogs.SELECT_SEARCH_PROVIDER") as? SelectSearchProviderDialog
        if (dlg == null) {
            dlg = SelectSearchProviderDialog.newInstance()
            dlg.isCancelable = true
            supportFragmentManager.beginTransaction().add(dlg, "com.ixdatix.Presentity.dialogs.SELECT_SEARCH_PROVIDER").commit()
        } else {
            dlg.show(supportFragmentManager, "com.ixdatix.Presentity.dialogs.SELECT_SEARCH_PROVIDER")
        }
    }

    /**
     * A null provider is passed straight through. If the preference fragment is not attached, the
     * selection is not reflected anywhere.
     */
    override fun onProviderSelected(provider: SearchProvider?) {
        val f = supportFragmentManager.findFragmentByTag("preference_fragment") as? PreferenceFragment
        if (f != null) {
            f.updateSearchEngineMenuItemTitle(provider)
        }
    }

    /**
     * The login dialog is not cancelable, so back presses and outside touches cannot dismiss it.
     */
    fun showLoginDialog(force: Boolean) {
        var dlg = supportFragmentManager.findFragmentByTag("LOGIN_DIALOG") as? LoginDialog
        if (dlg == null) {
            dlg = LoginDialog.newInstance()
            dlg.setExitOnAbort(_exitOnAbort)
            dlg.isCancelable = false
            supportFragmentManager.beginTransaction().add(dlg, "LOGIN_DIALOG").addToBackStack("LOGIN_DIALOG").commit()
        } else {
            // Shown again only when it was hidden, for example by showAboutDialog, or is not
            // acting as a dialog. A visible one is left alone to avoid a second show.
            if (dlg.isHidden || !dlg.showsDialog) {
                dlg.show(supportFragmentManager, "LOGIN_DIALOG")
            }
        }
    }

    private fun removeLoginDialog() {
        val dlg = supportFragmentManager.findFragmentByTag("LOGIN_DIALOG") as? LoginDialog
        if (dlg != null) {
            // commitAllowingStateLoss lets removal succeed even after state is saved. The pop then
            // drops the back stack entry the login dialog was added with. popBackStackImmediate
            // can throw once state is saved, and that exception is swallowed.
            supportFragmentManager.beginTransaction().remove(dlg).commitAllowingStateLoss()
            try {
                if (supportFragmentManager.backStackEntryCount > 0)
                    supportFragmentManager.popBackStackImmediate()
            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * Reuses a pending dialog under the tag. An exception from show, for example a commit after
     * state is saved, is swallowed so the login flow continues.
     */
    private fun showLoginVerificationProgressDialog() {
        var dlg: DialogFragment? = supportFragmentManager.findFragmentByTag("CONNECTION_VERIFICATION") as? ConnectionVerificationProgressDialog
        if (dlg == null) {
            dlg = ConnectionVerificationProgressDialog.newInstance(getString(R.string.verifying_login_information))
        }
        try {
            dlg.show(supportFragmentManager, "CONNECTION_VERIFICATION")
        } catch (ignored: Exception) {
        }
    }

    private fun removeLoginVerificationProgressDialog() {
        val dlg = supportFragmentManager.findFragmentByTag("CONNECTION_VERIFICATION") as? ConnectionVerificationProgressDialog
        dlg?.remove()
    }

    private fun showLogoutProgressDialog() {
        // Uses the same dialog class as login verification but its own tag, so the two progress
        // dialogs are tracked independently.
        var dlg: DialogFragment? = supportFragmentManager.findFragmentByTag("logout_progress") as? ConnectionVerificationProgressDialog
        if (dlg == null) {
            dlg = ConnectionVerificationProgressDialog.newInstance(getString(R.string.logging_out))
        }
        try {
            dlg.show(supportFragmentManager, "logout_progress")
        } catch (ignored: Exception) {
        }

    }

    private fun removeLogoutProgressDialog() {
        val dlg = supportFragmentManager.findFragmentByTag("logout_progress") as? ConnectionVerificationProgressDialog
        dlg?.remove()
    }

    /**
     * A new message dialog is built on every call without a tag lookup. Dismissing it opens the
     * login dialog.
     */
    private fun showCredentialsChangedOnOtherDeviceNotification() {
        val dlg = MessageDialog.newInstance(getString(R.string.attention), getString(R.string.login_error_25))
        dlg.setOnClickListener { _, _ -> showLoginDialog(false) }

        supportFragmentManager.beginTransaction().add(dlg, "PASSWORD_CHANGED_ON_OTHER_DEVICE_DIALOG").commit()
    }

    fun showChangePasswordDialog(username: String, forceChange: Boolean, settings: AppSettings?, endAppWhenAborting: Boolean) {
        val f = supportFragmentManager.findFragmentByTag("ChangePasswordFragment")
        // Skips creation when a PIN dialog already exists. Cancelability is the inverse of
        // endAppWhenAborting, so forced changes cannot be dismissed. If an
        // IllegalArgumentException is thrown, no dialog appears.
        if (f !is ChangePincodeDialogFragment) {
            try {
                val newFragment = ChangePincodeDialogFragment.newInstance(username, forceChange, settings)
                newFragment.isCancelable = !endAppWhenAborting
                newFragment.setEndAppWhenAborting(endAppWhenAborting)
                supportFragmentManager.beginTransaction().add(newFragment, "ChangePasswordFragment").commit()
            } catch (ignored: IllegalArgumentException) {
            }

        }
    }

    /**
     * Preexecute login handler.
     */
    override fun onPreExecuteLogin() {
        showLoginVerificationProgressDialog()
    }

    /**
     * Callback that's triggered when the login task completes.
     */
    override fun onPostLogin(result: LoginResult) {
        // The login task may call this off the main thread. runOnUiThread runs immediately on the
        // UI thread and otherwise posts, so fragment transactions always happen on the UI thread.
        this.runOnUiThread { onPostLoginInternal(result) }
    }

    /**
     * Callback that's triggered when the login task completes.
     */
    private fun onPostLoginInternal(result: LoginResult) {
        // Clears the progress dialog and any error from a previous attempt, so retries do not
        // stack error dialogs.
        removeLoginVerificationProgressDialog()
        val f = supportFragmentManager.findFragmentByTag("error_dialog") as? MessageDialog
        if (f != null) {
            supportFragmentManager.beginTransaction().remove(f).commitAllowingStateLoss()
        }

        if (result.success) {
            val application = PresentityApplication.instance()
            removeLoginDialog()

            // When a password change is required, login is removed but the app is not marked
            // logged on. The forced change is launched instead.
            if (result.mustChangePassword) {
                IntentUtils.Settings.showChangedPasswordDialogForced(application)
            } else {
                application.isLoggedOn = true

                try {
                    // Asks the monitor service to restart through a local broadcast. Any failure
                    // is ignored so the relaunch still happens.
                    val localBroadcastMgr = LocalBroadcastManager.getInstance(this)
                    val intent = Intent(application, PhoneMonitorServiceImpl.ServiceActionReceiver::class.java)
                    intent.action = "com.ixdatix.Presentity.ACTION_RESTART_SERVICE"
                    localBroadcastMgr.sendBroadcast(intent)
                } catch (ex: Exception) {
                }
                // The flags clear the task, so this activity and its back stack are discarded and
                // the main activity starts fresh.
                relaunchMainActivity()
            }
        } else {
            // A locally mapped text wins, and the server message is the fallback. For example,
            // code 4 shows the invalid username or password string, while code 99 shows
            // result.errorMessage.
            var errorMessage = getErrorMessageForCode(result.errorCode)
            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = result.errorMessage
            }

            // Codes 12001 and 12002 override both sources with the server-unreachable message,
            // even if the server supplied text.
            if (result.errorCode == 12002) {
                errorMessage = getString(R.string.error_server_unaccessible)
            } else if (result.errorCode == 12001) {
                errorMessage = getString(R.string.error_server_unaccessible)
            }

            val dlg = MessageDialog.newInstance(getString(R.string.error), errorMessage)
            // Code 23 also removes the login dialog, and dismissing the error opens a forced,
            // non-cancelable PIN change with the unsaved username and settings.
            if (result.errorCode == 23) {
                // Force the user to change credentials.
                removeLoginDialog()
                dlg.setOnClickListener { _, _ -> showChangePasswordDialog(result.unsavedUsername, true, result.unsavedSettings, true) }
            }

            // State loss is allowed because this can run after the activity saved its state. The
            // dialog goes on the back stack under its tag.
            supportFragmentManager.beginTransaction().add(dlg, "error_dialog").addToBackStack("error_dialog").commitAllowingStateLoss()
        }
    }

    /**
     * This is the callback that's executed when the app has completed the logout operation.
     */
    override fun onPostLogout(result: LogoutResult) {
        // On success, login is shown again. On failure, the code and message are read but nothing
        // is displayed.
        if (result.isSuccess) {
            showLoginDialog(true)
        } else {
            val errorCode = result.errorCode
            val message = result.errorMessage
        }
    }

    /**
     * Callback for when the progress of the post logout method changes
     */
    override fun onPostLogoutProgressUpdated(progress: Int) {
        // Progress value 1 swaps the login dialog for the logout progress dialog, and 2 removes
        // that progress dialog. Other values are ignored.
        if (1 == progress) {
            removeLoginDialog()
            showLogoutProgressDialog()
        } else if (2 == progress) {
            removeLogoutProgressDialog()
        }
    }

    private fun relaunchMainActivity() {
        val newIntent = Intent(this, com.ixdatix.Presentity.PresentityActivity::class.java)
        newIntent.action = Intent.ACTION_MAIN
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(newIntent)
    }

    /**
     * Only these four codes have local texts. Null tells onPostLoginInternal to fall back to the
     * server's message.
     */
    private fun getErrorMessageForCode(errorCode: Int): String? {
        return when (errorCode) {
            4 -> getString(R.string.error_invalid_username_or_password)
            23 -> getString(R.string.login_error_23)
            24 -> getString(R.string.login_error_24)
            25 -> getString(R.string.login_error_25)
            else -> null
        }
    }

    companion object {
    }
}
