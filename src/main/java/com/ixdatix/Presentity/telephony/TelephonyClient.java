/*
 * Client for telephony endpoints that connects to a list of endpoints, sends transactions,
 * disconnects and can be destroyed, and exposes its data and connection listeners and its
 * connection state.
 */
package com.ixdatix.Presentity.telephony;

import com.ixdatix.Presentity.core.net.ConnectionStateListener;
import com.ixdatix.Presentity.core.net.DataReceiveListener;
import com.ixdatix.Presentity.core.net.Endpoint;
import com.ixdatix.Presentity.telephony.transaction.Transaction;

import java.util.List;

public interface TelephonyClient {
    void connect(List<Endpoint> list);

    void destroy();

    void disconnect();

    DataReceiveListener getDataReceiveListener();

    ConnectionStateListener getConnectionStateListener();

    int getConnectionState();

    boolean send(Transaction transaction);
}
