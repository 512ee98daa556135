/*
 * Supplies the results of one buddy search to observers, identified by an index the application
 * hands out when the instance is created. When a search finishes, loadBuddies starts a background
 * task that fetches this instance's result from the search service, copies its buddies into a
 * list, requests missing photos and posts the list through setBuddies. Of the buddy-state
 * callbacks, only a download failure does anything: it posts an empty list. _isLoading blocks
 * overlapping loads until setBuddies clears it. The view model is held weakly, and its isLoading
 * value is posted to.
 */
package com.ixdatix.Presentity.buddies

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.search.SearchStateReceiver
import java.lang.ref.WeakReference
import java.util.ConcurrentModificationException

class BuddiesSearchLiveData(viewModel: BuddySearchViewModel) : LiveData<List<UserInfo>>(), SearchStateReceiver.SearchStateChangedListener, BuddyStateReceiver.BuddyStateChanged {
    val instanceId: Int
    private val weakViewModel = WeakReference<BuddySearchViewModel>(viewModel)
    private var _isLoading: Boolean = false
    private var _isLoaded: Boolean = false

    init {
        // doInBackground uses this index to pick this instance's result from the search service.
        instanceId = PresentityApplication.getNextSearchIndex()
    }
    override fun onFinishedSearching(index: Int) {
        // A finish notice for any index starts a load, because index is not compared with
        // instanceId.
        loadBuddies()
    }
    override fun onBuddyDownloadFailed(errorMessage: String) {
        setBuddies(listOf())
    }

    override fun onFinishedLoadingBuddies() { }
    override fun onFinishedLoadingDetails() { }
    override fun onBuddyRefreshed(buddyId: Int) { }

    override fun onBuddyAdded(buddyId: Int) {}
    override fun onBuddyRemoved(buddyId: Int) {}

    private fun loadBuddies() {
        try {
            if (!_isLoading) {
                _isLoading = true
                _isLoaded = true
                setLoading(true)

                val model = weakViewModel.get()
                if (model == null)
                    return

                val task: AsyncTask<Void?, Void?, List<UserInfo>> = LoadBuddiesTask(this, model.imageClient)
                task.execute()
            }
        }
        catch (_: Exception) {

        }
    }

    private fun setLoading(isLoading: Boolean) {
        val model = weakViewModel

        val viewModel = model.get() ?: return
        (viewModel.isLoading as MutableLiveData<Boolean>).postValue(isLoading)

    }

    private fun setBuddies(buddyInfo: List<UserInfo>) {
        try {
            setLoading(false)
            postValue(buddyInfo)
        }
        finally {
            _isLoading = false
        }
    }
    companion object {
        private class LoadBuddiesTask(private val owner: BuddiesSearchLiveData, private val imageClient: ImageClient) : AsyncTask<Void?, Void?, List<UserInfo>>() {
            override fun doInBackground(vararg params: Void?): List<UserInfo> {
                val result = PresentityApplication.instance().buddySearchService.getSearchResult(owner.instanceId)
                // A missing result or buddies map gives an empty list, which skips the photo
                // request and posts an empty list.
                val buddies: List<UserInfo> = result?.buddies?.values?.clone() ?: listOf()

                if (!buddies.isEmpty() && API.getVersionInfo().supportPhotoDownload) {
                    // The image-hash setting is passed on here, while the plain buddy list passes
                    // false.
                    val enableImageHash = PresentityApplication.instance().settings.enableImageHash
                    imageClient.getImagesForUsersAsync(buddies, enableImageHash) { _, image ->
                        if (image != null) {
                            try {
                                var buddy: UserInfo? = null
                                val dest = image.extension
                                for (item in buddies) {
                                    // Items are checked in list order. A buddy is taken on an
                                    // equal, positive userId, or otherwise, when the image has an
                                    // extension, on a case-insensitive match with the buddy's
                                    // device extension. For example, an image with userId 0 and
                                    // extension "a1" matches a buddy with userId 0 whose device
                                    // extension is "A1".
                                    if (item.userId > 0 && item.userId == image.userId) {
                                        buddy = item
                                        break
                                    }
                                    else if (dest.isNotEmpty()) {
                                        // A buddy with no device gives a null source, and equals
                                        // then returns false.
                                        val source: String? = item.device?.extension
                                        if (dest.equals(source, ignoreCase = true)) {
                                            buddy = item
                                            break
                                        }
                                    }
                                }

                                // A buddy that already has a photo keeps it.
                                if ((buddy != null && buddy.photo == null))
                                    buddy.photo = image.bitmap
                            } catch (_: ConcurrentModificationException) {}
                        }
                    }
                }

                return buddies
            }

            override fun onPostExecute(buddies: List<UserInfo>) {
                owner.setBuddies(buddies)
            }

        }
    }
}
