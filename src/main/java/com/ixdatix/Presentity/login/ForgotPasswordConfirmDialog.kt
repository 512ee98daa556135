/*
 * Confirmation dialog for a forgotten-password request. On creation it reads the extension and
 * server address from its arguments and registers a local broadcast receiver for the
 * forgot-password action. Pressing confirm shows a progress bar, disables the button, publishes a
 * fragment result and starts the request through IntentUtils. When the receiver reports the
 * outcome, this dialog and any earlier status message are removed and a MessageDialog with the
 * success or error text is added. The receiver is unregistered in onDestroy, and the activity
 * reference kept between onAttach and onDetach serves both the callback and the button handler.
 */
package com.ixdatix.Presentity.login

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.setFragmentResult
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.dialogs.MessageDialog
import com.ixdatix.Presentity.processor.PasswordForgotBroadcastReceiver

class ForgotPasswordConfirmDialog : DialogFragment(), DialogInterface.OnClickListener {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not a FragmentActivity.
        _activity = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        _activity = null
    }

    /**
     * The view references below are set in onCreateDialog and used by the confirm handler and the
     * broadcast callback.
     */
    private var _text1: TextView? = null
    private var _progress1: ProgressBar? = null
    /**
     * Read from the arguments in onCreate and sent with the request, with null sent as an empty
     * string.
     */
    private var _extension: String? = null
    private var _serveraddress: String? = null
    private var _positiveButton: Button? = null
    /**
     * Non-null only between onAttach and onDetach.
     */
    private var _activity: FragmentActivity? = null
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            _extension = requireArguments().getString("com.ixdatix.presentity.EXTRA_EXTENSION")
            _serveraddress = requireArguments().getString("com.ixdatix.presentity.EXTRA_SERVER_ADDRESS")
            // The listener is set before the receiver is registered, so the first broadcast
            // already has a handler.
            _passwordForgotReceiver.setOnForgotPasswordListener(object : PasswordForgotBroadcastReceiver.ForgotPasswordListener {
                override fun onForgotPasswordStateChanged(
                    succeded: Boolean, loginError: Int, text: String?, internalError: String? ) {
                    // Re-enables the button and hides the progress bar that the confirm click
                    // changed.
                    _positiveButton?.setEnabled(true)
                    _progress1?.setVisibility(View.GONE)
                    val manager = _activity!!.supportFragmentManager
                    var frag = manager.findFragmentByTag(FORGOT_PASSWORD_CONFIRM_DIALOG)
                    if (frag is ForgotPasswordConfirmDialog) {
                        // commitAllowingStateLoss lets the transaction run even after the activity
                        // has saved its state, since the broadcast can arrive at any time.
                        manager.beginTransaction().remove(frag).commitAllowingStateLoss()
                    }
                    // Any earlier status message under this tag is removed, so only one is shown.
                    frag = manager.findFragmentByTag(FORGOT_PASSWORD_STATUS_FRAGMENT)
                    if (frag is MessageDialog) {
                        manager.beginTransaction().remove(frag).commitAllowingStateLoss()
                    }
                    var messageDialog: MessageDialog
                    if (succeded) {
                        // On success, the internalError string is the format argument of the
                        // success text.
                        messageDialog = MessageDialog.newInstance(
                            getString(R.string.password_forgot),
                            getString(R.string.password_forgot_success, internalError)
                        )
                    } else {
                        var message: String
                        // Codes 1, 9, 10 and 11 have their own texts; any other code, such as 5,
                        // shows the generic text with the code and the returned text.
                        when (loginError) {
                            1 -> message = getString(R.string.forgot_password_error1)
                            9 -> message = getString(R.string.forgot_password_error9)
                            10 -> message = getString(R.string.forgot_password_error10)
                            11 -> message = getString(R.string.forgot_password_error11)
                            else -> message = getString(R.string.forgot_password_unknown_error, loginError, text)
                        }
                        messageDialog = MessageDialog.newInstance(getString(R.string.password_forgot), message)
                    }
                    manager.beginTransaction().add(messageDialog, FORGOT_PASSWORD_STATUS_FRAGMENT).commitAllowingStateLoss()
                }
            })
            val lbc = LocalBroadcastManager.getInstance(requireContext())
            // Registered with LocalBroadcastManager, so only broadcasts sent within this process
            // with this action arrive.
            lbc.registerReceiver(_passwordForgotReceiver, IntentFilter("com.ixdatix.Presentity.ACTION_FORGOT_PASSWORD"))
        }

        @SuppressLint("InflateParams")
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val view = this.layoutInflater.inflate(R.layout.forgot_password, null, false)
            val builder = AlertDialog.Builder(_activity)
            builder.setView(view)
            builder.setTitle(R.string.password_forgot)
            // Both buttons are routed to onClick, but the positive one gets its own listener after
            // show below.
            builder.setPositiveButton(R.string.general_confirm, this)
            builder.setNegativeButton(R.string.general_abort_text, this)
            _text1 = view!!.findViewById(R.id.text1)
            _progress1 = view.findViewById(R.id.progress1)
            _text1?.setText(R.string.password_forgot_request)
            val alertDialog = builder.create()
            // The dialog is shown here because its buttons can only be fetched once it exists on
            // screen.
            alertDialog.show()

            // The positive button is replaced so the dialog stays open while the request runs
            val b: Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener { view1 ->
                val result = Bundle()
                // The result carries the clicked view's id, whereas the negative path in onClick
                // carries the DialogInterface button constant.
                result.putInt("BUTTON_CLICKED", view1.id)
                setFragmentResult(FORGOT_PASSWORD_CONFIRM_DIALOG, result)
                _progress1?.setVisibility(View.VISIBLE)
                _positiveButton?.setEnabled(false)

                IntentUtils.Settings.forgotPassword(
                    _activity!!,
                    _extension?:"",
                    _serveraddress?:""
                )
            }
            // Kept so the broadcast callback can enable the button again.
            _positiveButton = b
            return alertDialog
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Only the negative button is handled here; positive clicks go to the listener set in
            // onCreateDialog.
            if (which == AlertDialog.BUTTON_NEGATIVE) {
                val dialog1 = getDialog()
                dialog1?.dismiss()
                val result = Bundle()
                result.putInt("BUTTON_CLICKED", which)
                setFragmentResult(FORGOT_PASSWORD_CONFIRM_DIALOG, result)
            }
        }

        override fun onDestroy() {
            // Unregistered before super.onDestroy, matching the registration in onCreate.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_passwordForgotReceiver)
            super.onDestroy()
        }

        /**
         * One receiver per dialog instance, created with the fragment so that onCreate can attach
         * its listener.
         */
        private val _passwordForgotReceiver: PasswordForgotBroadcastReceiver = PasswordForgotBroadcastReceiver()

        companion object {
        const val FORGOT_PASSWORD_CONFIRM_DIALOG: String = "FORGOT_PASSWORD_CONFIRM_DIALOG"
        fun newInstance(extension: String?, serveraddress: String): ForgotPasswordConfirmDialog {
            // A null or empty extension is rejected, while the server address is stored as given.
            if (extension.isNullOrEmpty()) throw IllegalArgumentException("You must specify an extension")
            val dialog = ForgotPasswordConfirmDialog()
            val args = Bundle()
            args.putString("com.ixdatix.presentity.EXTRA_EXTENSION", extension)
            args.putString("com.ixdatix.presentity.EXTRA_SERVER_ADDRESS", serveraddress)
            dialog.arguments = args
            return dialog
        }

        // Tag of the MessageDialog that shows the request's outcome.
        const val FORGOT_PASSWORD_STATUS_FRAGMENT: String = "FORGOT_PASSWORD_STATUS_FRAGMENT"
    }
    }
