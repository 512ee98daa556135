/*
 * Holds the app's feature flags as plain mutable booleans, each false until set. Each flag has a
 * getter and a setter, except enableDeviceClasses, which has only a setter. Nothing here links
 * flags or checks combinations, so setting a group sub-flag leaves enableGroups untouched. No
 * synchronization is used, so an instance shared across threads needs outside ordering of reads
 * and writes.
 */
package com.ixdatix.Presentity.data;

public final class AppFeatures {
    private boolean enableBuddies;

    /**
     * Stored independently of the five group sub-flags below; a caller that needs a sub-feature
     * only when groups are on must read both flags.
     */
    private boolean enableGroups;

    /**
     * Like the other group sub-flags, it can be true while enableGroups is false, because no
     * setter cross-checks.
     */
    private boolean enableGroupsAll;

    private boolean enableGroupsMulti;

    private boolean enableGroupsAdvanced;

    private boolean enableGroupsShowCalls;

    private boolean enableRouting;

    private boolean enableCallHistory;

    private boolean enableForgotPassword;

    private boolean enableChangePassword;

    private boolean enableCallTransfer;

    /**
     * Named without the enable prefix, so its accessors are getDialerEnabled and setDialerEnabled
     * rather than the getEnable pattern.
     */
    private boolean dialerEnabled;

    /**
     * The field name keeps the is prefix, so the getter is isUserMonitored while the setter drops
     * it as setUserMonitored.
     */
    private boolean isUserMonitored;

    private boolean enableGroupModes;

    /**
     * Write-only within this class: setEnableDeviceClasses stores it, but no getter reads it back.
     */
    private boolean enableDeviceClasses;

    private boolean enableCallRecording;

    private boolean enableNotifyCallFromGroup;

    private boolean enableWorkSchedule;

    /**
     * Getters and setters read and write the field directly, with no defaulting, validation or
     * change notification.
     */
    public final boolean getEnableBuddies() {
        return this.enableBuddies;
    }

    public final void setEnableBuddies(boolean enableBuddies) {
        this.enableBuddies = enableBuddies;
    }

    public final boolean getEnableGroups() {
        return this.enableGroups;
    }

    public final void setEnableGroups(boolean enableGroups) {
        this.enableGroups = enableGroups;
    }

    public final boolean getEnableGroupsAll() {
        return this.enableGroupsAll;
    }

    public final void setEnableGroupsAll(boolean enableGroupsAll) {
        this.enableGroupsAll = enableGroupsAll;
    }

    public final boolean getEnableGroupsMulti() {
        return this.enableGroupsMulti;
    }

    public final void setEnableGroupsMulti(boolean enableGroupsMulti) {
        this.enableGroupsMulti = enableGroupsMulti;
    }

    public final boolean getEnableGroupsAdvanced() {
        return this.enableGroupsAdvanced;
    }

    public final void setEnableGroupsAdvanced(boolean enableGroupsAdvanced) {
        this.enableGroupsAdvanced = enableGroupsAdvanced;
    }

    public final boolean getEnableGroupsShowCalls() {
        return this.enableGroupsShowCalls;
    }

    public final void setEnableGroupsShowCalls(boolean enableGroupsShowCalls) {
        this.enableGroupsShowCalls = enableGroupsShowCalls;
    }

    public final boolean getEnableRouting() {
        return this.enableRouting;
    }

    public final void setEnableRouting(boolean enableRouting) {
        this.enableRouting = enableRouting;
    }

    public final boolean getEnableCallHistory() {
        return this.enableCallHistory;
    }

    public final void setEnableCallHistory(boolean enableCallHistory) {
        this.enableCallHistory = enableCallHistory;
    }

    public final boolean getEnableForgotPassword() {
        return this.enableForgotPassword;
    }

    public final void setEnableForgotPassword(boolean enableForgotPassword) {
        this.enableForgotPassword = enableForgotPassword;
    }

    public final boolean getEnableChangePassword() {
        return this.enableChangePassword;
    }

    public final void setEnableChangePassword(boolean enableChangePassword) {
        this.enableChangePassword = enableChangePassword;
    }

    public final boolean getEnableCallTransfer() {
        return this.enableCallTransfer;
    }

    public final void setEnableCallTransfer(boolean enableCallTransfer) {
        this.enableCallTransfer = enableCallTransfer;
    }

    public final boolean getDialerEnabled() {
        return this.dialerEnabled;
    }

    public final void setDialerEnabled(boolean dialerEnabled) {
        this.dialerEnabled = dialerEnabled;
    }

    /**
     * The only accessor here that uses the is form, which differs from the get naming used for the
     * other flags.
     */
    public final boolean isUserMonitored() {
        return this.isUserMonitored;
    }

    public final void setUserMonitored(boolean isUserMonitored) {
        this.isUserMonitored = isUserMonitored;
    }

    public final boolean getEnableGroupModes() {
        return this.enableGroupModes;
    }

    public final void setEnableGroupModes(boolean enableGroupModes) {
        this.enableGroupModes = enableGroupModes;
    }

    /**
     * Stores the flag with no matching getter in this class, so the value cannot be read back
     * through this API.
     */
    public final void setEnableDeviceClasses(boolean enableDeviceClasses) {
        this.enableDeviceClasses = enableDeviceClasses;
    }

    public final boolean getEnableCallRecording() {
        return this.enableCallRecording;
    }

    public final void setEnableCallRecording(boolean enableCallRecording) {
        this.enableCallRecording = enableCallRecording;
    }

    public final boolean getEnableNotifyCallFromGroup() {
        return this.enableNotifyCallFromGroup;
    }

    public final void setEnableNotifyCallFromGroup(boolean enableNotifyCallFromGroup) {
        this.enableNotifyCallFromGroup = enableNotifyCallFromGroup;
    }

    public final boolean getEnableWorkSchedule() {
        return this.enableWorkSchedule;
    }

    public final void setEnableWorkSchedule(boolean enableWorkSchedule) {
        this.enableWorkSchedule = enableWorkSchedule;
    }
}
