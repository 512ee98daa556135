/*
 * Places or transfers a call from the buddy screens by storing a destination and an optional
 * alternative number, then letting handleCall pick an action, a profile and a number, and either
 * start a call or ask the current-user monitor to transfer the active one. Requests can also
 * arrive as local broadcasts, which the nested receiver turns into setDestination,
 * setAlternativeDestination and handleCall, in that order. UI prompts and progress are reported
 * through one-shot Event LiveData fields. Assigning callAction resets callProfile and
 * transferMode, so set the action before either of those, or they are overwritten.
 */
package com.ixdatix.Presentity.buddies

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.helpers.PhoneNumberUtils
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.livedata.Event
import com.ixdatix.Presentity.services.CurrentUserMonitorService
import com.ixdatix.Presentity.telephony.dialing.CallProfile
import java.lang.ref.WeakReference

open class CallTransferViewModelBase(appContext: Application) : AndroidViewModel(appContext) {

    /**
     * These are exposed read-only, and the signal helpers below cast them back to MutableLiveData
     * to post one-shot Event values.
     */
    val promptForCallProfile: LiveData<Event<Boolean>> = MutableLiveData()
    val promptForTransferMode: LiveData<Event<Boolean>> = MutableLiveData()
    val displayDialPrograss: LiveData<Event<Boolean>> = MutableLiveData()
    val callActionInitiated: LiveData<Event<Boolean>> = MutableLiveData()

    private val phoneNumberToCall: LiveData<String> = MutableLiveData()
    private val alternativePhonenumber: LiveData<String> = MutableLiveData()

    private val _haveActiveCalls = MutableLiveData<Boolean>()
    private val _enableCallTransfer = MutableLiveData<Boolean>()

    val haveActiveCalls: LiveData<Boolean> = _haveActiveCalls
    val enableCallTransfer: LiveData<Boolean> = _enableCallTransfer

    /**
     * Setting the action reloads the default profile and transfer mode from settings, which
     * discards any earlier setCallProfile or setTransferMode values.
     */
    var callAction:String? = null
        @JvmName("assignCallAction") set(value) {
            field = value
            resetBetweenCalls()
        }
    var callProfile:CallProfile? = null
        @JvmName("assignCallProfile") set

    private val _requestCallReceiver = CallRequestReceiver(this)
    /**
     * handleCall prompts for a mode when this is 0 or -1, and a value of 2 forces a plain call
     * instead of a transfer.
     */
    var transferMode:Int = -1
        @JvmName("assignTransferMode") set

    val allowMakeCalls:Boolean

    /**
     * Registers the broadcast receiver and the active-calls listener, and onCleared undoes both.
     */
    init {
        val intentFilter = IntentFilter("com.ixdatix.Presentity.BuddyDetailsFragment.ACTION_REQUEST_CALL")
        LocalBroadcastManager.getInstance(appContext).registerReceiver(_requestCallReceiver, intentFilter)

        val currentApp = PresentityApplication.instance()

        _enableCallTransfer.postValue(currentApp.features?.enableCallTransfer ?: false)
        // Without supervised transfer the mode starts at 1, which neither prompts nor forces
        // make-call, until callAction is assigned and settings replace it.
        if (!currentApp.supportsFeatureSupervisedTransfer())  {
            transferMode= 1
        }

        // Read once here, so later changes on the application object are not picked up by this
        // view model.
        allowMakeCalls = currentApp.allowMakeCalls

        // The listener keeps haveActiveCalls current, and the value posted just after gives
        // observers a state before the first change arrives.
        currentApp.appUserMonitor.activeCallsChanged.add(this::onActiveCallPropertyChanged)
        val isOnCall = currentApp.appUserMonitor.haveActiveCalls
        _haveActiveCalls.postValue(isOnCall)
    }

    fun setCallProfile(profile:CallProfile?) {
        callProfile = profile
    }

    fun setTransferMode(mode:Int) {
        transferMode = mode
    }

    /**
     * Ignores notifications from any sender that is not a CurrentUserMonitorService, and reads the
     * sender's current flag rather than propertyValue.
     */
    private fun onActiveCallPropertyChanged(sender: Any, propertyName: String, propertyValue: Any?) {
        if (sender is CurrentUserMonitorService) {
            val isOnCalls:Boolean = sender.haveActiveCalls
            _haveActiveCalls.postValue(isOnCalls)
        }
    }

    fun setCallAction(action:String?) {
        callAction = action
    }

    private fun resetBetweenCalls() {
        // Fall back to the device's default call profile unless dynamic number presentation is enabled.
        val appSettings = PresentitySettings.load()
        var newDefaultProfile: CallProfile? = null

        if (!appSettings.useDynamicNumberPresentation) {
            // Prefers the default profile for this device class, then the profile stored for this
            // device in settings. Either lookup may give null, and with dynamic number
            // presentation the profile is always null, which makes handleCall prompt when
            // supervised transfer is supported.
            val mobileProfile = PresentityApplication.instance().callProfileProvider.getDefaultCallProfileForDeviceClass("1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866")
            newDefaultProfile = mobileProfile ?: PresentityApplication.instance().callProfileProvider.getProfileWithId(appSettings.thisDeviceCallProfileId)
        }
        callProfile = newDefaultProfile
        transferMode = PresentitySettings.callTransferMode
    }

