/*
 * Lets the user see the call profile of one device in an alert dialog with a list. onCreate reads
 * the device from arguments and resolves the selected profile id from saved state, app settings
 * for a fake device, or the profile provider. It then follows its own MyDevicesViewModel, which is
 * scoped to this dialog, and refreshes the adapter when the entry with the same classId arrives.
 * onCreateDialog relies on onCreate having set _device.
 */
package com.ixdatix.Presentity.callprofiles

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.livedata.reObserve

class SetDeviceProfileDialog : DialogFragment(), DialogInterface.OnClickListener {

    private val _viewModel by viewModels<MyDevicesViewModel>()

    private var _adapter: CallProfilesAdapter? = null

    /**
     * -1 when there is neither saved state nor a device; 0 when the profile lookup finds nothing.
     */
    private var _callProfileId: Int = 0

    private var _device: Device? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mappedDevice = requireArguments().getParcelable<Device>(ARGUMENT_CURRENT_DEVICE)
        _device = mappedDevice

        // A saved id takes precedence, so a recreated dialog keeps its selection; a saved value of
        // -1 is treated as absent.
        val currentCallProfileId = if (savedInstanceState != null) {
            savedInstanceState.getInt(SAVED_INSTANCE_STATE_CALLPROFILE_ID)
        } else {
            -1
        }

        // -1 means no saved id: derive it from the device
        _callProfileId = if (currentCallProfileId != -1) {
            currentCallProfileId
        } else if (mappedDevice != null) {
            if (mappedDevice.isFake) {
                // Negative settings values are clamped, e.g. -1 becomes 0.
                PresentitySettings.getThisDeviceCallProfileId().coerceAtLeast(0)
            } else {
                val profileInfo = PresentityApplication.instance().callProfileProvider.getProfileWithProfileId(mappedDevice.profileId)
                profileInfo?.id ?: 0
            }
        } else {
            -1
        }


        // Updates are ignored until onCreateDialog has set _adapter, and after onDestroy clears
        // the fields.
        reObserve(_viewModel.callProfiles, this) {
            val adapter = _adapter ?: return@reObserve
            val device = _device   ?: return@reObserve
            val profiles = it
            // The lambda parameter is a list element, not the outer mappedDevice; only the first
            // entry with a matching classId is used.
            val device2 = profiles.firstOrNull { mappedDevice -> mappedDevice.classId == device.classId } ?: return@reObserve
            val profileInfo2 = PresentityApplication.instance().callProfileProvider.getProfileWithProfileId(device2.profileId)
            // An unknown profile id gives 0, the same fallback that onCreate uses.
            val profileId2: Int = profileInfo2?.id ?: 0

            _device = device2
            _callProfileId = profileId2

            adapter.setData(device2, profileId2)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the resolved id so onCreate can skip the lookup after recreation.
        outState.putInt(SAVED_INSTANCE_STATE_CALLPROFILE_ID, _callProfileId)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the dialog has no window yet; AlertDialog places the
        // view itself.
        val contentView = layoutInflater.inflate(R.layout.callprofiles, null, false)

        val layoutManager = LinearLayoutManager(activity)
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        val builder = AlertDialog.Builder(activity)
        // Throws if the device argument was missing.
        val device = _device!!
        builder.setTitle(device.title)
        builder.setView(contentView)
        builder.setPositiveButton(R.string.general_close_text, this)

        val application = requireActivity().application
        val adapter = CallProfilesAdapter(application)

        _adapter = adapter

        // Fills the list from state resolved in onCreate before any list update arrives.
        adapter.setData(_device!!, _callProfileId)
        recyclerView.adapter = adapter

        return builder.create()
    }

    override fun onDestroy() {
        // The observer is tied to this dialog's lifecycle; clearing these makes any late updates
        // return early.
        _device = null
        _adapter = null
        super.onDestroy()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {

            // Only the positive button is wired, so every other value of which is ignored.
            DialogInterface.BUTTON_POSITIVE -> dismiss()
        }
    }

    companion object {
        /**
         * These keys must match between writing and reading the bundles.
         */
        private const val SAVED_INSTANCE_STATE_CALLPROFILE_ID = "ACTIVE_DIALTYPE_ID"
        private const val ARGUMENT_CURRENT_DEVICE = "extra.device_class"

        fun newInstance(currentDeviceClass: Device) : SetDeviceProfileDialog
            = SetDeviceProfileDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGUMENT_CURRENT_DEVICE, currentDeviceClass)
                }
            }
    }
}
