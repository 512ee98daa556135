/*
 * Keeps the call or voicemail history of one group for a screen, and rebuilds it on a background
 * task whenever the filter changes or a matching load finishes. Local broadcasts reach the view
 * model through the receiver callbacks. A filter change either asks for a fresh load through
 * IntentUtils or rebuilds at once, and a later loaded-broadcast for the same history type and
 * address triggers the rebuild. The task reads the group's history provider, wraps entries in item
 * views and hands them to setData; it may then fill in photos, number type labels and names on
 * those same items from a coroutine. The target address and the current filter are shared by
 * requests, callbacks and the task, so setTarget has to run before setTypeFilterId for requests to
 * carry the group's address.
 */
package com.ixdatix.Presentity.groups

import android.app.Application
import android.content.IntentFilter
import android.os.AsyncTask
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.callhistory.CallHistoryInfo
import com.ixdatix.Presentity.callhistory.CallHistoryProvider
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.graphics.ImageInfo
import com.ixdatix.Presentity.voicemail.VoicemailInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GroupCallHistoryViewModel(appContext: Application) : AndroidViewModel(appContext), GroupCallHistoryReceiver.ReceiverCallback {
    /**
     * Written with postValue only. Entries are nullable in type, but every entry the task builds
     * is a non-null view.
     */
    private val callHistory: MutableLiveData<List<GroupHistoryItemView?>> = MutableLiveData()
    /**
     * Holds the current filter id: 0 and 1 draw on call history, and 2 shows voicemails. It stays
     * null until setTypeFilterId runs, and loadCallHistory then treats it as 0.
     */
    private val _historyTypeFilter = MutableLiveData<Int?>()
    /**
     * Set to true in init, so a screen shows loading until the first setData.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    private val receiver = GroupCallHistoryReceiver(this)
    private val imageClient: ImageClient
    /**
     * Empty until setTarget runs; while it is empty, isTargetAddress accepts broadcasts for any
     * address.
     */
    private var targetAddress = ""
    private var targetDataType = ""
    /**
     * Becomes true once a loaded-broadcast matching the current filter and target has been
     * accepted, and nothing here resets it.
     */
    var itemsRetrieved = false
        internal set

    init {
        val localBroadcastManager = LocalBroadcastManager.getInstance(appContext)
        val filter = IntentFilter("com.ixdatix.Presentity.GROUP_CALL_HISTORY_UPDATED")
        filter.addAction("com.ixdatix.Presentity.GROUP_CALL_HISTORY_ITEM_UPDATED")
        filter.addAction("com.ixdatix.Presentity.GROUP_CALL_HISTORY_FILTER_CHANGED")
        // This registration lasts until onCleared removes it; without that removal the receiver
        // would keep calling back into a cleared view model.
        localBroadcastManager.registerReceiver(receiver, filter)
        // Read by LoadGroupCallHistoryTask through its owner reference to fetch photos for listed
        // numbers.
        imageClient = ImageClient(appContext, ImageClient.getDefaultProfileImageMeta())
        _isLoading.value = true
    }

    override fun onCleared() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(getApplication())
        localBroadcastManager.unregisterReceiver(receiver)
        super.onCleared()
    }

    // An empty target matches every address.
    private fun isTargetAddress(address: String) : Boolean {
        // The comparison ignores case, so a target of "Sales" accepts "sales" but not "sales2".
        return (targetAddress.length == 0 || targetAddress.equals(address, ignoreCase = true))
    }

    val history: LiveData<List<GroupHistoryItemView?>>
        get() = callHistory

    val isLoading: LiveData<Boolean>
        get() = _isLoading

    /**
     * Only stores the values and reloads nothing, so the new target takes effect at the next
     * setTypeFilterId, loaded-broadcast or task run.
     */
    fun setTarget(dataType: String, targetAddress: String) {
        this.targetAddress = targetAddress
        this.targetDataType = dataType
    }

    fun setTypeFilterId(value: Int) {
        // The filter is stored before any request so that onHistoryLoaded and the task see the new
        // value.
        _historyTypeFilter.value = value
        // Filters 0 and 2 request a fresh load of the matching history type and wait for
        // onHistoryLoaded to rebuild. Filter 1 reuses the call history already loaded and rebuilds
        // at once. Any other value is stored but starts nothing.
        when (value) {
            0 -> IntentUtils.Groups.CallHistory.get(
                getApplication(),
                targetAddress,
                "HISTORY_ONLY"
            )
            1 -> loadCallHistory()
            2 -> IntentUtils.Groups.CallHistory.get(
                getApplication(),
                targetAddress,
                "VOICEMAIL_ONLY"
            )
        }
    }

    fun setLoading() {
        // postValue lets this run from any thread; the flag goes back to false only through
        // setData.
        _isLoading.postValue(true)
    }

    /**
     * Runs from the task's onPostExecute, clearing the loading flag and publishing the list
     * together.
     */
    private fun setData(items: List<GroupHistoryItemView?>) {
        _isLoading.postValue(false)
        callHistory.postValue(items)
    }

    override fun onFilterChanged(targetAddress: String, value: Int, historyType: String) {
        // Filter changes for another group's address are dropped. An accepted change goes through
        // setTypeFilterId and so may request a new load.
        if (isTargetAddress(targetAddress)) {
            setTypeFilterId(value)
        }
    }

    override fun onHistoryItemUpdated(targetAddress: String, id: Int) {
        // Re-posts the current list, whatever the address or id, so observers redraw items whose
        // photo, label or name the task changed in place.
        val value = callHistory.value
        callHistory.postValue(value)
    }

    override fun onHistoryLoaded(targetAddress: String, historyType: String) {
        val typeFilterId = _historyTypeFilter.value
        // Call history loads serve filters 0 and 1, and voicemail loads serve filter 2. For
        // example, a HISTORY_ONLY broadcast while the filter is 2 is ignored, as is any broadcast
        // while the filter is still null.
        if ((historyType == "HISTORY_ONLY" && (typeFilterId == 0 || typeFilterId == 1)) || (historyType == "VOICEMAIL_ONLY" && typeFilterId == 2)) {
            if (isTargetAddress(targetAddress)) {
                // The history for the current filter has been loaded.
                itemsRetrieved = true
                loadCallHistory()
            }
        }
    }

    private fun loadCallHistory() {
        // Each call starts a new task whose result reaches setData when it finishes. If starting
        // throws, the exception is swallowed and the loading flag keeps its value.
        try {
            // With no filter set this falls back to 0, which lists every call history entry that
            // is not a recording.
            val filter = _historyTypeFilter.value ?: 0
            GroupCallHistoryViewModel.Companion.LoadGroupCallHistoryTask(
                this,
                filter
            ).execute()
        } catch (ex: Exception) {
            // The task could not be started; the history stays as it is.
        }
    }

    companion object {
        /**
         * Keeps its owner for the whole run to read targetAddress and imageClient and to deliver
         * the result. The filter is fixed at creation, so a change made during a run only applies
         * to a newer task.
         */
        private class LoadGroupCallHistoryTask(
            private val owner: GroupCallHistoryViewModel,
            private val filter: Int
        ) :
            AsyncTask<Void?, Void?, List<GroupHistoryItemView?>>(),
            CallHistoryProvider.HistoryFilter {

            override fun doInBackground(vararg voids: Void?): List<GroupHistoryItemView?> {
                val app = PresentityApplication.instance()
                // Before the application has loaded call history the task returns an empty list,
                // which still clears the loading flag through onPostExecute.
                if (!app.isCallHistoryLoaded) {
                    return getSectionItems(null)
                }
                val group =
                    app.groupService.getGroup("", owner.targetAddress)
                // A missing group or provider gives an empty list in either branch below.
                val provider = group?.historyProvider
                if (filter == 2) {
                    // Voicemails
                    val items: MutableList<GroupHistoryItemView?> = mutableListOf()
                    val voicemails: List<VoicemailInfo> =
                        provider?.getVoicemails() ?: listOf()
                    for (voicemail in voicemails) {
                        items.add(GroupVoicemailCallHistoryItemView(voicemail))
                    }
                    // Photos are fetched after the list has been returned, and the callback
                    // changes the same item objects already handed to setData. Observers see those
                    // changes when the list is posted again.
                    if (API.versionInfo.supportPhotoDownload && !items.isEmpty()) {
                        // Fetch images for the voicemail numbers in the background.
                        GlobalScope.launch {
                            val uniqueAniNumbers = getUniqueVoicemailAniNumbers(items)
                            val imageClient = owner.imageClient
                            imageClient.getImagesForVoicemailAsync(uniqueAniNumbers) { c, i ->
                                applyVoicemailImage(
                                    items,
                                    c,
                                    i
                                )
                            }
                        }
                    }
                    return items
                } else {
                    // Every filter other than 2 takes this path, where the provider keeps only the
                    // entries that isEnabled accepts.
                    val items =
                        if (provider != null) getSectionItems(provider.getFilteredHistory(this)) else listOf()
                    if (API.versionInfo.supportPhotoDownload && !items.isEmpty()) {
                        // Fetch images for the call history numbers in the background.
                        GlobalScope.launch {
                            val uniqueOtherPartyNumbers = getUniqueOtherPartyNumbers(items)
                            val imageClient = owner.imageClient
                            imageClient.getImagesForCallHistoryAsync(uniqueOtherPartyNumbers) { c, i ->
                                applyCallHistoryImage(
                                    items,
                                    c,
                                    i
                                )
                            }
                        }
                    }
                    return items
                }
            }

            /**
             * Removes spaces and dashes from each number and keeps one VoicemailInfo per resulting
             * number, the last one seen. For example, "555-12 34" followed by "5551234" gives one
             * entry holding the second item's info. Numbers that are empty after this are skipped,
             * the result follows HashMap order rather than list order, and every item must be a
             * GroupVoicemailCallHistoryItemView or the cast throws.
             */
            private fun getUniqueVoicemailAniNumbers(items: List<GroupHistoryItemView?>): MutableList<VoicemailInfo> {
                val distinctAniNumbers = hashMapOf<String, VoicemailInfo>()
                val count = items.count()
                for (i in 0 until count) {
                    val item =
                        items[i] as GroupVoicemailCallHistoryItemView
                    val attachment = item.info
                    // Make sure we have a number to check for.
                    val otherNumber =
                        item.otherPartyNumber.replace(" ", "").replace("-", "")
                    if (otherNumber.length > 0) {
                        distinctAniNumbers[otherNumber] = attachment
                    }
                }
                val result: MutableList<VoicemailInfo> = mutableListOf()
                val it = distinctAniNumbers.iterator()
                while (it.hasNext()) {
                    val set = it.next()
                    result.add(set.value)
                }
                return result
            }

            /**
             * Applies the same normalising and last-one-wins de-duplication as
             * getUniqueVoicemailAniNumbers, over call history items and their CallHistoryInfo.
             */
            private fun getUniqueOtherPartyNumbers(items: List<GroupHistoryItemView?>): MutableList<CallHistoryInfo> {
                val distinctCallHistryInfos = hashMapOf<String, CallHistoryInfo>()
                val count = items.count()
                for (i in 0 until count) {
                    val item =
                        items[i] as GroupCallHistoryItemView
                    val attachment = item.info
                    // Make sure we have a number to check for.
                    val otherNumber =
                        item.otherPartyNumber.replace(" ", "").replace("-", "")
                    if (otherNumber.length > 0) {
                        distinctCallHistryInfos[otherNumber] = attachment
                    }
                }
                val result: MutableList<CallHistoryInfo> = mutableListOf()
                val it = distinctCallHistryInfos.iterator()
                while (it.hasNext()) {
                    val set = it.next()
                    result.add(set.value)
                }
                return result
            }

            private fun applyCallHistoryImage(
                items: List<GroupHistoryItemView?>,
                c: ImageClient?,
                imageInfo: ImageInfo?
            ) {
                // A null result from the image client leaves every item unchanged.
                if (imageInfo == null) {
                    return
                }
                // Find all instances of this Other Party from within the set of call history items...
                // Updates thumbnails and other display-based fields for every matching call history entry.
                val otherPartyInfos: MutableList<GroupCallHistoryItemView?> = mutableListOf()
                for (it in items) {
                    val item = it as GroupCallHistoryItemView
                    // Both sides lose spaces and dashes before the comparison, and a null
                    // extension matches no item.
                    if (item.otherPartyNumber.replace(" ", "").replace("-", "") == imageInfo.extension?.replace(" ", "")?.replace("-", "")) {
                        otherPartyInfos.add(item)
                    }
                }
                val count = otherPartyInfos.count()
                for (i in 0 until count) {
                    val voicemail = otherPartyInfos[i]!!
                    // An existing thumbnail is kept. The number type label is always overwritten,
                    // and the name is replaced only when the image client returned a non-empty
                    // one.
                    if (!voicemail.hasThumbnail && imageInfo.bitmap != null) {
                        voicemail.thumbnail = imageInfo.bitmap
                    }
                    voicemail.numberTypeName = imageInfo.numberFieldDescription
                    var name = imageInfo.name
                    if (name.length > 0) {
                        voicemail.otherPartyName = name
                    }
                }
            }

            /**
             * Follows the same matching and update rules as applyCallHistoryImage, but for
             * voicemail items.
             */
            private fun applyVoicemailImage(
                items: List<GroupHistoryItemView?>,
                c: ImageClient?,
                imageInfo: ImageInfo?
            ) {
                if (imageInfo == null) {
                    return
                }
                // Find all instances of this ANI from within the set of voicemails...
                // Updates thumbnails and other display-based fields for every matching voicemail entry.
                val voicemailInfos: MutableList<GroupVoicemailCallHistoryItemView?> = mutableListOf()
                for (it in items) {
                    val item = it as GroupVoicemailCallHistoryItemView
                    if (item.otherPartyNumber.replace(" ", "").replace("-", "") == imageInfo.extension?.replace(" ", "")?.replace("-", "")) {
                        voicemailInfos.add(item)
                    }
                }
                val count = voicemailInfos.count()
                for (i in 0 until count) {
                    val voicemail = voicemailInfos[i]!!
                    if (!voicemail.hasThumbnail && imageInfo.bitmap != null) {
                        voicemail.thumbnail = imageInfo.bitmap
                    }
                    voicemail.numberTypeName = imageInfo.numberFieldDescription
                    var name = imageInfo.name
                    if (name.length > 0) {
                        voicemail.otherPartyName = name
                    }
                }
            }

            private fun getSectionItems(
                callHistoryInfoItems: List<CallHistoryInfo>?
            ) : List<GroupHistoryItemView?> {
                // A null input gives an empty list.
                if (callHistoryInfoItems == null) {
                    return listOf()
                }
                val items: MutableList<GroupHistoryItemView?> = mutableListOf()

                val count = callHistoryInfoItems.count()
                for (i in 0 until count) {
                    val info = callHistoryInfoItems[i]
                    val item = GroupCallHistoryItemView(info)
                    val senderThumbnail = info.senderThumbnail
                    // The entry's own sender thumbnail is carried over when it has one.
                    if (senderThumbnail != null) {
                        item.thumbnail = senderThumbnail
                    }
                    items.add(item)
                }
                return items
            }

            /**
             * The provider calls this for each entry to decide whether to keep it. Filter 1 keeps
             * missed calls, 2 keeps type 3 entries that were not missed, 3 keeps recordings, and 0
             * or any other value keeps everything that is not a recording. For example, a missed
             * call that is not a recording passes filters 0 and 1 but not 3.
             */
            override fun isEnabled(value: CallHistoryInfo): Boolean {
                val isEnabled = when (filter) {
                    1 -> value.isMissed
                    2 -> value.type == 3 && !value.isMissed
                    3 -> value.isRecording
                    else -> !value.isRecording
                }
                return isEnabled
            }

            /**
             * AsyncTask runs this on the main thread, passing on this task's list, which may be
             * empty.
             */
            override fun onPostExecute(historyItems: List<GroupHistoryItemView?>) {
                owner.setData(historyItems)
            }
        }
    }
}
