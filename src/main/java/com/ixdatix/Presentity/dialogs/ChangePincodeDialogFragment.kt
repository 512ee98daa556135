package com.ixdatix.Presentity.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PreferenceActivity
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.processor.PasswordChangedBroadCastReceiver

/**
 * Asks for the old password and the new one twice, sends the change and replaces itself with a
 * MessageDialog showing the result, which arrives as a local broadcast. A forced change sends the
 * user back to the login dialog afterwards; aborting it can end the app.
 */
class ChangePincodeDialogFragment : DialogFragment(), DialogInterface.OnClickListener, PasswordChangedBroadCastReceiver.PasswordChangedListener {
    private var _activity: FragmentActivity? = null
    private var _oldPassword: EditText? = null
    private var _newPassword: EditText? = null
    private var _repeatNewPassword: EditText? = null
    private var _positiveButton: Button? = null
    private val _passwordChangedReceiver = PasswordChangedBroadCastReceiver()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        _activity = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        _activity = null
    }

    fun setEndAppWhenAborting(endAppWhenAborting: Boolean) {
        // Kept in the arguments, so the choice survives recreation.
        requireArguments().putBoolean(EXTRA_END_APP_WHEN_ABORTING, endAppWhenAborting)
    }

    private val username: String
        get() = requireArguments().getString(EXTRA_USERNAME) ?: ""

    private val isForcedChange: Boolean
        get() = requireArguments().getBoolean(EXTRA_FORCE_CHANGE, false)

    private val endAppWhenAborting: Boolean
        get() = requireArguments().getBoolean(EXTRA_END_APP_WHEN_ABORTING, false)

    private val settings: AppSettings?
        @Suppress("DEPRECATION")
        get() = requireArguments().getParcelable(EXTRA_SETTINGS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is set before the receiver is registered, so no result arrives without it.
        _passwordChangedReceiver.setOnPasswordChangedListener(this)
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(_passwordChangedReceiver, IntentFilter("com.ixdatix.presentity.ACTION_PASSWORD_CHANGED_STATE"))
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = this.layoutInflater.inflate(R.layout.changepassword, null, false)
        _oldPassword = view.findViewById(R.id.oldpassword)
        _newPassword = view.findViewById(R.id.newpassword)
        _repeatNewPassword = view.findViewById(R.id.repeatnewpassword)

        val builder = AlertDialog.Builder(_activity)
        builder.setView(view)
        builder.setTitle(if (isForcedChange) R.string.password_change_required_title else R.string.change_pin)
        builder.setPositiveButton(R.string.general_ok_text, this)
        builder.setNegativeButton(R.string.general_abort_text, this)
        val alertDialog = builder.create()
        // getButton returns null until the dialog is shown.
        alertDialog.show()

        // The positive button gets its own listener, so the dialog stays open when the input is
        // rejected and while the request runs.
        val b: Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        b.setOnClickListener { sendPasswordChange() }
        _positiveButton = b
        return alertDialog
    }

    private fun sendPasswordChange() {
        val oldPassword = _oldPassword?.text?.toString() ?: ""
        val newPassword = _newPassword?.text?.toString() ?: ""
        val repeatedPassword = _repeatNewPassword?.text?.toString() ?: ""

        if (oldPassword.isEmpty()) {
            _oldPassword?.error = getString(R.string.error_pincode_missing)
            _oldPassword?.requestFocus()
            return
        }
        if (newPassword.isEmpty()) {
            _newPassword?.error = getString(R.string.error_pincode_missing)
            _newPassword?.requestFocus()
            return
        }
        if (newPassword != repeatedPassword) {
            _repeatNewPassword?.error = getString(R.string.new_pin_code_missmatch)
            _repeatNewPassword?.requestFocus()
            return
        }
        // The server's password rules are known only when its settings were handed over.
        val settings = this.settings
        if (settings != null && (newPassword.length < settings.pinMinLength || newPassword.length > settings.pinMaxLength)) {
            _newPassword?.error = getString(R.string.change_password_error11)
            _newPassword?.requestFocus()
            return
        }

        // Stays disabled until the result broadcast arrives, which stops repeated requests.
        _positiveButton?.isEnabled = false

        val serverAddress = synchronized(PresentitySettings.LOCK) { PresentitySettings.load().serverAddress }
        IntentUtils.Settings.changePassword(_activity!!, username, oldPassword, newPassword, serverAddress)
    }

    override fun onPasswordChanged(status: Boolean, errorCode: Int, errorMessage: String?) {
        _positiveButton?.isEnabled = true
        val activity = _activity ?: return

        if (!status) {
            // The dialog stays open, so the user can correct the input and try again.
            val message = when (errorCode) {
                9 -> getString(R.string.change_password_error9)
                10 -> getString(R.string.change_password_error10)
                11 -> getString(R.string.change_password_error11)
                else -> if (errorMessage.isNullOrEmpty()) getString(R.string.change_password_error1) else errorMessage
            }
            MessageDialog.newInstance(getString(R.string.error), message, false)
                .show(activity.supportFragmentManager, CHANGE_PASSWORD_STATUS_FRAGMENT)
            return
        }

        val manager = activity.supportFragmentManager
        manager.beginTransaction().remove(this).commitAllowingStateLoss()

        val messageDialog = MessageDialog.newInstance(getString(R.string.change_pin), getString(R.string.pincode_changed), false)
        if (isForcedChange && activity is PreferenceActivity) {
            // After a forced change the user logs in again with the new password.
            messageDialog.setOnClickListener { dialog, _ ->
                dialog.dismiss()
                activity.showLoginDialog(false)
            }
        }
        manager.beginTransaction().add(messageDialog, CHANGE_PASSWORD_STATUS_FRAGMENT).commitAllowingStateLoss()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The positive button has its own listener, so only the negative button reaches this
        // method.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss()
            if (endAppWhenAborting) {
                PresentityApplication.instance().flagForShutdown()
                _activity?.finish()
            }
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_passwordChangedReceiver)
        _passwordChangedReceiver.setOnPasswordChangedListener(null)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_USERNAME = "com.ixdatix.presentity.EXTRA_USERNAME"
        private const val EXTRA_FORCE_CHANGE = "com.ixdatix.presentity.EXTRA_FORCE_CHANGE"
        private const val EXTRA_SETTINGS = "com.ixdatix.presentity.EXTRA_SETTINGS"
        private const val EXTRA_END_APP_WHEN_ABORTING = "com.ixdatix.presentity.EXTRA_END_APP_WHEN_ABORTING"
        const val CHANGE_PASSWORD_STATUS_FRAGMENT = "CHANGE_PASSWORD_STATUS_FRAGMENT"

        /**
         * Throws IllegalArgumentException without a user name to change the password for.
         */
        fun newInstance(username: String, forceChange: Boolean, settings: AppSettings?): ChangePincodeDialogFragment {
            if (username.isEmpty()) throw IllegalArgumentException("You must specify a user name")
            val dialog = ChangePincodeDialogFragment()
            val args = Bundle()
            args.putString(EXTRA_USERNAME, username)
            args.putBoolean(EXTRA_FORCE_CHANGE, forceChange)
            args.putParcelable(EXTRA_SETTINGS, settings)
            dialog.arguments = args
            return dialog
        }
    }
}
