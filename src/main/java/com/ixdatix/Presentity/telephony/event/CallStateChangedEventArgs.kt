package com.ixdatix.Presentity.telephony.event

import com.ixdatix.Presentity.telephony.Call
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice

/**
 * The CallStateChangedEventArgs class contains the information about a call state changed event from the telephony device.
 * This object will be bundled with subscription events related to the TelephonyManagerDevice.
 */
class CallStateChangedEventArgs(
    /**
     * THe device the state change occured on
     */
    val device: TelephonyManagerDevice,

    /**
     * The new Call object with the updated call state
     */
    val call: Call) {}
