/*
 * Supplies the buddy list to observers. It reloads the list when the buddy service reports changes
 * and loads it lazily when an observer becomes active. loadBuddies starts a background task that
 * reads the service's buddies, requests missing photos through the view model's image client and
 * posts the list back through setBuddies. _isLoading blocks overlapping loads until setBuddies
 * clears it, and _isLoaded records that a load has started so that onActive does not repeat it.
 * The view model is held weakly, and its isLoading and _buddyUpdated values are posted to, so this
 * works from any thread.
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
import com.ixdatix.Presentity.livedata.Event
import com.ixdatix.Presentity.search.SearchStateReceiver
import java.lang.ref.WeakReference
import java.util.ConcurrentModificationException

class BuddiesLiveData(viewModel: BuddyViewModel) : LiveData<List<UserInfo>>(), BuddyStateReceiver.BuddyStateChanged, SearchStateReceiver.SearchStateChangedListener {
    private var _isLoaded: Boolean = false
    private var _isLoading: Boolean = false

    private val weakViewModel = WeakReference<BuddyViewModel>(viewModel)
    override fun onFinishedLoadingBuddies() {
        // A notice that arrives while a load is running is dropped, not queued.
        if (!_isLoading)
            loadBuddies()
    }

    override fun onFinishedLoadingDetails() { }
    override fun onBuddyRefreshed(buddyId: Int) {
        val viewModel = weakViewModel.get()
        viewModel?._buddyUpdated?.postValue(Event(buddyId))
    }

    override fun onFinishedSearching(index: Int) { }
    override fun onBuddyDownloadFailed(errorMessage: String) {
        // A failed download posts an empty list, which also clears the loading flags.
        setBuddies(listOf())
    }

    override fun onBuddyAdded(buddyId: Int) {
        // This only marks the list stale. The reload happens on the next onActive, and only if the
        // service reports its buddies as loaded.
        _isLoaded = false
    }

    override fun onBuddyRemoved(buddyId: Int) {
        loadBuddies()
    }

    override fun onActive() { // LiveData event called when an observable has an active observer, meaning its visible in the UI
        // A load starts here only when the list is stale and the service already has its buddies.
        // Before that, onFinishedLoadingBuddies starts the load.
        if (!_isLoading && !_isLoaded && PresentityApplication.instance().buddyService.isBuddiesLoaded) {
            loadBuddies()
        }
    }
    private fun loadBuddies() {
        try {
            if (!_isLoading) {
                _isLoading = true
                _isLoaded = true
                setLoading(true)

                val model = weakViewModel.get()
                if (model == null)
                    return

                val task: AsyncTask<Array<UserInfo>, Void, List<UserInfo>> = LoadBuddiesTask(this, model.imageClient)
                // The task takes no input and reads the buddies from the service itself.
                task.execute(*arrayOf<Array<UserInfo>>())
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
            // postValue lets the result be delivered from the background task's callbacks. The
            // finally clears _isLoading even if posting throws.
            postValue(buddyInfo)
        }
        finally {
            _isLoading = false
        }
    }

    companion object {
        private class LoadBuddiesTask(private val owner: BuddiesLiveData, private val imageClient: ImageClient) : AsyncTask<Array<UserInfo>, Void, List<UserInfo>>() {
            override fun doInBackground(vararg params: Array<UserInfo>): List<UserInfo> {
                val buddies: List<UserInfo> = PresentityApplication.instance().buddyService.buddies
                // Photos are requested only for a non-empty list and only when the server version
                // supports photo download.
                if (!buddies.isEmpty() && API.getVersionInfo().supportPhotoDownload) {
                    // The image client gets a cloned list, while matches are looked up by userId
                    // in the original list, which is the one returned and posted.
                    imageClient.getImagesForUsersAsync(buddies.clone(), false) { _, image ->
                        if (image != null) {
                            try {
                                var buddy: UserInfo? = null
                                for (item in buddies) {
                                    if (item.userId == image.userId) {
                                        buddy = item
                                        break
                                    }
                                }

                                // A buddy that already has a photo keeps it.
                                if ((buddy != null && buddy.photo == null))
                                    buddy.photo = image.bitmap
                            } catch (_: ConcurrentModificationException) {
                            }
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
