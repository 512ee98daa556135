/*
 * Publishes the application's device list as LiveData and reloads it when it becomes active, or
 * when a profiles-loaded or profile-state-changed broadcast arrives while it is active. Each
 * reload posts a loading event of true to the view model, reads the devices on an AsyncTask, then
 * posts false and the list. Broadcasts are only received between onActive and onInactive.
 */
package com.ixdatix.Presentity.callprofiles

import android.app.Application
import android.content.IntentFilter
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.livedata.Event

/**
 * [LiveData] implementation to load the devices from an [AsyncTask]. Updates are requested
 * by receiving call profile broadcast messages.
 */
class CallProfilesLiveData(
    private val viewModel: MyDevicesViewModel
) : LiveData<List<Device>>(), DeviceProfileChangeReceiver.CallProfileStatusChangedListener {

    /**
     * Passes this as the listener; the receiver holds it only weakly.
     */
    private val statusReceiver = DeviceProfileChangeReceiver(this)

    override fun onLoaded() {
        loadCallProfiles()
    }

    override fun onActiveProfileChanged(deviceClassId: String, activeProfileId: Int) {
        loadCallProfiles()
    }

    override fun onActive() {
        LocalBroadcastManager.getInstance(viewModel.getApplication<Application>()).registerReceiver(statusReceiver, IntentFilter().apply {
            addAction("action.call_profiles_loaded")
            addAction("action.call_profile_state_changed")
        })
        loadCallProfiles()
    }

    override fun onInactive() {
        LocalBroadcastManager.getInstance(viewModel.getApplication<Application>()).unregisterReceiver(statusReceiver)
    }

    /**
     * Each call starts a separate task; the loading event is posted before the task runs.
     */
    private fun loadCallProfiles() {
        viewModel._isLoading.postValue(Event(true))
        LoadCallProfiles(this).execute()
    }

    /**
     * A null list still ends the loading state but keeps the value that was posted before.
     */
    private fun setCallProfiles(list: List<Device>?) {
        viewModel._isLoading.postValue(Event(false))
        if (list != null) {
            postValue(list)
        }
    }

    companion object {

        /**
         * doInBackground only reads app.devices off the main thread; onPostExecute hands the
         * result back to the owner on the main thread.
         */
        private class LoadCallProfiles(
            private val owner: CallProfilesLiveData
        ) : AsyncTask<Void, Void, List<Device>?>() {

            override fun doInBackground(vararg params: Void?): List<Device>? {
                val app = owner.viewModel.getApplication<PresentityApplication>()
                return app.devices
            }

            override fun onPostExecute(list: List<Device>?) {
                owner.setCallProfiles(list)
            }

        }

    }

}
