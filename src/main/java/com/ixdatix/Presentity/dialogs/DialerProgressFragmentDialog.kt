/*
 * Shows a progress dialog while a call is being set up. It listens on LocalBroadcastManager for
 * the dialer-state broadcast through a DialerProgressNotifier, which calls onDialerProgress. When
 * progress arrives, the fragment removes itself and, on failure, adds a MessageDialog with the
 * error in the same transaction. An optional target fragment that implements
 * DialerProgressFragmentDialogCallback receives the ProgressDialog before it is shown. The
 * receiver is registered in onCreateDialog and unregistered in onDestroy.
 */
package com.ixdatix.Presentity.dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.content.IntentFilter
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.dialer.calllog.DialerProgressNotifier

class DialerProgressFragmentDialog : DialogFragment(), DialerProgressNotifier.DialerProgressNotifierListener {
    /**
     * The notifier is created once per fragment instance, so onDestroy unregisters the same
     * receiver object that was registered.
     */
    private val _notifier = DialerProgressNotifier(this)
    private lateinit var _dialog: ProgressDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _dialog = ProgressDialog(activity).apply {
            isCancelable = false
            setCanceledOnTouchOutside(false)
            setTitle(
                arguments?.getString("title") ?: ""
            )
            setMessage(
                arguments?.getString("message") ?: ""
            )
        }
        val context = requireContext()
        // The application context is used for both registering and unregistering, so both calls go
        // to the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(context.applicationContext)
            .registerReceiver(_notifier, IntentFilter("com.ixdatix.Presentity.EXTRA_DIALER_STATE_CHANGED"))

        // The target is only given the dialog if it implements the callback interface. Otherwise
        // it is silently skipped.
        targetFragment?.also {
            if (it is DialerProgressFragmentDialogCallback) {
                it.onProgressDialogInitialized(_dialog)
            }
        }
        _dialog.show()
        return _dialog
    }

    override fun onDialerProgress(eventArgs: DialerProgressNotifier.DialProgressEventArgs) {
        // Removal and the optional error dialog share one transaction, so the error dialog takes
        // the place of the progress dialog in a single step.
        val ft = parentFragmentManager.beginTransaction().remove(this)
        if (!eventArgs.isSuccess) {
            // For example, a failed event with no error message shows the failed_to_initiate_call
            // text under the error title.
            val msg = if (eventArgs.hasErrorMessage()) eventArgs.errorMessage else getString(R.string.failed_to_initiate_call)
            ft.add(MessageDialog.newInstance(getString(R.string.error), msg), "dialprogress_error_dialog")
        }
        // commitAllowingStateLoss lets the change go through even when the broadcast arrives after
        // the host has saved its state.
        ft.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        // When the fragment is no longer attached, activity is null and unregistering is skipped.
        activity?.applicationContext?.also {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(_notifier)
        }
        // The lateinit _dialog is only set once onCreateDialog has run.
        if (this::_dialog.isInitialized) _dialog.cancel()
        super.onDestroy()
    }

    interface DialerProgressFragmentDialogCallback {
        fun onProgressDialogInitialized(dialog: Dialog?)
    }

    companion object {
        /**
         * The private overload only builds the arguments. The public overload below adds the
         * optional target.
         */
        private fun newInstance(title: String, message: String): DialerProgressFragmentDialog {
            val args = Bundle().apply {
                putString("title", title)
                putString("message", message)
            }
            val dlg = DialerProgressFragmentDialog().apply {
                arguments = args
            }
            return dlg
        }

        fun newInstance(title: String, message: String, fragment: Fragment?): DialerProgressFragmentDialog {
            val dlg = newInstance(title, message)
            fragment?.also {
                // Request code 0 is used. The target is read back in onCreateDialog to deliver the
                // callback.
                dlg.setTargetFragment(it, 0)
            }
            return dlg
        }
    }
}
