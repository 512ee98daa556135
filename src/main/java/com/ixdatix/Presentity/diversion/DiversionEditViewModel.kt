/*
 * Backs the diversion edit screen. init stores the caller's ids and optional diversion, registers
 * a local broadcast receiver and starts LoadDiversionTask. That task builds a ViewInfo in the
 * background and posts it to viewData on the main thread. DiversionReceiver turns status and
 * removal broadcasts into either a true value on completed or a toast. The receiver registered in
 * init is unregistered in onCleared.
 */
package com.ixdatix.Presentity.diversion

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.data.DynamicFieldFilter
import com.ixdatix.Presentity.diversion.DiversionEditFragment.ViewInfo
import com.ixdatix.Presentity.telephony.dialing.CallProfileProvider
import java.lang.ref.WeakReference

class DiversionEditViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Diversion passed in by the caller; when non-null it takes precedence over _diversionId
     * during the load.
     */
    private var _diversionDataIn: DiversionInfo? = null
    private var _diversionId = 0
    private var _hvdCodeId = 0

    private val _viewData = MutableLiveData<ViewInfo>()
    val viewData: LiveData<ViewInfo>
        get() {
            return _viewData
        }

    /**
     * Set to true only by DiversionReceiver after a broadcast reporting success; nothing here
     * resets it to false.
     */
    private val _editCompleted = MutableLiveData<Boolean>()

    /**
     * -1 and 0 both mean no specific user: the load looks up a user's call profiles only when this
     * is greater than zero.
     */
    private var _userId = -1
    private var _userExtension = ""

    fun init(hvdCodeId: Int, diversionId: Int, diversionDataIn: DiversionInfo?, userId: Int, userExtension: String) {
        _hvdCodeId = hvdCodeId
        _diversionId = diversionId
        _diversionDataIn = diversionDataIn
        _userId = userId
        _userExtension = userExtension

        val intentFilter = IntentFilter("com.ixdatix.presentity.action.diversion_status_updated")
        intentFilter.addAction("com.ixdatix.presentity.action.diversion_removed")
        LocalBroadcastManager.getInstance(getApplication<Application>()).registerReceiver(_diversionReceiver, intentFilter)
        loadDiversions()
    }

    val completed: LiveData<Boolean>
        get() = _editCompleted

    private fun loadDiversions() {
        LoadDiversionTask(this, _hvdCodeId, _diversionId, _diversionDataIn).execute()
    }

    companion object {
        class LoadDiversionTask(
            private val _viewModel: DiversionEditViewModel,
            private val hvdCodeId: Int,
            private val diversionId: Int,
            private val diversionDataIn: DiversionInfo?)
            : AsyncTask<Void, Void, ViewInfo>() {

            /**
             * Picks the diversion and its hvd code in this order: a passed-in diversion first,
             * then a lookup of diversionId among future diversions, else only the hvd code from
             * hvdCodeId. If diversionId is positive but not found, both stay null.
             */
            override fun doInBackground(vararg params: Void?): ViewInfo {

                val application = PresentityApplication.instance()

                var diversionInfo: DiversionInfo? = null
                var hvdCode: HvdCodeInfo? = null

                if(diversionDataIn == null) {
                    if (diversionId > 0) {
                        diversionInfo = application.futureDiversions.firstOrNull { it.id == diversionId }
                        if(diversionInfo != null) {
                            hvdCode = getHvdCode(application, diversionInfo!!.reasonId)
                        }
                    } else {
                        hvdCode = getHvdCode(application, hvdCodeId)
                    }
                } else {
                    diversionInfo = diversionDataIn
                    hvdCode = getHvdCode(application, diversionInfo!!.reasonId)
                }

                // With the feature on, the list holds the user's profiles when a user id is set
                // (empty if the user or provider is missing), else the application's, copied with
                // the standard profile first. Two user profiles yield three entries. With the
                // feature off, the list is empty, without the standard entry.
                val callProfiles = if (application.supportsFeatureDivertWithCallProfile())
                    (if (_viewModel._userId > 0) application.userRegistry.getUser(_viewModel._userId, _viewModel._userExtension)?.callProfileProvider?.callProfiles ?: emptyList() else application.callProfileProvider.callProfiles).toMutableList().apply { add(0, CallProfileProvider.standardCallProfile) }
                else
                    emptyList()

                return ViewInfo(diversionInfo,
                                hvdCode,
                                PresentityApplication.instance().dynamicFields(object : DynamicFieldFilter{
                                    // Only dialable fields with a non-empty dialable number are
                                    // offered.
                                    override fun matches(dynamicField: DynamicField): Boolean {
                                        return dynamicField.isDialable &&
                                                dynamicField.dialableNumber.any()
                                    }
                                }),
                                callProfiles)
            }

            /**
             * Runs on the main thread, so assigning value directly to the LiveData is allowed
             * here.
             */
            override fun onPostExecute(result: ViewInfo?) {
                _viewModel._viewData.value = result
            }

            private fun getHvdCode(application : PresentityApplication, hvdCodeId: Int) : HvdCodeInfo? {
                return application.hvdCodes.firstOrNull{ it.hvdCodeId == hvdCodeId }
            }
        }
    }

    /**
     * Created with the view model so the same instance is registered in init and unregistered in
     * onCleared.
     */
    private val _diversionReceiver: DiversionReceiver = DiversionReceiver(this)

    override fun onCleared() {
        LocalBroadcastManager.getInstance(getApplication<Application>()).unregisterReceiver(_diversionReceiver)
        super.onCleared()
    }

    inner class DiversionReceiver(viewModel: DiversionEditViewModel): BroadcastReceiver() {

        private val viewModel : WeakReference<DiversionEditViewModel> = WeakReference(viewModel)

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // A missing status extra reads as false and is handled as a failure.
            val extraBoolean: Boolean = intent.getBooleanExtra("com.ixdatix.presentity.extra.STATUS", false)
            // If the view model has been collected, the broadcast is ignored; actions other than
            // the two registered ones fall through without effect.
            viewModel.get()?.let {
                if ("com.ixdatix.presentity.action.diversion_status_updated".equals(action, ignoreCase = true)) {
                    if (extraBoolean) {
                        it._editCompleted.value = true
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.divert_view_status_dialog_divert_not_set),
                            Toast.LENGTH_LONG
                        ).show()


                    }
                    return
                }

                // Handled like a status update: success sets completed to true, failure shows a
                // toast and leaves completed unchanged.
                if ("com.ixdatix.presentity.action.diversion_removed".equals(action, ignoreCase = true)) {
                    if (extraBoolean) {
                        it._editCompleted.value = true
                        return
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.future_ic_view_dialog_divert_not_removed),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return
                }
            }
        }
    }

}
