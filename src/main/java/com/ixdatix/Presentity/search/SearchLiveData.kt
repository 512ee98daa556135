/*
 * Turns a finished buddy search into a LiveData list of view items for the search screen.
 * SearchViewModel registers an instance as a SearchStateReceiver listener, and a broadcast
 * carrying this instance's id calls loadSearchResult. That starts a LoadBuddiesTask, which reads
 * the search service's result for that id, filters it by the view model's dataFilter, and hands
 * the items back through setResult. The _isLoading flag, changed only in setLoading, keeps a
 * second task from starting while one runs. The view model is reached only through a
 * WeakReference, so a task that outlives it returns an empty list.
 */
package com.ixdatix.Presentity.search

import android.os.AsyncTask

import androidx.lifecycle.LiveData

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.graphics.ImageInfo
import com.ixdatix.Presentity.groups.UnmonitoredGroup
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice

import java.lang.ref.WeakReference
import java.util.ConcurrentModificationException

class SearchLiveData(viewModel: SearchViewModel) : LiveData<List<Any>>(),
    SearchStateReceiver.SearchStateChangedListener {

    private val weakViewModel = WeakReference(viewModel)
    private var _isLoaded = false
    private var _isLoading = false
    /**
     * Id sent with each search request and compared with incoming broadcasts; it is also the key
     * used to fetch and clear this search's result in the search service.
     */
    val instanceId = PresentityApplication.getNextSearchIndex()

    /**
     * Runs for every completed-search broadcast; only a searchId equal to instanceId loads the
     * result.
     */
    override fun onFinishedSearching(searchId: Int) {
        if (searchId != instanceId) return
        loadSearchResult()
    }

    companion object {
        private class LoadBuddiesTask(
            private val searchLiveData: SearchLiveData,
            private val imageClient: ImageClient
        ) :
            AsyncTask<Void?, Void?, List<Any>>() {

            /**
             * Runs off the main thread. Example: filter 2 with three buddies, one of them with
             * isBuddy set, yields one buddy item and no group items; filter 3 yields only groups.
             */
            override fun doInBackground(vararg params: Void?): List<Any> {
                val viewItems = mutableListOf<Any>()
                val buddySearchService = PresentityApplication.instance().buddySearchService
                val searchResult = buddySearchService.getSearchResult(searchLiveData.instanceId)
                val viewModel = searchLiveData.weakViewModel.get()
                    ?: return emptyList()
                // 0: users and groups, 1: all users, 2: buddies only, 3: groups only
                val userFilter = viewModel.dataFilter.value
                // Groups are always copied, but only filters 0 and 3 add them to the items.
                val groups: Collection<UnmonitoredGroup> =
                    (searchResult?.groups?.values?.clone() ?: emptyList())

                val buddies: List<UserInfo>
                // Filter 3 and any value other than 0, 1 or 2 leave buddies empty, which also
                // skips the photo download below.
                buddies = when (userFilter) {
                    0, 1, 2 ->
                        if (searchResult != null) {
                            searchResult.buddies?.values?.clone() ?: emptyList()
                        } else {
                            emptyList()
                        }
                    else ->
                        emptyList()
                }

                if (buddies.isNotEmpty()) {
                    val versionInfo = API.getVersionInfo()
                    if (versionInfo.supportPhotoDownload) {
                        val settings = PresentityApplication.instance().settings
                        // The callback can run after this method has returned, once per image
                        // received.
                        imageClient.getImagesForUsersAsync(
                            buddies,
                            settings.enableImageHash
                        ) { _: ImageClient, imageInfo: ImageInfo? ->
                            if (imageInfo != null) {
                                try {
                                    // Match the image to a user by id, or else by phone extension
                                    val phoneNumber = imageInfo.extension
                                    var bud: UserInfo? = null
                                    for (budInfo in buddies) {
                                        // Ids of zero or below never match by id, so those users
                                        // can only be matched by device extension.
                                        if (budInfo.userId > 0 && budInfo.userId == imageInfo.userId) {
                                            bud = budInfo
                                            break
                                        }
                                        // An empty extension skips extension matching; the
                                        // comparison ignores case.
                                        if (phoneNumber.isNotEmpty()) {
                                            val device: TelephonyManagerDevice? = budInfo.device
                                            if (phoneNumber.equals(device?.extension, true)) {
                                                bud = budInfo
                                                break
                                            }
                                        }
                                    }
                                    // Only the first matching user takes the bitmap, and an
                                    // existing photo is never replaced.
                                    if (bud != null && bud!!.photo == null) {
                                        bud!!.photo = imageInfo.bitmap
                                    }
                                } catch (ex: ConcurrentModificationException) {
                                }
                            }
                        }
                    }
                }

                for (buddy in buddies) {
                    when (userFilter) {
                        0, 1 ->
                            viewItems.add(BuddySearchResultViewItem(buddy))
                        2 ->
                            if (buddy.isBuddy) viewItems.add(BuddySearchResultViewItem(buddy))
                    }
                }

                // Groups are added after all users, so users always come first in the list.
                if (userFilter == 0 || userFilter == 3) {
                    for (group in groups) {
                        viewItems.add(GroupSearchResultViewItem(group))
                    }
                }

                return viewItems
            }

            /**
             * Runs on the main thread once doInBackground returns.
             */
            override fun onPostExecute(items: List<Any>) {
                searchLiveData.setResult(items)
            }
        }
    }

    /**
     * Returns at once while a task is running, so a filter change made during a load does not
     * start a second task. If the view model is gone, setLoading leaves _isLoading unchanged and
     * no task starts. Any exception thrown here is swallowed.
     */
    fun loadSearchResult() {
        try {
            if (_isLoading) return
            _isLoaded = true
            setLoading(true)
            val viewModel = weakViewModel.get()
            if (viewModel != null) {
                val loadCallsTask: LoadBuddiesTask =
                    LoadBuddiesTask(this, viewModel.imageClient)
                loadCallsTask.execute()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Does nothing once the view model has been collected, so the flag and the view model's
     * isLoading stay as they were.
     */
    private fun setLoading(isLoading: Boolean) {
        val viewModel = weakViewModel.get()
        if (viewModel == null) return
        _isLoading = isLoading
        viewModel.setLoading(isLoading)
    }

    /**
     * The finally block clears the loading state even if postValue throws.
     */
    private fun setResult(result: List<Any>) {
        try {
            postValue(result)
        } finally {
            setLoading(false)
        }
    }
}
