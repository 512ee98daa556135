/*
 * Loads diversions for the list screen. On creation it registers a `DiversionDownloadReceiver`
 * with `LocalBroadcastManager` for the diversions-downloaded action and asks `IntentUtils` to
 * start a download, as each `requestDiversions` call also does. When the receiver reports a
 * result, a background task reads `futureDiversions` from the application. On the main thread it
 * then sets `itemsRetrieved`, clears `isLoading` and publishes the list. The receiver is
 * unregistered in `onCleared`.
 */
package com.ixdatix.Presentity.diversion

import android.app.Application
import android.content.IntentFilter
import android.os.AsyncTask

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.processor.receivers.DiversionDownloadReceiver
import com.ixdatix.Presentity.processor.receivers.ProcessorActionStatusReceiverBase

class DiversionListViewModel(application: Application)
   : AndroidViewModel(application),
      ProcessorActionStatusReceiverBase.ActionResultListener
{
   private val _receiver= DiversionDownloadReceiver()
   private val _diversions = MutableLiveData<List<DiversionInfo>>()
   internal val _isLoading = MutableLiveData<Boolean>()

   val diversions: LiveData<List<DiversionInfo>>
      get() = _diversions

   val isLoading: LiveData<Boolean>
      get() = _isLoading

   // This is false while a request is pending and true once the task has delivered. The fragment
   // uses it to tell "not loaded yet" from "loaded but empty".
   var itemsRetrieved = false
      internal set

   init
   {
      _isLoading.postValue(true)

      // The listener is set, and the receiver registered, before the first request so the
      // completion broadcast is not missed.
      _receiver.setListener(this)

      val local = LocalBroadcastManager.getInstance(application)
      local.registerReceiver(_receiver, IntentFilter("com.ixdatix.Presentity.ACTION_DIVERSIONS_DOWNLOADED"))

      requestDiversions()
   }

   override fun onResultReceived(args: ProcessorActionStatusReceiverBase.ProcessorActionEventArgsBase?)
   {
      // Each result starts a new task, and the event arguments are ignored.
      LoadCallHistoryTask(this).execute()
   }

   // Any value below 1 takes the overload without a count. For example, `init` passes nothing (-1,
   // first branch), while the fragment's `refresh` passes 10 (second branch).
   fun requestDiversions(nbrOfDiversions: Int = -1)
   {
      // This is reset so an empty list is not reported as final until the new load completes.
      itemsRetrieved = false

      _isLoading.postValue(true)

      if (nbrOfDiversions < 1)
      {
         IntentUtils.Diversions.get(getApplication())
      }
      else
      {
         IntentUtils.Diversions.get(getApplication(), nbrOfDiversions)
      }
   }

   override fun onCleared()
   {
      // unregistering the receiver is crucial otherwise instances of this class won't be garbage collected
      val local = LocalBroadcastManager.getInstance(getApplication())
      local.unregisterReceiver(_receiver)

      super.onCleared()
   }

   private class LoadCallHistoryTask(private val viewModel: DiversionListViewModel)
      : AsyncTask<Void, Void, List<DiversionInfo>>()
   {
      override fun doInBackground(vararg args: Void): List<DiversionInfo>
      {
         val filler = PresentityApplication.instance()

         return filler.futureDiversions
      }

      override fun onPostExecute(result: List<DiversionInfo>)
      {
         // `onPostExecute` runs on the main thread, so the value is set directly. `itemsRetrieved`
         // is set first so the list observer already sees it as true when handling an empty
         // result.
         viewModel.itemsRetrieved = true
         viewModel._isLoading.postValue(false)
         viewModel._diversions.value = result
      }
   }
}
