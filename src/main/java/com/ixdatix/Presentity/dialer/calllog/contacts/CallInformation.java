/*
 * Read-only view of a call, giving its dialed number and source extension.
 */
package com.ixdatix.Presentity.dialer.calllog.contacts;

public interface CallInformation {
    String getDialedNumber();

    String getSourceExtension();
}
