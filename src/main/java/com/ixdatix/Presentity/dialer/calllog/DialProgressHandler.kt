/*
 * Shows and dismisses a call-preparation progress dialog from any thread by posting runnables to
 * the main looper. Both display overloads use the same string resource as title and message, and
 * differ only in whether a target fragment is handed to the dialog. Display and removal use one
 * fragment tag, so removal finds the dialog that display added. The runnables hold the manager and
 * fragment weakly and do nothing once the manager is collected. Errors while posting are ignored,
 * and errors while running are logged.
 */
package com.ixdatix.Presentity.dialer.calllog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.dialogs.DialerProgressFragmentDialog
import java.lang.ref.WeakReference

object DialProgressHandler {

    fun ensureDialProgressDialogRemoved(manager: FragmentManager) {
        try {
            // Because removal is posted, it runs after any display already posted to the main
            // looper from this thread, since those posts run in order.
            Handler(Looper.getMainLooper()).post(RemoveDialProgresDialog(manager))
        } catch (_: Exception) {
            // Do nothing.
        }
    }

    fun displayDialProgressDialog(context: Context, manager: FragmentManager) {
        try {
            val particpantName = context.getString(R.string.preparing_for_call)
            Handler(Looper.getMainLooper()).post(
                DisplayDialProgressDialog(
                    manager,
                    particpantName,
                    particpantName,
                    null
                )
            )
        } catch (_: Exception) {
            // Do nothing.
        }
    }

    fun displayDialProgressDialog(
        context: Context,
        manager: FragmentManager,
        targetFragment: Fragment
    ) {
        try {
            val partcipantName = context.getString(R.string.preparing_for_call)
            Handler(Looper.getMainLooper()).post(
                DisplayDialProgressDialog(
                    manager,
                    partcipantName,
                    partcipantName,
                    targetFragment
                )
            )
        } catch (_: Exception) {
            // Do nothing.
        }
    }

    private class DisplayDialProgressDialog(
        manager: FragmentManager,
        private val _title: String,
        private val _message: String,
        fragment: Fragment?
    ) : Runnable {

        private val _weakFragment = WeakReference(fragment)
        private val _weakManager = WeakReference(manager)

        override fun run() {

            // With no manager left there is nowhere to show the dialog, so the run is skipped.
            val manager: FragmentManager = _weakManager.get() ?: return

            try {

                // Create a dialog and display it.
                val dialog = DialerProgressFragmentDialog.newInstance(
                    _title,
                    _message,
                    _weakFragment.get()
                )
                dialog.show(
                    manager,
                    "com.ixdatix.Presentity.buddy_details_dial_progress_dialog"
                )
            } catch (ex: Exception) {
                Log.w("DialProgressHandler", "Could not show dial progress dialog", ex)
            }
        }
    }

    private class RemoveDialProgresDialog(manager: FragmentManager) : Runnable {

        private val _weakManager = WeakReference(manager)

        override fun run() {

            val manager: FragmentManager = _weakManager.get() ?: return

            try {

                // show() only commits a transaction, so flushing pending ones first lets a dialog
                // that was just shown be found by its tag.
                manager.executePendingTransactions()
                val fragment = manager.findFragmentByTag(
                    "com.ixdatix.Presentity.buddy_details_dial_progress_dialog"
                )

                // A missing tag gives null and a non-dialog fragment cannot be dismissed, so in
                // either case nothing happens.
                if (fragment is DialogFragment) {
                    fragment.dismiss()
                }
            } catch (ex: Exception) {
                Log.w("DialProgressHandler", "Could not remove dial progress dialog", ex)
            }
        }
    }
}
