/*
 * Keeps a phone monitoring background service and the telephony connection in step with the
 * application's logon state, and re-raises call changes as an "ActiveCalls" property event. The
 * constructor hooks three application events: logon starts the service or reconnects, the
 * telephony-started event registers this object as a listener and connects, and connection state 4
 * subscribes to the user's extension and attaches device and call listeners. Call state changes
 * clear the transfer flag when no calls remain, then notify. isServiceBound keeps startService and
 * stopService from repeating, and transferCall deflects an active call, also when the dialer
 * reports a selected number.
 */
package com.ixdatix.Presentity.services

import android.content.Intent

import com.ixdatix.Presentity.DialerFragment
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.PropertyChangedEvent
import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.data.AppFeatures
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.telephony.Call
import com.ixdatix.Presentity.telephony.DeviceStateChangedEventArgs
import com.ixdatix.Presentity.telephony.TelephonyManager
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice
import com.ixdatix.Presentity.telephony.TelephonyManagerEventListener
import com.ixdatix.Presentity.telephony.event.CallStateChangedEventArgs

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class CurrentUserMonitorService(application:PresentityApplication) : TelephonyManagerEventListener,
    DialerFragment.PhonenumberSelectedListener, CoroutineScope {

    /**
     * True from the start attempt until stopService, so logon events either start the service or
     * only reconnect.
     */
    private var isServiceBound = false
    private var isConnectedCalled = false

    /**
     * Set by flagTransferringCall and cleared when a transfer is attempted or the device reports
     * no active calls.
     */
    private var transferringCall: Boolean = false

    var activeDevice: TelephonyManagerDevice? = null
        private set

    /**
     * Matched by callId in transferCall; when null or no longer among the active calls, the first
     * active call is used instead.
     */
    var callSelectedForTransfer:Call? = null


    /**
     * Raised with this as sender, "ActiveCalls" as name and a null value, so listeners must read
     * haveActiveCalls or the device themselves.
     */
    val activeCallsChanged = PropertyChangedEvent<Any>()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * The handlers receive every property change of these events, which is why each one checks the
     * property name.
     */
    init{
        application.logonStateChanged += ::onLogonStatePropertyChanged
        application.featuresChanged += ::onFeaturePropertyChanged
        application.telephonyManagerStarted += ::onTelephonyManagerStartedPropertyChange
    }

    private fun resetTransferringCallState() {
        transferringCall = false
    }

    /**
     * Logged on and already bound means only the connection is restored, and only when it is
     * neither connecting nor connected.
     */
    internal fun onLogonStatePropertyChanged(sender:Any, propertyName:String, logonState: Boolean?){
        val application = PresentityApplication.instance()
        if("LogonState".equals(propertyName,true)) {
            if (application.isLoggedOn) {
                if (!isServiceBound)
                    startService()
                else {
                    val telephonyManager = application.telephonyManager
                    if (telephonyManager != null && !telephonyManager.isConnectingOrConnected) {
                        telephonyManager.connect()
                    }
                }
            } else {
                if (isServiceBound)
                    stopService()
            }
        }
    }

    internal fun onFeaturePropertyChanged(sender: Any, propertyName:String, features: AppFeatures?) {
        if(features != null && "Features".equals(propertyName, true)) {
            if (features.enableCallTransfer) {
                notifyActiveCallsChanged()
            }
        }
    }

    fun startService(){
        if (isServiceBound)
            return;
        // The flag is set before the start attempt and cleared again if starting throws, so a
        // later call can try again.
        isServiceBound = true
        try {

            val application = PresentityApplication.instance()
            application.startService(Intent(application, PhoneMonitorServiceImpl::class.java))
        }catch (e:Exception){
            isServiceBound = false
        }
    }

    /**
     * The flag is cleared before cleanup, and any exception is swallowed, so steps after a failing
     * one, such as listener removal, are skipped.
     */
    fun stopService(){
        if (!isServiceBound)
            return;
        isServiceBound = false
        try {
            isConnectedCalled = false
            val application = PresentityApplication.instance()
            application.stopService(Intent(application, PhoneMonitorServiceImpl::class.java))

            application.telephonyManager?.removeEventListener(this)

            // Removal works with the bound references used when adding, because bound references
            // to the same function and receiver compare equal.
            val activeDevice = this.activeDevice ?: return
            this.activeDevice = null
            activeDevice.removeDeviceStateChangedListener(this::onDeviceStateChanged)
            activeDevice.removeCallStateChangedListener(this::onCallStateChanged)
        }catch (e:Exception){

        }
    }

    /**
     * When logged on but not connected it connects and returns; the device and the notification
     * then follow from the connection state events.
     */
    fun onTelephonyManagerStartedPropertyChange(sender:Any, propertyName:String, telephonyManager: TelephonyManager?) {
        if (telephonyManager == null)
            return

        telephonyManager.addEventListener(this)

        val application = PresentityApplication.instance()
        if (application.isLoggedOn && !telephonyManager.isConnected) {
            telephonyManager.connect()
            return
        }
        if(activeDevice!=null)
            notifyActiveCallsChanged()
    }



    override fun onTelephonyConnectionStateChanged(sender: TelephonyManager, eventArgs: ConnectionStateEventArgs) {
        // State 4 sets up the device; states 2 and 5 only notify, and other states are ignored.
        when(eventArgs.connectionState){
            4->{
                // subscribe to the call state of the user's own extension
                val device = sender.subscribe("CallState", PresentityApplication.instance().appUser.extension,true)
                activeDevice = device
                activeDevice?.let{
                    it.addDeviceStateChangedListener(this::onDeviceStateChanged)
                    it.addCallStateChangedListener(this::onCallStateChanged)
                }
            }
            2, 5-> {
                notifyActiveCallsChanged()
            }
        }

    }

    /**
     * False when there is no device, no call collection, no active list, or an empty one.
     */
    val haveActiveCalls:Boolean
        get() = activeDevice?.let{ activeDevice ->
                activeDevice.calls?.let{ calls ->
                    calls.activeCalls()?.let{ !it.isEmpty() }
                }
        }?: false

    override fun onTelephonyInitialized(sender: TelephonyManager) {
    }


    internal fun onDeviceStateChanged(eventArgs: DeviceStateChangedEventArgs){

    }


    internal fun onCallStateChanged(eventArgs: CallStateChangedEventArgs){

        // The flag is reset before notifying, so listeners already see isTransferringCall as
        // false.
        if (eventArgs.device.calls.activeCalls().isEmpty()) {
            resetTransferringCallState()
        }
        notifyActiveCallsChanged()
    }

    override fun onPhonenumberSelected(phonenumberSelected: String) {
        transferCall(phonenumberSelected)
    }


    private fun notifyActiveCallsChanged() {
        activeCallsChanged(this, "ActiveCalls", null)
    }

    fun flagTransferringCall() {
        transferringCall = true
    }

    val isTransferringCall: Boolean
        get() = transferringCall

    fun transferCall(targetNumber: String?): Boolean {
        val activeDevice = this.activeDevice ?: return false

        // Takes the call selected on its row while it is still active, else the first call whose
        // isActive is true; returns false when there is no device or no such call.
        val activeCalls = activeDevice.calls.activeCalls().clone()
        val activeCall = activeCalls.firstOrNull { it.callId == callSelectedForTransfer?.callId }
            ?: activeCalls.firstOrNull { it.isActive } ?: return false

        val targetNumberFiltered = cleanupPhoneNumber(targetNumber)

        // The transfer flag is cleared before the deflect, whether or not the deflect then
        // succeeds.
        resetTransferringCallState()

        // An exception from autoDeflectTo is swallowed and reported only as a false result.
        try {
            activeCall.autoDeflectTo(targetNumberFiltered)
            return true
        }catch(ex:Exception){

        }

        return false
    }

    /**
     * Null becomes an empty string; for example "+49 (30) 123" loses spaces and brackets to
     * "+4930123", then the plus becomes "00", giving "004930123".
     */
    private fun cleanupPhoneNumber(phoneNumber:String?):String{
        return (phoneNumber ?: "")
                .replace(" ","")
                .replace("(","")
                .replace(")","")
                .replace("+","00")
    }

    companion object {

    }
}
