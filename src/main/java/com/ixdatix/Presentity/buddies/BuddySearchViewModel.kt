/*
 * Backs a buddy search screen. It listens for local broadcasts about buddy download state and
 * completed searches, and forwards both to a BuddiesSearchLiveData that the UI observes through
 * searchResult. Search requests are tagged with that live data's instance id. isLoading starts as
 * true. onCleared unregisters both receivers and releases this instance's entries in the
 * application's BuddySearchService.
 */
package com.ixdatix.Presentity.buddies

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.net.ConnectionState
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.search.SearchStateReceiver

class BuddySearchViewModel(application: Application) : CallTransferViewModelBase(application) {
    private val _buddyStateReceiver = BuddyStateReceiver()
    private val _searchStateReceiver = SearchStateReceiver()
    private val _errorMessage = MutableLiveData<String>()
    private val _connectionState = MutableLiveData<ConnectionState>()
    private val _searchResult: BuddiesSearchLiveData
    /**
     * Exposed read-only; the init block casts it back to MutableLiveData to post the initial true.
     */
    val isLoading: LiveData<Boolean> = MutableLiveData()

    internal val imageClient = ImageClient(application, ImageClient.defaultProfileImageMeta)
    val searchResult: LiveData<List<UserInfo>>

    init {
        val localBroadcastManager = LocalBroadcastManager.getInstance(application)
        IntentFilter().apply {
            addAction(Action.BuddyDownloadFailed)
            addAction(Action.BuddyDownloadNoBuddies)
            addAction(Action.BuddyAllBuddiesDownloaded)
        }.also {
            localBroadcastManager.registerReceiver(_buddyStateReceiver, it)
        }

        IntentFilter().apply {
            addAction(Action.USER_DETAILS_SERCH_RESULT_NOTIFIER_COMPLETED)
        }.also {
            localBroadcastManager.registerReceiver(_searchStateReceiver, it)
        }

       _searchResult = BuddiesSearchLiveData(this)
        // The same live data object is registered as a listener on both receivers, so buddy and
        // search broadcasts reach one place.
        _buddyStateReceiver.addListener(_searchResult)
        _searchStateReceiver.addListener(_searchResult)
        (isLoading as MutableLiveData).postValue(true)
        searchResult = _searchResult
    }

    fun search(searchString: String) {
        // The instance id links this request to the results that onCleared later releases by the
        // same id.
        IntentUtils.Buddies.search(getApplication(), _searchResult.instanceId, searchString)
    }

    override fun onCleared() {
        val app = getApplication<PresentityApplication>()

        // Unregister buddy state change listener
        _buddyStateReceiver.removeListener(_searchResult)
        LocalBroadcastManager.getInstance(app)
            .unregisterReceiver(_buddyStateReceiver)

        _searchStateReceiver.removeListener(_searchResult)
        LocalBroadcastManager.getInstance(app)
            .unregisterReceiver(_searchStateReceiver)

        // In BuddySearchService.clear, an id of zero or below would drop every instance's results.
        // So clear is only called for a positive id, and other searches stay intact.
        if (_searchResult.instanceId > 0) {
            app.buddySearchService.clear("buddy_search_monitor", _searchResult.instanceId)
        }

        super.onCleared()
    }

    companion object
}
