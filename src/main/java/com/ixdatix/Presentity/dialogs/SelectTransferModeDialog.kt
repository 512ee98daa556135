/*
 * Offers two call-transfer modes and reports the choice through the fragment result API. The
 * result uses the SELECT_CALL_TRANSFER_MODE request key and carries an int under
 * CALL_TRANSFER_MODE_SELECTED: 1 for direct, 2 for supervised. The row order of the values array
 * decides that mapping. Cancel dismisses the dialog without sending a result.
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

class SelectTransferModeDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.transfer_call))

        val values = arrayOf(
            getString(R.string.transfer_mode_direct),
            getString(R.string.transfer_mode_supervised)
        )

        // getView writes values[position] into text1 itself, so each row shows the matching entry
        // from values.
        val adapter = object : ArrayAdapter<String?>(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, values) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val view = super.getView(position, convertView, parent)
                val tv = view.findViewById<TextView>(android.R.id.text1)
                tv.text = values[position]

                return view
            }
        }

        // which is the tapped row index. Tapping the second row (supervised) gives which = 1, and
        // mode 2 is sent. Any index other than 0 or 1 throws.
        builder.setAdapter(adapter) { dialog, which: Int ->
            // 1 = direct, 2 = supervised
            val mode = when (which) {
                0    -> 1
                1    -> 2
                else -> throw IllegalArgumentException("Invalid call transfer mode selected $which")
            }

            val result = Bundle()
            result.putInt("CALL_TRANSFER_MODE_SELECTED", mode)
            // This key must match the one the helper registers its listener under, or that
            // listener never receives the result.
            setFragmentResult("com.ixdatix.Presentity.dialogs.SELECT_CALL_TRANSFER_MODE", result)
        }

        // Dismisses both the AlertDialog and its hosting fragment.
        builder.setNegativeButton(R.string.config_cancel) { dialog1, _ ->
            dialog1.dismiss()
            dismiss()
        }

        val dialog = builder.create()
        dialog.show()
        return dialog
    }

    companion object {
        fun newInstance(): SelectTransferModeDialog {
            val args = Bundle()
            val fragment = SelectTransferModeDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
