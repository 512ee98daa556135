/*
 * Keeps the call history list for the screen as LiveData and reloads it whenever a local broadcast
 * reports new history or a changed filter. The broadcast receiver is registered at construction
 * and removed in onCleared, and it calls back into onHistoryLoaded and onFilterChanged. Each
 * reload runs an AsyncTask that acts as the history filter, pulls matching entries from either the
 * app-wide provider or a group's provider, wraps them as section items and posts them with
 * isLoading cleared. When photo download is supported, a coroutine then looks up contact images
 * and fills thumbnails, number type names and names on items already published, and those changes
 * reach the view through each item's propertyChanged.
 */
package com.ixdatix.Presentity.callhistory

import android.app.Application
import android.content.IntentFilter
import android.os.AsyncTask

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.buddies.CallTransferViewModelBase
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.graphics.ImageClient

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CallHistoryViewModel(appContext: Application) : CallTransferViewModelBase(appContext),
                                                      CallHistoryReceiver.ReceiverCallback
{
    private val callHistory = MutableLiveData<List<CallHistorySectionViewItem>>()
    private val _historyTypeFilter = MutableLiveData<Int>()
    private val _isLoading = MutableLiveData<Boolean>()

    // The receiver holds this view model as its callback, so it must be unregistered before the
    // view model goes away.
    private val receiver: CallHistoryReceiver = CallHistoryReceiver(this)
    private val imageClient = ImageClient(appContext, ImageClient.getDefaultProfileImageMeta())
    // An empty value means broadcasts for any address are accepted, and the app-wide provider is
    // used when loading.
    private var targetAddress: String = ""
    // Set only after a matching history-loaded broadcast has started a reload; callers outside the
    // module can read it but not write it.
    var itemsRetrieved = false
        internal set

    val history: LiveData<List<CallHistorySectionViewItem>> get() = callHistory
    val typeFilter: LiveData<Int> = _historyTypeFilter
    val isLoading: LiveData<Boolean> get() = _isLoading

    init {
        LocalBroadcastManager.getInstance(appContext).apply {
            val intentFilter = IntentFilter().apply {
                addAction("com.ixdatix.Presentity.CALL_HISTORY_UPDATED")
                addAction("com.ixdatix.Presentity.CALL_HISTORY_FILTER_CHANGED")
            }
            registerReceiver(receiver, intentFilter)
        }
        // Stays true until the first load task posts its result through setData.
        _isLoading.value = true
    }

    // With targetAddress "" any address passes; with "sales@host" the address "SALES@host" also
    // passes, because the match ignores case.
    private fun isEmptyOrTargetAddress(address: String): Boolean =
        targetAddress.isEmpty() || targetAddress.equals(address, ignoreCase = true)

    // LiveData.setValue must run on the main thread; the new value is stored before
    // loadCallHistory reads it for the task.
    fun setTypeFilter(index: Int) {
        _historyTypeFilter.value = index
        loadCallHistory()
    }

    private fun setData(list: List<CallHistorySectionViewItem>) {
        // postValue can be called from any thread and delivers the value later on the main thread.
        callHistory.postValue(list)
        _isLoading.postValue(false)
    }

    override fun onFilterChanged(targetAddress: String, filterType: Int) {
        // A broadcast carrying the filter already in use triggers no reload; the filter LiveData
        // starts null, so the first broadcast always sets it, even for 0.
        if(isEmptyOrTargetAddress(targetAddress) && _historyTypeFilter.value != filterType) {
            setTypeFilter(filterType)
        }
    }

    override fun onHistoryLoaded(targetAddress: String) {
        if(isEmptyOrTargetAddress(targetAddress)) {
            loadCallHistory()
            itemsRetrieved = true
        }
    }

    override fun onCleared() {
        // LocalBroadcastManager keeps a reference to the receiver, so this releases it together
        // with the view model.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver)
        super.onCleared()
    }

    private fun loadCallHistory() {
        // A null filter runs as 0, which shows every call except recordings. Any exception thrown
        // by execute is swallowed, so the previous list and loading state stay as they were.
        try { LoadCallHistoryTask(this, _historyTypeFilter.value?: 0).execute() }
        catch(e: Exception) {}
    }

    companion object {

        /**
         * Declared inside the companion object so it holds the view model only through owner; the
         * task also serves as the HistoryFilter handed to the provider.
         */
        private class LoadCallHistoryTask(private val owner: CallHistoryViewModel, private val filterType:Int)
            : AsyncTask<Void, Void, List<CallHistorySectionViewItem>>(), CallHistoryProvider.HistoryFilter
        {
            // The provider calls this once per history entry to decide whether the entry goes into
            // the filtered list.
            override fun isEnabled(info: CallHistoryInfo): Boolean {
                return when (filterType) {
                    // 1 = missed calls only
                    1 -> info.isMissed
                    // 2 = voicemails that were not missed
                    2 -> info.type == 3 && !info.isMissed
                    // 3 = recordings only
                    3 -> info.isRecording
                    // 0 = default (all calls except recordings)
                    else -> !info.isRecording
                }
            }

            // Runs on a background thread; whatever it returns reaches onPostExecute.
            override fun doInBackground(vararg params: Void): List<CallHistorySectionViewItem> {
                val instance = PresentityApplication.instance()
                val callHistory: List<CallHistoryInfo>?
                val historyProvider: CallHistoryProvider?
                if(instance.isCallHistoryLoaded) {
                    // With a target address the group's provider is used; a missing group or
                    // provider leaves callHistory null, which becomes an empty list.
                    if(owner.targetAddress.isNotEmpty()) {
                        val group = instance.groupService.getGroup("",
                                                                   owner.targetAddress)
                        historyProvider = group?.historyProvider
                    } else
                        historyProvider = instance.callHistoryProvider
                    callHistory = historyProvider?.getFilteredHistory(this)
                } else
                    return getSectionItems(null)

                // is custom photo property enabled?
                val list: List<CallHistorySectionViewItem> = getSectionItems(callHistory)
                // The image lookup is started and not awaited: the list is returned at once and
                // the callback updates the same item objects later.
                if(API.getVersionInfo().supportPhotoDownload && list.isNotEmpty()) {
                    GlobalScope.launch {
                        owner.imageClient.getImagesForCallHistoryAsync(getUniqueOtherPartyNumbers(list)){ _, contact ->
                            if(contact != null) {
                                val sectionItems = ArrayList<CallHistorySectionViewItem>()
                                for(sectionItem in list) {
                                    // Numbers are compared with spaces and hyphens removed, so
                                    // "555 12-34" matches an extension "5551234".
                                    if(sectionItem.otherPartyNumber.replace(" ", "").replace("-", "") == contact.extension?.replace(" ", "")?.replace("-", ""))
                                        sectionItems.add(sectionItem)
                                }

                                for(info in sectionItems) {
                                    // An existing thumbnail, such as one taken from
                                    // senderThumbnail, is never replaced by the contact photo.
                                    if(!info.hasThumbnail && contact.bitmap != null) {
                                        info.thumbnail = contact.bitmap
                                    }
                                    info.numberTypeName = contact.numberFieldDescription
                                    // An empty contact name leaves the current otherPartyName
                                    // unchanged.
                                    contact.name.apply {
                                        if(length > 0) info.otherPartyName = this
                                    }
                                }
                            }
                        }
                    }
                }
                return list
            }

            override fun onPostExecute(historyItems: List<CallHistorySectionViewItem>) {
                owner.setData(historyItems)
            }

            // Builds one lookup entry per normalized number, skipping rows that already have a
            // thumbnail or an empty number. Rows "555-1234" and "555 1234" share the key
            // "5551234", so only the later row's info is kept and sent.
            private fun getUniqueOtherPartyNumbers(list: List<CallHistorySectionViewItem>): List<CallHistoryInfo> {
                val map = HashMap<String?, CallHistoryInfo>()
                for(item in list) {
                    if(!item.hasThumbnail) {
                        val number = item.otherPartyNumber.replace(" ", "").replace("-", "")
                        if(number.isNotEmpty()) {
                            map[number] = item.info
                        }
                    }
                }
                return map.values.toList()
            }

            // Wraps each entry in input order; a sender thumbnail already on the entry is copied
            // onto the row, so the image lookup later skips that row.
            private fun getSectionItems(historyItems: List<CallHistoryInfo>?): List<CallHistorySectionViewItem> {
                if (historyItems == null) return listOf()
                val items = ArrayList<CallHistorySectionViewItem>()
                for (i in historyItems.indices) {
                    val sectionItem = CallHistorySectionViewItem(historyItems[i])
                    historyItems[i].senderThumbnail?.apply { sectionItem.thumbnail = this }

                    items.add(sectionItem)
                }

                return items
            }
        }
    }
}
