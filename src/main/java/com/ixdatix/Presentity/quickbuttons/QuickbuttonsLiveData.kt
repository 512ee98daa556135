/*
 * Loads the quick button list off the main thread with an AsyncTask and publishes it through the
 * owning view model. loadQuickbuttons raises the loading flag and starts a task. The task reads
 * the application's list in the background and hands it to setQuickbuttons in onPostExecute.
 * setQuickbuttons clears the flag and posts the list.
 */
package com.ixdatix.Presentity.quickbuttons

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.ixdatix.Presentity.PresentityApplication
import java.lang.ref.WeakReference

class QuickbuttonsLiveData(private val viewModel: QuickbuttonsListViewModel) : LiveData<List<QuickbuttonInfo>>()
{
    fun loadQuickbuttons() {
        viewModel._isLoading.postValue(true)
        // Each call starts a new task, so overlapping loads each post their own result.
        LoadQuickbuttonsTask(this).execute()
    }

    private fun setQuickbuttons(list: List<QuickbuttonInfo>) {
        viewModel._isLoading.postValue(false)
        // The view model's _quickbuttons is this same object, so observers of the list get the
        // value.
        viewModel._quickbuttons.postValue(list)
    }

    private class LoadQuickbuttonsTask(owner: QuickbuttonsLiveData) : AsyncTask<Void,Void, List<QuickbuttonInfo>>()
    {
        /**
         * Held weakly so a running task does not keep this LiveData, and through it the view
         * model, alive.
         */
        private val weakOwner = WeakReference(owner)

        protected override fun doInBackground(vararg voids: Void): List<QuickbuttonInfo> =
            PresentityApplication.instance().quickbuttons

        override fun onPostExecute(result: List<QuickbuttonInfo>) {
            // This is null if the LiveData was collected during loading, and the result is then
            // dropped.
            val data = weakOwner.get()
            if (data != null) {
                data.setQuickbuttons(result)
            }
            weakOwner.clear()
        }
    }
}
