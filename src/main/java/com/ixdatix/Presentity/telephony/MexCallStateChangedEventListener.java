/*
 * Callback that is handed event arguments when a Mex call's state changes.
 */
package com.ixdatix.Presentity.telephony;

public interface MexCallStateChangedEventListener {
    void onMexCallStateChanged(MexCallEventArgs mexCallEventArgs);
}
