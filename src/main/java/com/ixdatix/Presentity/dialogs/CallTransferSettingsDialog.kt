/*
 * Shows a list of three call transfer modes. On selection, it stores the mapped integer in
 * PresentitySettings.activeCallTransferMode and publishes the same value as a fragment result. The
 * result goes under the CALL_TRANSFER_SETTINGS request key, with the mode in the
 * CALL_TRANSFER_MODE_CHANGED int extra, so a host listening on that key learns the new mode.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings

class CallTransferSettingsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        requireContext().let { context ->
            AlertDialog.Builder(context).apply {
                setTitle(getString(R.string.transfer_call))

                val listItems = arrayOf(
                    getString(R.string.transfer_mode_direct),
                    getString(R.string.transfer_mode_supervised),
                    getString(R.string.transfer_mode_ask_each_time)
                )

                setAdapter(object : ArrayAdapter<String>(
                    context,
                    android.R.layout.simple_list_item_1,
                    android.R.id.text1,
                    listItems
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                        super.getView(position, convertView, parent).apply {
                            findViewById<TextView>(android.R.id.text1).text = listItems[position]
                        }
                }) { _, which ->
                    // Map the selected row (direct, supervised, ask each time) to its transfer mode value
                    val transferMode = when (which) {
                        // Direct gives 1 and supervised gives 2. Ask each time (which = 2) falls
                        // to the else branch and gives 0.
                        0 -> 1
                        1 -> 2
                        else -> 0
                    }

                    PresentitySettings.modify { it.activeCallTransferMode = transferMode }

                    setFragmentResult(
                        "com.ixdatix.Presentity.dialogs.CALL_TRANSFER_SETTINGS",
                        Bundle().apply {
                            putInt("CALL_TRANSFER_MODE_CHANGED", transferMode)
                        }
                    )
                }

                // Cancel closes the dialog and dismisses the fragment without writing a setting or
                // sending a result.
                setNegativeButton(R.string.config_cancel) { dialog, _ ->
                    dialog.dismiss()
                    this@CallTransferSettingsDialog.dismiss()
                }
            }.create().apply { show() }
        }

    companion object {
        /**
         * Creates the dialog with an empty arguments bundle, since it takes no parameters.
         */
        fun newInstance(): CallTransferSettingsDialog =
            CallTransferSettingsDialog().apply { arguments = Bundle() }
    }
}