    /**
     * A null passed through the destination property reaches this method as an empty string before
     * sanitizing.
     */
    fun setDestination(destination:String) {
        (phoneNumberToCall as MutableLiveData<String>).value = PhoneNumberUtils.sanitize(destination).toString()
    }
    fun setAlternativeDestination(number:String?) {
        (alternativePhonenumber as MutableLiveData<String>).value = PhoneNumberUtils.sanitize(number).toString()
    }

    var destination: String?
        get() = phoneNumberToCall.value
        @JvmName("assignDestination") set(value) = setDestination(value ?: "")
    var alternativeDestination: String?
        get() = alternativePhonenumber.value
        @JvmName("assignAlternativeDestination") set(value) = setAlternativeDestination(value)

    /**
     * Returns silently when both numbers are empty. With supervised transfer support, a transfer
     * with mode 0 or -1 prompts for a mode and a missing profile prompts for one, and each prompt
     * returns without calling. Without that support, any action other than make-call becomes
     * transfer. Mode 2 then forces make-call. Example: action transfer, mode 1, a profile set, Mex
     * mode off and numbers 100 and 200 give a transfer to 200.
     */
    fun handleCall() {
        var number = phoneNumberToCall.value ?: ""
        val altNumber = alternativePhonenumber.value ?: ""

        if ((number.isEmpty()) && altNumber.isEmpty()) {
            return
        }

        var action = callAction ?: "make-call"
        val profile = callProfile

        if (PresentityApplication.instance().supportsFeatureSupervisedTransfer()) {
            if (action == "transfer") {
                if (transferMode == 0 || transferMode == -1) {
                    // Ask user to configure
                    signalPromptForTransferMode()
                    return
                }
            }

            if (profile == null) {
                signalPromptForCallProfile()
                return
            }
        }
        else {
            if (action != "make-call") {
                action = "transfer"
            }
        }

        if (transferMode == 2) {
            action = "make-call"
        }

        // In Mex mode the primary number wins and the alternative is only a fallback. Otherwise a
        // non-empty alternative replaces the primary.
        if (PresentitySettings.isMexModeEnabled) {
            if (number.isEmpty()) {
                number = altNumber
            }
        }
        else {
            if (altNumber.isNotEmpty()) {
                number = altNumber
            }
        }

        if (action == "make-call") {
            signalDisplayDialProgress()
            // The dialer service receives both the chosen number and the alternative, while the
            // plain path gets only the chosen number.
            if (profile != null && profile.useDialerService) {
                IntentUtils.Calls.startDialerService(getApplication(), profile, number, altNumber)
            }
            else {
                IntentUtils.Calls.initCall(getApplication(), number)
            }

            signalInitiatingCallAction()
        }
        else if (action == "transfer") {
            signalDisplayDialProgress()
            signalInitiatingCallAction()
            PresentityApplication.instance().appUserMonitor.transferCall(number)
        }
        else {
            // Reached only with supervised transfer support, an action other than make-call or
            // transfer, and a mode other than 2. The message shows the original callAction.
            throw IllegalArgumentException("$callAction is not a valid call action")
        }
    }

    /**
     * postValue keeps only the latest pending value, so posting false and then true in one go may
     * deliver just Event(true) to observers.
     */
    private fun signalPromptForTransferMode() {
        (promptForTransferMode as MutableLiveData).postValue(Event(false))
        (promptForTransferMode as MutableLiveData).postValue(Event(true))
    }

    private fun signalPromptForCallProfile() {
        (promptForCallProfile as MutableLiveData).postValue(Event(false))
        (promptForCallProfile as MutableLiveData).postValue(Event(true))
    }

    private fun signalDisplayDialProgress() {
        (displayDialPrograss as MutableLiveData).postValue(Event(false))
        (displayDialPrograss as MutableLiveData).postValue(Event(true))
    }

    private fun signalInitiatingCallAction() {
        (callActionInitiated as MutableLiveData).postValue(Event(false))
        (callActionInitiated as MutableLiveData).postValue(Event(true))
    }

    /**
     * The cast requires the application to be a PresentityApplication, and the listener and
     * receiver removed here are the ones registered in init.
     */
    override fun onCleared() {
        val application =  getApplication<Application>() as PresentityApplication
        application.appUserMonitor.activeCallsChanged.remove(this::onActiveCallPropertyChanged)

        val broadcastManager = LocalBroadcastManager.getInstance(application)
        broadcastManager.unregisterReceiver(_requestCallReceiver)
    }

    class CallRequestReceiver(viewModel: CallTransferViewModelBase) : BroadcastReceiver() {
        /**
         * Held weakly so the registered receiver does not keep the view model alive, and
         * broadcasts that arrive after collection are dropped.
         */
        private val weakViewModel: WeakReference<CallTransferViewModelBase> = WeakReference(viewModel)

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.ixdatix.Presentity.BuddyDetailsFragment.ACTION_REQUEST_CALL" -> {

                    weakViewModel.get()?.also { viewModel ->
                        viewModel.setDestination(intent.getStringExtra("com.ixdatix.Presentity.BuddyDetailsFragment.EXTRA_PHONENUMBER", ""))
                        viewModel.setAlternativeDestination(intent.getStringExtra("com.ixdatix.Presentity.BuddyDetailsFragment.EXTRA_PHONENUMBER_ALTERNATIVE", ""))
                        viewModel.handleCall()
                    }
                }
            }
        }
    }

    companion object
}
