/*
 * Shows an indeterminate progress dialog titled with the string given to newInstance. Callers
 * close it with remove() once verification finishes.
 */
package com.ixdatix.Presentity.dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class ConnectionVerificationProgressDialog : DialogFragment() {
    /**
     * remove() dismisses the underlying Dialog directly. It does nothing while onCreateDialog has
     * not yet produced one.
     */
    fun remove() {
        val dlg = dialog
        dlg?.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = ProgressDialog(activity, 0).apply {
            isIndeterminate = true
            setTitle(requireArguments().getString("title"))
        }
        return dlg
    }

    companion object {
        fun newInstance(title: String): ConnectionVerificationProgressDialog {
            val dlg = ConnectionVerificationProgressDialog()
            val args = Bundle().apply {
                putString("title", title)
            }
            dlg.arguments = args
            return dlg
        }
    }
}
