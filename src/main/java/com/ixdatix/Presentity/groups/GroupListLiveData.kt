/*
 * Keeps the list of group view entries current while an observer is active, rebuilding it off the
 * main thread when group logon state is refreshed, a group property or the member list changes, or
 * an attached device reports event type 1. onActive subscribes to the shared broadcast receiver
 * and the group service's member-list event, then reloads; onInactive removes those subscriptions
 * and detaches the groups currently held. Each reload runs LoadGroupsTask, whose result reaches
 * setGroups on the main thread. setGroups moves the per-group and per-device listeners from the
 * old list to the new one before posting it.
 */
package com.ixdatix.Presentity.groups

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.processor.receivers.GroupStateChangedReceiver
import com.ixdatix.Presentity.telephony.DeviceStateChangedEventArgs
import com.ixdatix.Presentity.telephony.TelephonyManager

class GroupListLiveData
internal constructor(
        private val viewModel: GroupListViewModel,
        private val groupStateReceiver: GroupStateChangedReceiver
):
        LiveData<List<GroupViewInfo>>(),
        GroupStateChangedReceiver.GroupStateChangedListener {
    override fun onGroupModeChanged(args: GroupStateChangedReceiver.GroupModeChangedEventArgs) {
        // We will wait for the group state refresh..
    }

    override fun onGroupStateRefreshed(args: GroupStateChangedReceiver.GroupLogonStateChangedEventArgs) {
        reload()
    }

    private fun onGroupPropertyChanged(sender: Any, propertyName: String, newValue: Any?) {
        reload()
    }


    private fun onDeviceStateChanged(args: DeviceStateChangedEventArgs) {
        // Only event type 1 triggers a reload; every other device event is ignored.
        if (args.eventTypeId == 1) {
            reload()
        }
    }

    override fun onActive() {

        groupStateReceiver.addListener(this)
        // Groups and members the server adds reload the list, and the groups known now are shown
        PresentityApplication.instance().groupService.memberListChanged.add(this::onGroupPropertyChanged)
        reload()
        // Without a telephony connection, a fresh group fetch is requested by intent, while the
        // reload above shows what the group service already holds.
        if (!TelephonyManager.isConnected) {
            IntentUtils.Groups.get(viewModel.getApplication())
        }
    }

    override fun onInactive() {
        groupStateReceiver.removeListener(this)
        PresentityApplication.instance().groupService.memberListChanged.remove(this::onGroupPropertyChanged)
        // Detaching while inactive stops group and device callbacks from starting reloads that no
        // observer would see.
        value?.let { detachGroups(it) }
    }

    fun reload() {
        // Each call starts its own task, so overlapping reloads are applied in the order their
        // tasks finish, and the last one to finish wins.
        LoadGroupsTask(this, viewModel, PresentityApplication.instance().appUser.extension).execute()
    }

    private fun detachGroup(group :GroupInfo) {
        group.propertyChanged.remove(this::onGroupPropertyChanged)
        if (group.device != null) {
            group.device?.removeDeviceStateChangedListener(this::onDeviceStateChanged)
        }
    }

    private fun detachGroups(groups: List<GroupViewInfo>) {
        for (group in groups) {
            detachGroup(group.group)
        }
    }

    private fun attachGroup(group: GroupInfo) {
        group.propertyChanged.add(this::onGroupPropertyChanged)
        if ((group.device != null)) {
            group.device?.addDeviceStateChangedListener(this::onDeviceStateChanged)
        }
    }

    private fun attachGroups(groups: List<GroupViewInfo>) {
        for (group in groups) {
            attachGroup(group.group)
        }
    }

    // Called from onPostExecute, so it runs on the main thread and compares against the list
    // published last.
    private fun setGroups(groups: List<GroupViewInfo>) {
        viewModel._isLoading.postValue(false)

        val currentGroups = value
        if (currentGroups?.any() == true) {
            detachGroups(currentGroups)
        }

        if (groups.any()) {
            attachGroups(groups)
        }

        // The "all groups" action needs both the feature flag and at least one group: with
        // allowGroupsAll true and an empty result, it stays false.
        viewModel.enableGroupsAll = viewModel.allowGroupsAll && groups.any()
        postValue(groups)

    }

    companion object {
        private class LoadGroupsTask
        internal constructor(
                private val owner: GroupListLiveData,
                private val viewModel: GroupListViewModel,
                private val currentExtension: String) : AsyncTask<Void, Void, List<GroupViewInfo>>() {
            // In advanced mode, only groups that have the user's extension as a member are loaded;
            // otherwise, every group is loaded. Either way, groups are ordered by name, ignoring
            // case.
            override fun doInBackground(vararg params: Void?): List<GroupViewInfo> {
                val groupViewInfos = mutableListOf<GroupViewInfo>()

                val groupService = PresentityApplication.instance().groupService
                val groups =  if (viewModel.enableGroupsAdvanced) groupService.getGroupsForMemberWithExtension(viewModel.userExtension) else groupService.allGroups

                for (group in groups.sortedWith({g1, g2 -> compareGroupNames(g1, g2)})) {
                    val members = groupService.getGroupMembers(group.id)
                    // Writes the member count onto the shared GroupInfo object itself, not onto a
                    // copy made for the view.
                    group.setExplicitMembersCount(members.size)
                    // An empty current extension never matches, and the comparison ignores case,
                    // so extension "12a" matches a member whose device has "12A"; members without
                    // a device never match.
                    val currentUserMember = members.firstOrNull { m -> currentExtension.any() && m.user.device?.extension.equals(currentExtension, true) }
                    groupViewInfos.add(GroupViewInfo(group, members, currentUserMember))
                }

                return groupViewInfos
            }
            override fun onPostExecute(groups: List<GroupViewInfo>) {
                owner.setGroups(groups)
            }

            private fun compareGroupNames(g1: GroupInfo, g2: GroupInfo): Int {
                return g1.name.compareTo(g2.name, true)
            }
        }
    }
}
