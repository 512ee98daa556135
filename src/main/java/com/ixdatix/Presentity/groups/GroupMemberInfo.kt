package com.ixdatix.Presentity.groups

import com.ixdatix.Presentity.core.PropertyChangedEvent
import com.ixdatix.Presentity.data.UserInfo

class GroupMemberInfo(

    val user: UserInfo,
    val group: GroupInfo

) {
    private val _logonStateChangedListeners = java.util.ArrayList<GroupMemberLogonStateChangedListener>()
    val diversionTextUnmonitored: String? = null
    val propertyChanged = PropertyChangedEvent<Any>()
    val isLoggedOn: Boolean
        get() = loggedOn
    var loggedOn = false
        set(value){
            // Only a real change notifies, first these listeners and then the group; setting the
            // same value again fires nothing.
            if(field != value){
                field = value//변경값을 매칭시켜 준다.
                onLogonStateChanged()//로그온 상태 변경을 리스너에게 알린다.
                group.notifyMemberChanged(this)
            }
        }

    fun addLogonStateChangedListener(listener: GroupMemberLogonStateChangedListener) {
        synchronized(_logonStateChangedListeners) {
            // Duplicates are skipped, so each listener gets one call per change.
            if (!_logonStateChangedListeners.contains(listener))
                _logonStateChangedListeners.add(listener)
        }
    }
    fun removeLogonStateChangedListener(listener: GroupMemberLogonStateChangedListener) {
        synchronized(_logonStateChangedListeners) {
            // Removing a listener that is not registered does nothing.
            _logonStateChangedListeners.remove(listener)
        }
    }

    private fun onLogonStateChanged() {
        val args = GroupStateChangedEventArgs(group.id, this)
        // Callbacks run under the list lock, so adds or removes from other threads wait until
        // every callback has returned.
        synchronized(_logonStateChangedListeners) {
            for (listener in _logonStateChangedListeners) {
                listener.onLogonStateChanged(args)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (super.equals(other)) return true
        val groupMemberInfo = other as? GroupMemberInfo ?: return false
        if (group != groupMemberInfo.group) return false
        // The same user (id and device, as UserInfo compares them) in the same group is the same
        // member. Users known only by extension all have id 0, so the id alone is not enough.
        return user == groupMemberInfo.user

    }

    //그룹 멤버의 상태 변화를 이벤트로 알린다.
    fun notifyPropertyChanged() {
        propertyChanged.invoke(this, "GroupMemberInfo", null)
    }



    /**
     * Built from the user and the group, as equals compares them.
     */
    override fun hashCode(): Int {
        val result = user.hashCode()
        return 31 * result + group.hashCode()
    }

    override fun toString(): String {
        return ("user-name:" + user.displayname
                + ", userId:" + user.userId
                + ", extension:" + user.device?.extension
                + " is member of group-name: " + group.name)
    }


}
