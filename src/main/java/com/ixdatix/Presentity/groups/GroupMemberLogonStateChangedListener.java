/*
 * Callback that receives event arguments when a group member's logon state changes.
 */
package com.ixdatix.Presentity.groups;

public interface GroupMemberLogonStateChangedListener {
    void onLogonStateChanged(GroupStateChangedEventArgs eventArgs);
}
