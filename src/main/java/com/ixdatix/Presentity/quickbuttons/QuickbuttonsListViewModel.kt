/*
 * Holds the quick button list and a loading flag for the list screen. The list is reloaded on
 * creation, on each refresh call, and in onLoaded, the callback of the receiver registered for the
 * "action.quickbuttons_loaded" local broadcast. The receiver is registered in init and
 * unregistered in onCleared.
 */
package com.ixdatix.Presentity.quickbuttons

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.PresentityApplication

class QuickbuttonsListViewModel(appContext: Application) : AndroidViewModel(appContext), QuickbuttonStateChangeReceiver.StatusChangeListener{

    /**
     * Internal so QuickbuttonsLiveData can post to it; assigned in init before the first refresh.
     */
    internal val _quickbuttons: QuickbuttonsLiveData
    /**
     * Written only through postValue, so it may be set from any thread.
     */
    internal val _isLoading: MutableLiveData<Boolean> = MutableLiveData()
    private val _receiver = QuickbuttonStateChangeReceiver(this)

    val quickbuttons: LiveData<List<QuickbuttonInfo>>
        get() = _quickbuttons

    val isLoading: LiveData<Boolean>
        get() = _isLoading

    fun refresh() {
        _quickbuttons.loadQuickbuttons()
    }

    init {
        // Must be assigned before refresh below, which calls into it.
        _quickbuttons = QuickbuttonsLiveData(this)
        LocalBroadcastManager.getInstance(appContext).registerReceiver(_receiver, IntentFilter("action.quickbuttons_loaded"))
        refresh()
    }

    override fun onLoaded() = refresh()

    override fun onCleared() {
        _receiver.clearListener()
        LocalBroadcastManager.getInstance(getApplication<PresentityApplication>()).unregisterReceiver(_receiver)
    }
}
