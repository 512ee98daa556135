package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.telephony.event.Event

class  DeviceStateChangedEventArgs(
    /// Id of Event wich triggered the DeviceStateChanged event
    val eventTypeId  : Int,
    ///
    /// Updated device state Object
    val updatedDevice : TelephonyManagerDevice)
{
    ///
    /// Convert device state change args into string representation
    override fun toString() : String {
        // The extension is quoted, so an empty extension shows as ''.
        return   Event.toTypeString(eventTypeId)+ " : '"+ updatedDevice.extension + "'";
    }
}
