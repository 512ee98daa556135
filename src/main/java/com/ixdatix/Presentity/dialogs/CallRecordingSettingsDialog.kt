/*
 * Shows a list of call recording start modes and passes the chosen one to
 * IntentUtils.Calls.setCallRecordingStatus as an integer status. A third, smart row appears only
 * when API.versionInfo.supportsSmartCallRecording is true. While attached, the fragment listens
 * for local "settings_changed" broadcasts through SettingsChangedReceiver, with itself as
 * listener. It closes once a successful SetRecordingConfig change is reported. The receiver is
 * registered in onAttach and unregistered in onDetach, so each attach is paired with its detach.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.processor.receivers.ProcessorActionStatusReceiverBase
import com.ixdatix.Presentity.processor.receivers.SettingsChangedReceiver

class CallRecordingSettingsDialog : DialogFragment(), ProcessorActionStatusReceiverBase.ActionResultListener {
    /**
     * The same receiver object is registered in onAttach and unregistered in onDetach, so it must
     * not be replaced between those calls.
     */
    private val _settingsChanged = SettingsChangedReceiver()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.registerReceiver(_settingsChanged,
            IntentFilter("settings_changed"))
        // Routing receiver callbacks to this dialog is what lets onResultReceived close it after
        // the setting is applied.
        _settingsChanged.setListener(this)
    }

    override fun onDetach() {
        // The receiver is unregistered before super.onDetach, while requireContext can still reach
        // the attached context.
        LocalBroadcastManager
            .getInstance(requireContext())
            .unregisterReceiver(_settingsChanged)

        super.onDetach()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        requireContext().let { context ->
            AlertDialog.Builder(context).apply {
                setTitle(getString(R.string.start_recording))

                // items and subItems are index-aligned because getView reads both by position, so
                // a row added to one list must also be added to the other.
                val items = mutableListOf<String>(
                    getString(R.string.recording_start_mode_manual),
                    getString(R.string.recording_start_mode_automatic)
                )

                val subItems = mutableListOf<String>(
                    getString(R.string.recording_start_mode_manual_desc),
                    getString(R.string.recording_start_mode_automatic_desc)
                )

                if (API.versionInfo.supportsSmartCallRecording) {
                    items.add(getString(R.string.recording_start_mode_smart))
                    subItems.add(getString(R.string.recording_start_mode_smart_desc))
                }

                val listItems = items.toTypedArray()
                val listSubItems = subItems.toTypedArray()

                setAdapter(object : ArrayAdapter<String>(
                    context,
                    R.layout.two_row_text_list_item,
                    R.id.text1,
                    listItems
                ) {
                    // Reuses the inflated two-row layout and also fills text2 with the matching
                    // description, which the base adapter does not set.
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                        super.getView(position, convertView, parent).apply {
                            findViewById<TextView>(R.id.text1).text = listItems[position]
                            findViewById<TextView>(R.id.text2).text = listSubItems[position]
                        }
                }) { _, which ->
                    // Map the selected row (manual, automatic, smart) to its recording status value
                    val status = when (which) {
                        // For example, tapping the automatic row gives which = 1 and status 3.
                        // which = 2 only exists when the smart row was added.
                        0 -> 1
                        1 -> 3
                        2 -> 4
                        else -> 0
                    }

                    IntentUtils.Calls.setCallRecordingStatus(requireContext(), status)
                }

                setNegativeButton(R.string.config_cancel) { dialog, _ ->
                    dialog.dismiss()
                    this@CallRecordingSettingsDialog.dismiss()
                }
            }.create().apply { show() }
        }

    override fun onResultReceived(args: ProcessorActionStatusReceiverBase.ProcessorActionEventArgsBase?) {
        // Ignores null, failed and non-settings events and any other settings name; the name test
        // is case-insensitive.
        if (args == null || !args.success) return

        if (args !is SettingsChangedReceiver.SettingsChangedEventArgs) return

        if (args.settingsName.equals("SetRecordingConfig", ignoreCase = true)) {
            dialog?.dismiss()
            dismiss()
        }
    }

    companion object {
        fun newInstance(): CallRecordingSettingsDialog =
            CallRecordingSettingsDialog().apply { arguments = Bundle() }
    }
}
