/*
 * Builds a flat list of rows for a devices screen and binds each row by its view type. The list
 * starts with a section for this device, where the device row sits between two settings switches,
 * and ends with a header and rows for the other devices. setDevices must be called to fill the
 * list; it replaces every row and triggers a full rebind. Taps come back through holder listeners
 * that find the row in the same list by position. They either report the device to the outer
 * listener or flip a switch and write the matching setting to PresentitySettings.
 */
package com.ixdatix.Presentity.callprofiles

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.callhistory.HeaderViewItem
import com.ixdatix.Presentity.callhistory.ListViewItemBase
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.diversion.SectionHeaderViewHolder
import com.ixdatix.Presentity.telephony.dialing.CallProfile

class DevicesAdapter(context: Context, private val clickListener: Companion.OnDeviceClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Returns the drawable for device kinds 1, 2 and 3, or the unspecified drawable for any
         * other kind. The active flag chooses between the _active and _inactive variants; the
         * adapter passes deviceCount > 0. The !! throws if the resource cannot be loaded.
         */
        fun getIconForDeviceKind(context: Context, kind: Int, active: Boolean): Drawable {
            if (active) {
                return ContextCompat.getDrawable(context, when (kind) {
                    3 /* extension device */ -> R.drawable.callprofile_extension_active
                    1 /* mobile device */ -> R.drawable.callprofile_mobile_active
                    2 /* group */ -> R.drawable.callprofile_group_active
                    else -> {
                        // Unspecified or unknown device kind
                        R.drawable.callprofile_unspec_active
                    }
                })!!
            } else {
                return ContextCompat.getDrawable(context, when (kind) {
                    3 /* extension device */ -> R.drawable.callprofile_extension_inactive
                    1 /* mobile device */ -> R.drawable.callprofile_mobile_inactive
                    2 /* group */ -> R.drawable.callprofile_group_inactive
                    else -> {
                        // Unspecified or unknown device kind
                        R.drawable.callprofile_unspec_inactive
                    }
                })!!
            }
        }

        interface OnDeviceClickListener {
            fun onDeviceClicked(view: View, position: Int, device: Device)
        }
    }

    /**
     * One entry per row: the index here is the adapter position used by the bind, view type and
     * click code.
     */
    private val viewData = mutableListOf<ListViewItemBase>()
    /**
     * The two switch items are created once and reused across setDevices calls. The click and bind
     * code tells them apart by comparing against these fields.
     */
    private val _useDynamicCallerId: SwitchListViewItem
    private val _mexModeSwitch: SwitchListViewItem
    private var showUnusedDevices: Boolean = true

    init {
        _useDynamicCallerId = SwitchListViewItem(context.getString(R.string.dynamic_phonenumber_presentation_title), context.getString(R.string.dynamic_phonenumber_presentation_desc))
        _mexModeSwitch = SwitchListViewItem(context.getString(R.string.mex_mode_title), context.getString(R.string.mex_mode_desc))
    }

    private val internalDeviceClickListener = object : ViewHolderClickListener<DeviceViewHolder> {
        override fun onItemClicked(holder: DeviceViewHolder, view: View, adapterPosition: Int, extraData: Any) {
            // The cast holds because this listener is only attached to DeviceViewHolder rows,
            // which are created for device items.
            clickListener.onDeviceClicked(view, adapterPosition, (viewData[adapterPosition] as DeviceListViewItem).device)
        }
    }

    private val dynamicPresentationModeClickListener = object : ViewHolderClickListener<SwitchViewHolder> {
        override fun onItemClicked(holder: SwitchViewHolder, view: View, adapterPosition: Int, extraData: Any) {
            // The tap is on the whole row, so the switch is toggled here by hand, and its new
            // state is the value that gets saved.
            val newCheckedState = !holder.switch1.isChecked
            holder.switch1.isChecked = newCheckedState

            (viewData[adapterPosition] as? SwitchListViewItem)?.let {
                // Only the two known switch items map to settings; any other switch row only
                // changes its displayed state.
                if (it == _useDynamicCallerId) {
                    PresentitySettings.useDynamicNumberPresentation = newCheckedState
                } else if (it == _mexModeSwitch) {
                    PresentitySettings.setMexModeEnabled(newCheckedState)
                }
            }
        }
    }

    /**
     * Rebuilds every row. Example: for devices [A with this class id, B with deviceCount 0, C with
     * deviceCount 2] and showUnusedDevices true, the rows are header, caller id switch, A, MEX
     * switch, header, B, C. With it false, B is left out. A null or empty list leaves no rows.
     */
    fun setDevices(context: Context, devices: List<Device>?) {
        viewData.clear()

        // Call profiles for every row come from the application's call profile provider.
        val callProfileProvider = PresentityApplication.instance().callProfileProvider

        // Class id of this device
        val thisDevice = devices?.firstOrNull { it.classId == "1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866" }

        if (thisDevice != null) {
            // The MEX mode switch is only shown together with this device
            viewData.add(HeaderViewItem(context.getString(R.string.this_device)))
            viewData.add(_useDynamicCallerId)
            // A fake device is resolved by its own profile id. Otherwise the id stored in settings
            // for this device is used, so the row shows the profile this device is set to.
            val callProfile = if (thisDevice.isFake) callProfileProvider.getProfileWithProfileId(thisDevice.profileId) else callProfileProvider.getProfileWithId(PresentitySettings.getThisDeviceCallProfileId())
            viewData.add(DeviceListViewItem(thisDevice, callProfile))
            viewData.add(_mexModeSwitch)
        }

        // Filter out this device
        if (!devices.isNullOrEmpty()) {
            if (showUnusedDevices) {
                // Every device with this device's class id is removed here, not just the first one
                // found above.
                var filteredDevices = devices.filter { it.classId != "1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866" }
                // The header is added only when at least one other device remains, so an empty
                // section never shows.
                if (filteredDevices.any()) {
                    viewData.add(HeaderViewItem(context.getString(R.string.other_devices)))
                    for (device in filteredDevices) {
                        val callProfile = callProfileProvider.getProfileWithProfileId(device.profileId)
                        viewData.add(DeviceListViewItem(device, callProfile))
                    }
                }
            } else {
                // Same as above, but devices with no active instances are also dropped.
                var filteredDevices = devices.filter { it.deviceCount > 0 && it.classId != "1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866" }
                if (filteredDevices.any()) {
                    viewData.add(HeaderViewItem(context.getString(R.string.other_devices)))
                    for (device in filteredDevices) {
                        val callProfile = callProfileProvider.getProfileWithProfileId(device.profileId)
                        viewData.add(DeviceListViewItem(device, callProfile))
                    }
                }

            }
        }

        // A full refresh, because row count and order can change completely between calls.
        notifyDataSetChanged()
    }

    /**
     * Type 0 inflates a section header and type 1 a device row. Any other value inflates a
     * two-line switch row that writes its setting on tap.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_presentity_header, parent, false)
                SectionHeaderViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.device_list_item, parent, false)
                DeviceViewHolder(view, internalDeviceClickListener)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.two_row_switch_list_item, parent, false)
                SwitchViewHolder(view, dynamicPresentationModeClickListener)
            }
        }
    }

    /**
     * Casts the holder according to the item's view type; this relies on the item and holder types
     * matching as set up in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        val listViewItem: ListViewItemBase = viewData[position]
        when (listViewItem.viewType) {
            0 -> (holder as SectionHeaderViewHolder).text1.text = (listViewItem as HeaderViewItem).header
            1 -> {
                val device = (listViewItem as DeviceListViewItem).device
                val callProfile = listViewItem.callProfile
                (holder as DeviceViewHolder).also {
                    // The icon's active state comes from deviceCount > 0.
                    it.icon.setImageDrawable(DevicesAdapter.getIconForDeviceKind(context, device.deviceKind, device.deviceCount > 0))
                    it.text1.text = device.title
                    it.text2.text = formatDeviceClassDescription(context, device, callProfile)
                    // A disabled item cannot be tapped, so its click listener is never reached.
                    it.itemView.isEnabled = listViewItem.enabled
                    it.itemView.isClickable = listViewItem.enabled
                }
            }
            2 -> {
                (listViewItem as SwitchListViewItem).also { item ->
                    (holder as SwitchViewHolder).also {
                        it.text1.text = item.text1
                        it.text2.text = item.text2
                        when (item) {
                            _useDynamicCallerId -> {
                                // The caller id switch is always editable, and its checked state
                                // mirrors the saved setting on every bind.
                                it.switch1.isChecked = PresentitySettings.useDynamicNumberPresentation
                                it.itemView.isEnabled = true
                                it.switch1.isEnabled = true
                            }
                            _mexModeSwitch -> {
                                // A value of -1 falls back to the server's value, 1 means on, and
                                // any other value means off.
                                it.switch1.isChecked = when (PresentitySettings.mexModeEnabled) {
                                    -1 -> PresentitySettings.mexModeEnabledAccordingToServer
                                    1 -> true
                                    else -> false
                                }
                                // When the setting may not be changed, both the row and the switch
                                // are disabled, so the row ignores taps.
                                val editable = PresentitySettings.allowChangeMexMode
                                it.itemView.isEnabled = editable
                                it.switch1.isEnabled = editable
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the second line of a device row from the profile name and the device's number and
     * active count.
     */
    private fun formatDeviceClassDescription(context: Context, device: Device, callProfile: CallProfile?): String {
        // Sometimes the profileName with the Device class is emtpy. Try to look up the call profile by the profile
        // id and use that call profile's name instead

        var profileName = callProfile?.name ?: ""
        // If no name is found, profileName stays empty and the text is still built, with a blank
        // name.
        if (profileName.isNullOrEmpty()) {
            val profileId = device.profileId
            if (profileId.isNotEmpty()) {
                val callProfileProvider = PresentityApplication.instance().callProfileProvider
                callProfileProvider.getProfileWithProfileId(profileId)?.name?.let { profileName = it }
            }
        }

        // A fake device gets a fixed literal text instead of a string resource, showing only the
        // profile name. Other devices get the no-active or the active-count resource, depending on
        // deviceCount.
        if (device.isFake) {
            return "G\u00f6r utg\u00e5ende samtal med profilen \"${profileName}\""
        } else if (device.deviceCount == 0) {
            return context.getString(R.string.callprofiles_no_active_devices, profileName, device.displayNumber)
        } else {
            return context.getString(R.string.call_profiles_number_of_active_devices, profileName, device.displayNumber, device.deviceCount)
        }
    }

    override fun getItemCount(): Int {
        return viewData.size
    }

    override fun getItemViewType(position: Int): Int {
        // The item decides the view type, so onCreateViewHolder and onBindViewHolder follow the
        // item's kind.
        return (viewData[position] as ListViewItemBase).viewType
    }

}
