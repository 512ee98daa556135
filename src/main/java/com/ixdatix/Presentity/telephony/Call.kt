package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.PresentityApplication

class Call {

    ///
    /// CallId (string value)
    private var _callId :  String? = null;

    /**
     * Returns an empty string while no id has been set, so callers never see null.
     */
    var callId : String
        get() = _callId ?: ""
        set(value) { if (_callId != value) {_callId = value; } }
    ///
    /// Source phone object
    val source : Phone = Phone();

    ///
    /// Call direction see [CallDirection]
    private var _direction  : Byte = CallDirection.UNKNOWN;

    var direction : Byte
        get() = _direction
        set(value) { if (_direction != value) { _direction = value; } }
    ///
    /// Device class of this call
    private var _deviceClass : String = "";

    var deviceClass : String
        get()  = _deviceClass
        set(value) { if (_deviceClass != value) { _deviceClass = value; } }


    private var _disableRetrieveCall : Boolean = false

    var disableRetrieveCall : Boolean
        get() = _disableRetrieveCall
        set(value) { if (_disableRetrieveCall != value) { _disableRetrieveCall = value; } }

    ///
    /// Destination phone object
    val destination : Phone = Phone();

    ///
    /// Current call state see [CallState]
    var callState : Int = CallState.UNSPECIFIED
    ///
    /// Current call recording state
    var recordState : Int = -1

    /// True if recording is active on this call (state 1 or 2)
    val isRecording :  Boolean get() = recordState == 1 || recordState == 2

    ///
    /// True if deviceClass for this call property contains some value
    val haveDeviceClass :    Boolean get() = _deviceClass.length > 0;

    ///
    /// True if this call is marked as a mobile phone call
    val isDeviceClassMobile : Boolean get() = "mobile".equals(_deviceClass, true);

    ///
    /// True if this call is an MEX device call
    val isDeviceClassMex    : Boolean get() = "MEX".equals(_deviceClass, true);

    val isDeviceClassGroup : Boolean get() = "Group".equals(_deviceClass, true);

    /**
     * Retrieve needs a known device class. Mobile and MEX calls are excluded, so an empty class
     * also disables it.
     */
    val isRetrieveCallEnabled : Boolean get() {
        return haveDeviceClass && !isDeviceClassMobile && !isDeviceClassMex && !disableRetrieveCall
    }

    ///
    /// True if call is in an active state
    val isActive : Boolean get() {
        // Only the states listed here count as inactive. Every other state counts as active,
        // including offering, alerting, unspecified, unsupported and the vendor states.
        when(callState) {
            CallState.IDLE                        -> return false;
            CallState.DISCONNECTED                -> return false;
            CallState.ON_HOLD                     -> return false;
            CallState.DIALTONE                    -> return false;
            CallState.DIALING                     -> return false;
            // A connected call counts as active unless its device class is Group.
            CallState.CONNECTED                   -> return !isDeviceClassGroup;
        }
        return true
    }

    constructor()

    /**
     * Private, so every caller passes through the public overload, which always sets the dialable
     * number.
     */
    private constructor(source : String, destinationExtension : String) : this() {
        this.source.extension = source;
        this.destination.extension = destinationExtension;
    }

    constructor(source: String, destinationExtension : String, dialableNumber : String?) : this(source, destinationExtension) {
        // A null dialable number is stored as an empty string.
        this.destination.dialableNumber = dialableNumber ?: ""
    }

    ///
    /// Transfer active call to another destination.
    ///
    /// @param [destination] a destination call representing the consultation call
    ///
    fun transferTo(destination : Call) {
        // While the application has no telephony manager, this and the other call actions do
        // nothing.
        PresentityApplication.instance().telephonyManager?.transferCalls(this, destination);
    }

    fun autoDeflectTo(destination : String) {
        PresentityApplication.instance().telephonyManager?.autoDeflectCall(this, destination);
    }

    fun toggleRecording() {
        PresentityApplication.instance().telephonyManager?.toggleRecording(this);
    }

    fun retrieveCall() {
        PresentityApplication.instance().telephonyManager?.retrieveCall(this);
    }

    fun hangup() {
        PresentityApplication.instance().telephonyManager?.hangupCall(this);
    }

    /**
     * Uses the raw field, so a call without an id prints as "null".
     */
    public override fun toString(): String {
        return "Call-id [" + _callId +
                "] [" + CallDirection.toString(_direction) +
                "]  from [" +  source.toString() +
                "] to [" + destination.toString() +
                "] state [" + CallState.toString(callState) + "]";
    }
}
