/*
 * Holds the details of the one buddy currently selected by user id or extension. loadBuddyDetails
 * records the selection, clears the previous value, shows progress and asks for the user's info
 * through IntentUtils. Later receiver callbacks (buddy added or refreshed, search finished) run
 * LoadBuddyDetailsTask, which reads the user from the registry in the background and publishes the
 * result only if the selection has not changed. Device state events, group refreshes and finished
 * photo downloads re-post the same value so observers redraw.
 */
package com.ixdatix.Presentity.buddies

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.livedata.Event
import com.ixdatix.Presentity.processor.receivers.GroupStateChangedReceiver
import com.ixdatix.Presentity.search.SearchStateReceiver
import com.ixdatix.Presentity.telephony.DeviceStateChangedEventArgs

class BuddyDetailsLiveData(private val viewModel: BuddyViewModel):
    LiveData<BuddyDetailsViewData?>(),
    GroupStateChangedReceiver.GroupStateChangedListener,
    BuddyStateReceiver.BuddyStateChanged,
    SearchStateReceiver.SearchStateChangedListener {

    /**
     * 0 together with an empty extension means nothing is selected; both are only changed by
     * loadBuddyDetails.
     */
    internal var userId = 0
        private set
    internal var extension = ""
        private set

    companion object {
        private class LoadBuddyDetailsTask(private val owner: BuddyDetailsLiveData): AsyncTask<Void, Void, BuddyDetailsViewData?>()
        {
            /**
             * The selection is copied when the task is created, so a later selection change can be
             * detected in onPostExecute.
             */
            private val selectedUserId = owner.userId
            private val selectedExtension = owner.extension
            override fun doInBackground(vararg params: Void): BuddyDetailsViewData? {
                if(selectedUserId == 0 && selectedExtension.isEmpty()){
                    return null
                }
                val userId = selectedUserId
                val extension = selectedExtension

                val user = PresentityApplication.instance().userRegistry.getUser(userId, extension)
                if(user == null){
                    return null
                }
                val result = BuddyDetailsViewData(user)

                // Start loading the image
                if (API.getVersionInfo().getSupportPhotoDownload()) {
                    // The photo is fetched only when the server version supports it and none is
                    // cached, and the callback checks for null again before storing.
                    if (user.photo == null) {
                        // Only (re)load the image if it is no longer loaded
                        owner.viewModel.imageClient.getImageForUserAsync(
                            user.userId,
                            extension, { _, imageDownloadResult ->
                            if (user.photo == null) {
                                // Might have been set in the meantime
                                user.photo = imageDownloadResult?.bitmap
                                owner.quickReloadCurrentDetails()
                            }
                        })
                    }
                }

                return result
            }

            override fun onPostExecute(result: BuddyDetailsViewData?) {
                // A result for a buddy that is no longer selected is dropped, so a slow load
                // cannot overwrite a newer selection.
                if (selectedUserId != owner.userId || selectedExtension != owner.extension) {
                    return
                }
                owner.setResult(result)
            }

        }
    }

    private fun setDisplayProgress(displayProgress: Boolean){
        // The view model is expected to expose a MutableLiveData here, or the cast throws;
        // postValue lets this be called from the background task.
        val event = viewModel.isLoadingDetails as MutableLiveData<Event<Boolean>>
        event.postValue (Event(displayProgress))
    }

    /**
     * Progress is cleared even when the user was not found, in which case null is posted.
     */
    private fun setResult(result: BuddyDetailsViewData?){
        setDisplayProgress(false)
        if (result != null) {
            // Attach listener to retrieve notifications when device status changes
            resetOldResult(result)
            result.user.device?.let { device -> device.addDeviceStateChangedListener(this::onDeviceStateChanged) }
        }
        postValue(result)
    }

    override fun onGroupModeChanged(args: GroupStateChangedReceiver.GroupModeChangedEventArgs) {
    }

    override fun onGroupStateRefreshed(args: GroupStateChangedReceiver.GroupLogonStateChangedEventArgs) {
        quickReloadCurrentDetails()
    }

    override fun onFinishedLoadingDetails() {
        // We might not have received the details of the searched buddy yet
        // We'll try again loading them. This is a no-op when details are already loaded.
        startLoadingBuddyDetails()
    }

    override fun onBuddyAdded(userId: Int) {
        if (userId == this.userId) {
            startLoadingBuddyDetails()
        }
    }

    override fun onBuddyRefreshed(userId: Int) {
        if (userId == this.userId) {
            startLoadingBuddyDetails()
        }
    }

    override fun onBuddyDownloadFailed(errorMessage: String) {
    }

    override fun onFinishedLoadingBuddies() {
    }

    override fun onBuddyRemoved(userId: Int) {
    }

    override fun onFinishedSearching(searchId: Int) {
    }

    internal fun onDeviceStateChanged(args: DeviceStateChangedEventArgs) {
        // Only event type 3 triggers a redraw, and all other device events are ignored.
        if (args.eventTypeId != 3) {
            return
        }

        quickReloadCurrentDetails()
    }

    private fun noUserSpecified(): Boolean {
        return userId == 0 && extension.isEmpty()
    }

    /**
     * Re-posting the same object makes observers rebind and pick up fields changed on the user,
     * such as a newly downloaded photo.
     */
    private fun quickReloadCurrentDetails() {
        if (!noUserSpecified())
            if (value != null) {
                postValue(value)
            }
    }

    fun loadBuddyDetails(userId: Int, newExtension: String) {
        if (userId == 0 && newExtension.isEmpty()) {
            return
        }

        // Still the same buddy -> reload it
        if ((userId != 0 && userId == this.userId) || (newExtension.any() && newExtension.equals(this.extension, ignoreCase = true))) {

            requestUserInfo()
            return
        }

        // Don't leave the current selection around
        this.userId = 0
        this.extension = ""
        // Observers get null and the old device loses this listener before the new selection is
        // stored.
        if (value != null) {
            postValue(null)
            resetOldResult(value)
        }

        // New buddy
        this.userId = userId
        this.extension = newExtension

        // Not yet loaded -> start progress
        setDisplayProgress(true)
        requestUserInfo()
        return
    }

    fun requestUserInfo() {
        // The request uses the currently stored selection, so it must run after userId and
        // extension are updated.
        IntentUtils.Buddies.getUserInfo(viewModel.getApplication(), userId, extension, true)
    }

    private fun resetOldResult(result: BuddyDetailsViewData?) {
        result?.user?.device?.let { device ->  device.removeDeviceStateChangedListener(this::onDeviceStateChanged) }
    }

    private fun startLoadingBuddyDetails() {
        try {
            if (noUserSpecified()) {
                return
            }

            // A new task is created for each load, and any exception from starting it is ignored.
            LoadBuddyDetailsTask(this).execute()
        } catch (ex: Exception) {
        }
    }

}
