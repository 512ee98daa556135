/*
 * View model for the search screen. It starts searches through IntentUtils, tags each with the
 * SearchLiveData's instanceId, and exposes the loaded items as searchResult. init registers the
 * SearchStateReceiver with LocalBroadcastManager for the completion action and makes the
 * SearchLiveData its listener, so a finished search triggers a load. onCleared undoes both
 * registrations and clears the stored result for that id. isLoading changes only through
 * setLoading, which posts and so can be called from any thread.
 */
package com.ixdatix.Presentity.search

import android.app.Application
import android.content.IntentFilter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.buddies.CallTransferViewModelBase
import com.ixdatix.Presentity.graphics.ImageClient

class SearchViewModel(application: Application) : CallTransferViewModelBase(application) {
    private val _searchStateReceiver: SearchStateReceiver = SearchStateReceiver()
    private val _errorMessage = MutableLiveData<String?>()
    private val _connectionState = MutableLiveData<Boolean>()
    /**
     * Exposed read-only; setLoading casts it back to MutableLiveData to update it.
     */
    val isLoading = MutableLiveData(false) as LiveData<Boolean>
    /**
     * Filter codes are those used by LoadBuddiesTask; 0 (users and groups) is the starting value.
     */
    val dataFilter = MutableLiveData(0)
    private var _searchText: String? = ""

    internal val imageClient: ImageClient
    private val _searchResult: SearchLiveData
    val searchResult: LiveData<List<Any>>

    init {
        val localBroadcastManager = LocalBroadcastManager.getInstance(application)
        val filter = IntentFilter()
        filter.addAction("action.USER_DETAILS_SERCH_RESULT_NOTIFIER_COMPLETED")
        localBroadcastManager.registerReceiver(_searchStateReceiver, filter)
        imageClient = ImageClient(application, ImageClient.defaultProfileImageMeta)
        _searchResult = SearchLiveData(this)
        _searchStateReceiver.addListener(_searchResult)
        searchResult = _searchResult
    }

    val connectionState: LiveData<Boolean>
        get() = _connectionState

    /**
     * Reloads the current result with the new filter without running a new search; a load already
     * in progress makes this reload a no-op.
     */
    fun setFilter(filter: Int) {
        dataFilter.value = filter
        _searchResult.loadSearchResult()
    }

    fun setLoading(isLoading: Boolean) {
        (this.isLoading as MutableLiveData).postValue(isLoading)
    }

    fun search(text: String) {
        _searchText = text
        val searchText = _searchText ?: ""
        // Empty text starts no search and leaves isLoading unchanged.
        if (searchText.isNotEmpty()) {
            setLoading(true)
            val app = PresentityApplication.instance()
            var searchDomains = ""
            // Group domains are requested only when the feature is supported; otherwise the domain
            // string stays empty.
            if (app.supportsFeatureSearchGroups()) {
                searchDomains = "user,buddy,telephony-group"
            }
            IntentUtils.Buddies.search(
                getApplication(), _searchResult.instanceId, searchText, searchDomains)
        }
    }

    override fun onCleared() {
        val app = getApplication<PresentityApplication>()
        _searchStateReceiver.removeListener(_searchResult)
        val localBroadcastManager = LocalBroadcastManager.getInstance(app)
        localBroadcastManager.unregisterReceiver(_searchStateReceiver)
        // The stored result is cleared only for positive ids.
        if (_searchResult.instanceId > 0) app.buddySearchService.clear(
            "transfer_search_monitor", _searchResult.instanceId)
        super.onCleared()
    }
}
