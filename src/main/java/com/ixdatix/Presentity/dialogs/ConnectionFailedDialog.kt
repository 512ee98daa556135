/*
 * Shows a non-cancelable notice that connecting to the server failed. It displays the server
 * address from PresentitySettings between two fixed strings. Its single button opens the
 * login-info editor through IntentUtils and then dismisses the dialog. newInstance attaches an
 * empty arguments bundle, and onCreateDialog reads no arguments.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings

class ConnectionFailedDialog : DialogFragment(), DialogInterface.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting showsDialog makes the fragment present its content as a dialog window rather
        // than as an embedded view.
        showsDialog = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val alertDialogBuilder = AlertDialog.Builder(act)
        alertDialogBuilder.setTitle(R.string.connection_failed)
        val inflater = act.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.connection_failed, null, false)
        val text1 = v.findViewById<TextView>(R.id.text1)
        val text2 = v.findViewById<TextView>(R.id.text2)
        val text3 = v.findViewById<TextView>(R.id.text3)
        text1.text = requireContext().getString(R.string.failed_to_connect_to)
        // Settings are loaded each time the dialog is built, so a recreated dialog shows the
        // address as it is saved at that moment.
        val info = PresentitySettings.load()
        info.serverAddress
        text2.text = info.serverAddress
        text3.text = requireContext().getString(R.string.reconnecting)
        alertDialogBuilder.setView(v)
        // The positive slot, labelled with the abort text, is the only button, which is why
        // onClick checks for BUTTON_POSITIVE only.
        alertDialogBuilder.setPositiveButton(R.string.general_abort_text, this)
        val dlg = alertDialogBuilder.create()
        dlg.setCanceledOnTouchOutside(false)
        // Back presses and outside touches are ignored, so the button is the only way out.
        isCancelable = false
        return dlg
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        //Button clicked
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The login editor is started before dismiss() so the fragment's context is still
            // available. Any other button id falls through and does nothing.
            IntentUtils.Settings.showEditLoginInfoForced(requireContext(), false)
            dismiss()
        }
    }

    companion object {
        fun newInstance(): ConnectionFailedDialog {
            val dlg = ConnectionFailedDialog()
            val args = Bundle()
            dlg.arguments = args
            return dlg
        }
    }
}
