/*
 * Holds the diversion code list and a loading flag, exposing both read-only, while _isLoading
 * stays internal so HvdCodeLiveData can post to it.
 */
package com.ixdatix.Presentity.diversion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class HvdCodeListViewModel(application: Application) : AndroidViewModel(application) {
    private val _hvdCodes: HvdCodeLiveData = HvdCodeLiveData(this)
    internal val _isLoading: MutableLiveData<Boolean> = MutableLiveData()

    val hvdCodes: LiveData<List<HvdCodeInfo>> get() { return _hvdCodes }
    val isLoading: LiveData<Boolean> get() { return _isLoading }
}
