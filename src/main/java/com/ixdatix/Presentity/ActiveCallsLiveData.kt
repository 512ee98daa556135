/*
 * Publishes the active device's current calls to observers while any observer is active. On
 * activation it takes the user monitor from the application via the view model, posts a snapshot
 * and registers a handler on activeCallsChanged. A change named ActiveCalls, matched
 * case-insensitively, reposts a fresh snapshot, and deactivation unregisters the handler and drops
 * the monitor.
 */
package com.ixdatix.Presentity

import androidx.lifecycle.LiveData
import com.ixdatix.Presentity.services.CurrentUserMonitorService
import com.ixdatix.Presentity.telephony.Call

class ActiveCallsLiveData(private val viewModel: PresentityMenuListViewModel): LiveData<List<Call>>() {
    private var _userMonitorService: CurrentUserMonitorService? = null

    override fun onActive() {
        super.onActive()
        val service: CurrentUserMonitorService = viewModel.getApplication<PresentityApplication>().appUserMonitor
        _userMonitorService = service
        val allCalls = getAllCalls()
        // An empty list is posted too, so calls that ended while inactive leave the observers.
        postValue(allCalls)
        service.activeCallsChanged.add(this::onActiveCallsPropertyChanged)
    }

    private fun getAllCalls(): List<Call> {
        // A null at any step of the chain gives an empty list rather than null.
        return _userMonitorService?.activeDevice?.calls?.all() ?: emptyList()
    }

    fun onActiveCallsPropertyChanged(sender:Any, propertyName:String, prevValue:Any?)
    {
        if ("ActiveCalls".equals(propertyName, true))
        {
            postValue(getAllCalls())
        }
    }

    override fun onInactive() {
        val service: CurrentUserMonitorService? = _userMonitorService
        _userMonitorService = null
        service?.activeCallsChanged?.remove(this::onActiveCallsPropertyChanged)
        super.onInactive()
    }
}
