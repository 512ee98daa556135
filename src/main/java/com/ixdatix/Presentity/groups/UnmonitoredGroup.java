package com.ixdatix.Presentity.groups;

/**
 * A group known from the server lists (all groups, search hits) that is not kept in the
 * GroupService and not monitored; it only carries what the server sent.
 */
public class UnmonitoredGroup {
    private final String id;
    private String name = "";
    private String address = "";
    private String dialableNumber = "";
    private boolean member;
    private boolean loggedOn;
    private String modeName = "";
    private boolean open;

    public UnmonitoredGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address != null ? address : "";
    }

    public String getDialableNumber() {
        return dialableNumber;
    }

    public void setDialableNumber(String dialableNumber) {
        this.dialableNumber = dialableNumber != null ? dialableNumber : "";
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public boolean getLoggedOn() {
        return loggedOn;
    }

    public void setLoggedOn(boolean loggedOn) {
        this.loggedOn = loggedOn;
    }

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName != null ? modeName : "";
    }

    /**
     * An open group takes calls, so it can be a transfer target.
     */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
