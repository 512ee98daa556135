/*
 * Supplies two raw MutableLiveData holders, one for logout confirmation and one for login
 * confirmation.
 */
package com.ixdatix.Presentity.buddies;

import androidx.lifecycle.MutableLiveData;

public interface VerifyGroupStateChangeCallback {
    MutableLiveData getDisplayLogoutConfirmation();

    MutableLiveData getDisplayLoginConfirmation();
}
