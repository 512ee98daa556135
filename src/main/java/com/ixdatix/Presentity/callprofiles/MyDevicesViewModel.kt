/*
 * Holds the device list and a loading flag for the device screens.
 */
package com.ixdatix.Presentity.callprofiles

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixdatix.Presentity.livedata.Event

class MyDevicesViewModel(application: Application) : AndroidViewModel(application) {

    private val _callProfiles = CallProfilesLiveData(this)
    val callProfiles: LiveData<List<Device>>
        get() {
            return _callProfiles
        }

    /**
     * The flag is internal, so code in this module can post Event values to it; init posts true
     * first.
     */
    internal val _isLoading = MutableLiveData<Event<Boolean>>()

    fun isLoading(): LiveData<Event<Boolean>> {
        return _isLoading
    }

    init {
        _isLoading.postValue(Event(true))
    }
}
