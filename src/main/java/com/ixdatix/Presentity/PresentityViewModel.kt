/*
 * Exposes the application's connection-failed flag as LiveData. A listener registered in init
 * forwards non-null values whose property name matches ConnectionFailed, ignoring case. onCleared
 * removes that listener before the ViewModel goes away.
 */
package com.ixdatix.Presentity

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class PresentityViewModel(application: Application): AndroidViewModel(application) {

    private val _connectionFailed = MutableLiveData<Boolean>()
    val connectionFailed: LiveData<Boolean> = _connectionFailed

    init {
        getApplication<PresentityApplication>().connectionFailed.add(::onConnectionFailed)
    }

    private fun onConnectionFailed(sender: Any, propname: String, value: Boolean?) {
        if (null != value) {
            if ("ConnectionFailed".equals(propname, true)) {
                // postValue lets the callback arrive on any thread, and observers then receive the
                // value on the main thread.
                _connectionFailed.postValue(value)
            }
        }
    }

    override fun onCleared() {
        getApplication<PresentityApplication>().connectionFailed.remove(::onConnectionFailed)
        super.onCleared()
    }
}
