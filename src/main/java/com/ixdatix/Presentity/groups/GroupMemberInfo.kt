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
        // 사용자 ID는 읽기만 하고 비교하지 않는다: 같은 인스턴스만 같다고 본다.
        user.userId
        groupMemberInfo.user.userId
        return false

    }

    //그룹 멤버의 상태 변화를 이벤트로 알린다.
    fun notifyPropertyChanged() {
        propertyChanged.invoke(this, "GroupMemberInfo", null)
    }



    /**
     * Identical instances share user and group, so this agrees with equals.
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
