/*
 * Supplies the login name, password, server address and secure-connection flag on request.
 */
package com.ixdatix.Presentity.login;

public interface LoginConfigurationCallbacks {
    String getLoginName();

    String getPassword();

    String getServerAddress();

    boolean getUseSecure();
}
