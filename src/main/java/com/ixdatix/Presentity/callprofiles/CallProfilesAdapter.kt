/*
 * Shows the call profiles available for one device class and marks which one is active. setData
 * loads the rows and the device class, and the row tap handler then changes the profile in one of
 * two ways. For fake classes, or profiles without a profile id, it rewrites the application's
 * device list at once and sends a state change. For all others it asks for the change through
 * IntentUtils and shows the row as loading.
 */
package com.ixdatix.Presentity.callprofiles

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.core.configuration.PresentitySettings

/**
 * Class to create views for call profiles.
 */
class CallProfilesAdapter(private val appContext: Application) : RecyclerView.Adapter<CallProfileViewHolder>() {

    private val callProfiles = ArrayList<CallProfileListViewItem>()
    private var currentDeviceClass: Device? = null

    private var currentDeviceClassId: String = ""
    /**
     * Compared against each CallProfile.id in onBindViewHolder to decide which row gets the check
     * mark.
     */
    private var activeCallProfileId: Int = 0

    /**
     * Handles taps from every view holder this adapter creates; the position comes from the holder
     * and indexes callProfiles.
     */
    private val internalOnCallProfileClicked = object : ViewHolderClickListener<CallProfileViewHolder> {
        override fun onItemClicked(holder: CallProfileViewHolder, view: View, position: Int, extraData: Any) {
            val profile = callProfiles[position]
            val callProfile = profile.value
            val callProfileId = callProfile.id
            // Before setData has run there is no device class, so taps are ignored.
            val deviceClass = currentDeviceClass ?: return

            if (deviceClass.isFake || !callProfile.hasProfileId) {
                val all = PresentityApplication.instance().devices
                for ((index, item) in all.withIndex()) {
                    if (item.classId == currentDeviceClassId) {
                        val profileId = callProfile.profileId ?: ""
                        val name = callProfile.name ?: ""
                        val updatedDevice = item.withNewProfile(profileId, name)

                        // The application's list is replaced as a whole with an edited copy, not
                        // changed in place.
                        val updated = all.toMutableList()
                        updated[index] = updatedDevice

                        val app = PresentityApplication.instance()
                        app.devices = updated
                        activeCallProfileId = callProfileId

                        // update "this device" call profile
                        if ("1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866" == deviceClass.classId) {
                            PresentitySettings.thisDeviceCallProfileId = callProfileId
                        }

                        break
                    }
                }

                // The local path finishes at once, so the row is never left loading; it is not
                // redrawn here.
                profile.isLoading = false

                IntentUtils.Devices.notifyCallProfileStateChanged(appContext, deviceClass.classId, callProfile.profileId ?: "")
            } else {
                profile.isLoading = true
                // Relies on hasProfileId meaning profileId is set; a null here throws.
                IntentUtils.Devices.setCallProfile(appContext, deviceClass.classId, callProfile.profileId!!)

                // Update "my device" call profile, if current class is my device
                if ("1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866" == deviceClass.classId) {
                    PresentitySettings.thisDeviceCallProfileId = callProfileId
                }

                // Redraws only this row so it shows the spinner. activeCallProfileId is not
                // changed here, so the check mark stays on the old profile until setData runs
                // again.
                notifyItemChanged(position)
            }
        }
    }

    /**
     * Each row is in one of three states: loading shows the spinner, active shows a checked box,
     * and any other row hides both. Example: with activeCallProfileId 3, a row with id 3 that is
     * not loading is checked.
     */
    override fun onBindViewHolder(holder: CallProfileViewHolder, index: Int) {
        val profile = callProfiles[index]
        val callProfile = profile.value
        holder.itemView.isEnabled = true
        holder.itemView.isClickable = true

        holder.icon.setImageDrawable(DevicesAdapter.getIconForDeviceKind(appContext, callProfile.kind, callProfile.hasProfileId))
        holder.text1.text = callProfile.name
        holder.text2.text = callProfile.displayNumber

        if (profile.isLoading) {
            holder.check1.visibility = View.INVISIBLE
            holder.progress1.visibility = View.VISIBLE
        } else {
            if (activeCallProfileId == callProfile.id) {
                holder.check1.visibility = View.VISIBLE
                holder.progress1.visibility = View.INVISIBLE
                holder.check1.isChecked = true
            } else {
                holder.check1.isChecked = false
                holder.check1.visibility = View.INVISIBLE
                holder.progress1.visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallProfileViewHolder {
        val view = LayoutInflater.from(appContext).inflate(R.layout.callprofile, parent, false)
        return CallProfileViewHolder(view, internalOnCallProfileClicked)
    }

    override fun getItemCount(): Int = callProfiles.size

    /**
     * Must run before taps have any effect. It rebuilds every row from the provider's profiles, so
     * all loading flags start false again.
     */
    fun setData(deviceClass: Device, activeCallProfileId: Int) {
        this.activeCallProfileId = activeCallProfileId

        this.currentDeviceClass = deviceClass
        this.currentDeviceClassId = deviceClass.classId
        this.callProfiles.clear()

        val provider = PresentityApplication.instance().callProfileProvider
        // Sorted by each profile's toString text, so row order does not depend on the provider's
        // order.
        for (profile in provider.callProfiles.sortedBy { it.toString() }) {
            callProfiles.add(CallProfileListViewItem(profile))
        }

        notifyDataSetChanged()
    }

}
