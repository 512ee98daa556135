package com.ixdatix.Presentity.diversion

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.ixdatix.Presentity.PresentityApplication

/**
 * Diversion Codes Live data
 */
class HvdCodeLiveData internal constructor(private val viewModel: HvdCodeListViewModel) :
    LiveData<List<HvdCodeInfo>>() {
    //region Method Overrides

    override fun onActive(){
        // Loads only while no list is held, so becoming active again reuses the list. A null
        // result leaves the value null, so the next activation retries.
        if(value==null)loadData()
    }

    override fun onInactive(){
        // Do Nothing
    }
    //endregion //Method Overrides

    //region Data
    /**
     * Loads the Codes
     */
    private fun loadData() {
        this.viewModel._isLoading.postValue(true)

        LoadDiversionCodes(this).execute()
    }

    /**
     * Handle the post execute actions
     * @param values list of data is any, otherwise null
     */
    private fun setResult(values: List<HvdCodeInfo>?){
        // The loading flag is cleared even when the result is null; the list then keeps its
        // previous value.
        this.viewModel._isLoading.postValue(false)
        if (values!=null) {
            postValue(values)
        }

    }
    //endregion

    /**
     * Class to loading the Data async
     */
    companion object{
        private class LoadDiversionCodes internal constructor(private val owner: HvdCodeLiveData): AsyncTask<Void?, Void?, List<HvdCodeInfo>?>() {
            override fun doInBackground(vararg params: Void?): List<HvdCodeInfo>? {
                return PresentityApplication.instance().hvdCodes
            }

            override fun onPostExecute(result: List<HvdCodeInfo>?) {
                // onPostExecute runs on the main thread.
                owner.setResult(result)
            }
        }
    }
}
