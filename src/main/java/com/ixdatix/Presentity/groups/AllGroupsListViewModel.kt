/*
 * Holds the group list and the loading flag for the all-groups screen. On creation it marks
 * loading, registers for the local GROUPS_ALL_DATA_CHANGED broadcast and loads the known groups on
 * a background task. Each matching broadcast reloads them, and every finished load publishes the
 * list and clears the flag.
 */
package com.ixdatix.Presentity.groups

import android.app.Application
import android.content.IntentFilter
import android.os.AsyncTask

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.buddies.CallTransferViewModelBase
import com.ixdatix.Presentity.processor.receivers.GroupsDataChangedReceiver
import com.ixdatix.Presentity.processor.receivers.ProcessorActionStatusReceiverBase

class AllGroupsListViewModel(appContext: Application) : CallTransferViewModelBase(
        appContext
),
        ProcessorActionStatusReceiverBase.ActionResultListener {
    private val _isLoading = MutableLiveData<Boolean>()
    private val _groups = MutableLiveData<List<UnmonitoredGroup>>()
    val groups: LiveData<List<UnmonitoredGroup>> get() = _groups
    val isLoading: LiveData<Boolean> get() = _isLoading
    private val receiver = GroupsDataChangedReceiver()
    private var enableCallTranfer = false

    /**
     * groups is posted before isLoading, so when the fragment's loading observer runs,
     * groups.value already holds the new list.
     */
    private fun setData(list: List<UnmonitoredGroup>) {
        _groups.postValue(list)
        _isLoading.postValue(false)
    }

    companion object {
        /**
         * Reads allknownGroups off the main thread and hands the result back to the view model on
         * the main thread.
         */
        private class LoadGroupInfoTask(private val owner: AllGroupsListViewModel) : AsyncTask<Void, Void, List<UnmonitoredGroup>>() {
            override fun doInBackground(vararg voids: Void): List<UnmonitoredGroup> {
                return PresentityApplication.instance().allknownGroups
            }

            override fun onPostExecute(groups: List<UnmonitoredGroup>) {
                owner.setData(groups)
            }
        }
    }

    override fun onResultReceived(args: ProcessorActionStatusReceiverBase.ProcessorActionEventArgsBase?) {
        // The action is matched case-insensitively. A null args gives a null action, which never
        // matches.
        if ("com.ixdatix.presentity.GROUPS_ALL_DATA_CHANGED".equals(args?.action, ignoreCase = true)) {
            refreshUi()
        }
    }

    private fun refreshUi() {
        try {
            // Any exception from starting the task is swallowed, and the current list and loading
            // flag stay as they were.
            LoadGroupInfoTask(this).execute()
        } catch (_: Exception) {
        }
    }

    init {
        _isLoading.postValue(true)
        // The application must be a PresentityApplication, or this cast throws.
        val app = appContext as PresentityApplication
        receiver.setListener(this)
        val features = app.features
        if (features != null) {
            enableCallTranfer = features.enableCallTransfer
        }

        // The receiver is registered before the load and the getAllKnown call, so any change
        // broadcast that either leads to reaches onResultReceived.
        run {
            LocalBroadcastManager.getInstance(
                    getApplication()
            ).registerReceiver(
                    receiver,
                    IntentFilter("com.ixdatix.presentity.GROUPS_ALL_DATA_CHANGED")
            )

            refreshUi()
            IntentUtils.Groups.getAllKnown(appContext)
        }
    }

    override fun onCleared() {
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver)
        super.onCleared()
    }
}
