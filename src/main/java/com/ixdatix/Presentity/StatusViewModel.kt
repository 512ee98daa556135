/*
 * Owns one StatusLiveData, exposes it read-only through a field and a getter, and calls its
 * destroy in onCleared so its listeners and subscription are released.
 */
package com.ixdatix.Presentity

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class StatusViewModel (application: Application) : AndroidViewModel(application) {

    class StatusFragmentState(val text: String, val flags: Int)

    private val _statusfragmentState: StatusLiveData

    @JvmField
    val _statusFragmentState: LiveData<StatusFragmentState>


    init {

        _statusfragmentState = StatusLiveData(this)
        _statusFragmentState = _statusfragmentState
    }



    fun get_statusFragmentState(): LiveData<StatusFragmentState> {
        return _statusFragmentState
    }

    override fun onCleared() {
        this._statusfragmentState.destroy()
    }


}
