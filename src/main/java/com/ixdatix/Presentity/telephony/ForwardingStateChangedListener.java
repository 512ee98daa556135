/*
 * Callback that is handed a forwarding state event when the forwarding state changes.
 */
package com.ixdatix.Presentity.telephony;

import com.ixdatix.Presentity.telephony.event.ForwardingStateEvent;

public interface ForwardingStateChangedListener {
    void onForwardingStateChanged(ForwardingStateEvent forwardingStateEvent);
}
