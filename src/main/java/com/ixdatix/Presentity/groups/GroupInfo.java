package com.ixdatix.Presentity.groups;

import com.ixdatix.Presentity.callhistory.CallHistoryProvider;
import com.ixdatix.Presentity.core.PropertyChangedEvent;
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A group the user is monitoring, as held by the GroupService. Every change of the name, the
 * modes, the active mode or a member is reported through propertyChanged. Group ids and mode ids
 * are compared ignoring case.
 */
public class GroupInfo {
    private final Object lock = new Object();
    private final String id;
    private String extension;
    private String name = "";
    private TelephonyManagerDevice device;
    private final List<GroupMode> groupModes = new ArrayList<>();
    private GroupMode activeGroupMode;
    private String activeGroupModeSource;
    private boolean useSimpleLogInMode;
    private boolean explicitLoginStateLoggedIn;
    private int explicitMembersCount;
    private final CallHistoryProvider historyProvider = new CallHistoryProvider();

    public final PropertyChangedEvent<Object> propertyChanged = new PropertyChangedEvent<>();

    public GroupInfo(String id, String extension) {
        this.id = id != null ? id : "";
        this.extension = extension != null ? extension : "";
    }

    public String getId() {
        return id;
    }

    /**
     * The group's own address (its extension), used to call, transfer to and monitor the group.
     */
    public String getExtension() {
        return extension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String newName = name != null ? name : "";
        // Only a real change is reported.
        if (this.name.equals(newName)) return;
        this.name = newName;
        propertyChanged.invoke(this, "name", newName);
    }

    public TelephonyManagerDevice getDevice() {
        return device;
    }

    void setDevice(TelephonyManagerDevice device) {
        this.device = device;
    }

    /**
     * A copy, so callers can iterate while modes are added or removed.
     */
    public List<GroupMode> getGroupModes() {
        synchronized (lock) {
            return new ArrayList<>(groupModes);
        }
    }

    public GroupMode getActiveGroupMode() {
        synchronized (lock) {
            return activeGroupMode;
        }
    }

    public String getActiveGroupModeSource() {
        synchronized (lock) {
            return activeGroupModeSource;
        }
    }

    public void setActiveGroupModeSource(String source) {
        synchronized (lock) {
            activeGroupModeSource = source;
        }
    }

    public boolean containsGroupModeId(String modeId) {
        synchronized (lock) {
            return indexOfMode(modeId) > -1;
        }
    }

    /**
     * Replaces the mode with the same id, or adds it. An active mode with that id is replaced
     * too, so a renamed or changed mode shows at once.
     */
    public void addOrUpdateGroupMode(GroupMode mode) {
        synchronized (lock) {
            int index = indexOfMode(mode.getId());
            if (index > -1) groupModes.set(index, mode);
            else groupModes.add(mode);
            if (activeGroupMode != null && activeGroupMode.getId().equalsIgnoreCase(mode.getId())) {
                activeGroupMode = mode;
            }
        }
        propertyChanged.invoke(this, "groupModes", mode);
    }

    public void deleteGroupMode(String modeId) {
        GroupMode removed = null;
        synchronized (lock) {
            int index = indexOfMode(modeId);
            if (index > -1) removed = groupModes.remove(index);
        }
        if (removed != null) propertyChanged.invoke(this, "groupModes", removed);
    }

    /**
     * Makes the known mode with this id the active one. An id that is not among the modes
     * leaves no active mode; the source is stored either way.
     */
    public void setGroupMode(String modeId, String source) {
        GroupMode mode;
        synchronized (lock) {
            int index = indexOfMode(modeId);
            mode = index > -1 ? groupModes.get(index) : null;
            activeGroupMode = mode;
            activeGroupModeSource = source;
        }
        propertyChanged.invoke(this, "activeGroupMode", mode);
    }

    private int indexOfMode(String modeId) {
        if (modeId == null) return -1;
        for (int i = 0; i < groupModes.size(); i++) {
            if (modeId.equalsIgnoreCase(groupModes.get(i).getId())) return i;
        }
        return -1;
    }

    /**
     * In simple log-in mode the server reports no members, only whether the user is logged on
     * (explicitLoginStateLoggedIn).
     */
    public boolean getUseSimpleLogInMode() {
        return useSimpleLogInMode;
    }

    public void setUseSimpleLogInMode(boolean useSimpleLogInMode) {
        this.useSimpleLogInMode = useSimpleLogInMode;
    }

    public boolean getExplicitLoginStateLoggedIn() {
        return explicitLoginStateLoggedIn;
    }

    public void setExplicitLoginStateLoggedIn(boolean loggedIn) {
        this.explicitLoginStateLoggedIn = loggedIn;
    }

    public int getExplicitMembersCount() {
        return explicitMembersCount;
    }

    public void setExplicitMembersCount(int count) {
        this.explicitMembersCount = count;
    }

    /**
     * The group's call history and voicemails, filled by the group call history requests.
     */
    public CallHistoryProvider getHistoryProvider() {
        return historyProvider;
    }

    /**
     * Called by a member whose logon state changed.
     */
    public void notifyMemberChanged(GroupMemberInfo member) {
        propertyChanged.invoke(this, "member", member);
    }

    @Override
    public String toString() {
        return "group-id:" + id + ", name:" + name + ", extension:" + extension;
    }
}
