/*
 * Loads one group and its members into GroupListViewData and publishes it to observers, while
 * keeping the view model's loading flag in step. loadMembers records the group id, raises the
 * loading flag and starts LoadMembersTask; the task reads the group and members in the background,
 * sorts them and hands the result to setGroupInfo on the main thread, which posts it and clears
 * the flag. While active, changes from the group state receiver, the group service member list and
 * the shown group's property events all lead to reload. onActive subscribes before its first
 * reload, and onInactive unsubscribes.
 */
package com.ixdatix.Presentity.groups

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.processor.receivers.GroupStateChangedReceiver
import com.ixdatix.Presentity.telephony.TelephonyManager

class GroupMemberListLiveData(
    private val viewModel: GroupListViewModel,
    private val groupStateReceiver: GroupStateChangedReceiver
) : LiveData<GroupListViewData>() {

    val groupService = PresentityApplication.instance().groupService

    var groupId = ""
        private set

    /**
     * Force the group list to be reloaded
     */
    fun reload() {
        loadMembers(this@GroupMemberListLiveData.groupId, true)
    }

    /**
     * Load the group members unless the group id is unchanged
     * and no reload is forced
     */
    fun loadMembers(groupId: String, force: Boolean = false) {
        // The id comparison ignores case, so if "abc" is loaded, loadMembers("ABC") returns
        // without loading unless force is true.
        if (!force && groupId.equals(this.groupId, ignoreCase = true))
            return

        // setGroupInfo clears this flag again, even when the task finds no group.
        this.viewModel._isLoadingMembers.postValue(true)

        // Stored before the task starts because the task reads owner.groupId when it runs, not a
        // copy. If loadMembers is called again before that, the newer id is the one loaded.
        this.groupId = groupId
        LoadMembersTask(this,this.viewModel).execute()
    }

    private val groupStateChangedListener = object : GroupStateChangedReceiver.GroupStateChangedListener {
        override fun onGroupModeChanged(args: GroupStateChangedReceiver.GroupModeChangedEventArgs) {
            reload()
        }

        override fun onGroupStateRefreshed(args: GroupStateChangedReceiver.GroupLogonStateChangedEventArgs) {
            // Refreshed logon state triggers a reload only when the event says the user has an
            // extension.
            if (args.hasUserExtension)
                reload()
        }
    }

    override fun onActive() {
        groupStateReceiver.addListener(groupStateChangedListener)

        groupService.memberListChanged.add(::onMemberListChanged)

        if (!TelephonyManager.isConnected)
            IntentUtils.Groups.get(viewModel.getApplication())

        reload()
    }

    override fun onInactive() {
        groupStateReceiver.removeListener(groupStateChangedListener)
        groupService.memberListChanged.remove(::onMemberListChanged)
        // The property handler is removed from the shown group so its changes stop causing reloads
        // while no one observes.
        value?.group?.let { detachGroup(it) }
    }

    fun onMemberListChanged(sender: Any, args: String, change: GroupMemberListChange?) {
        // Only change codes 1 and 2 reload. A null change or any other code is ignored.
        if (change?.change == 1 || change?.change == 2)
            reload()
    }

    companion object {

        private class LoadMembersTask(
            private val owner: GroupMemberListLiveData,
            private val viewModel: GroupListViewModel
        ) :
            AsyncTask<String, Void, GroupListViewData?>() {

            /**
             * Runs off the main thread and returns null when no group matches the current id.
             */
            override fun doInBackground(vararg params: String?): GroupListViewData? {
                val group = owner.groupService.getGroup(owner.groupId)
                if (group != null) {
                    val members = owner.groupService.getGroupMembers(group.id)

                    if (API.versionInfo.supportPhotoDownload) {
                        // The callback fills in a photo only for a member that has none. Members
                        // are matched by userId. sortedWith keeps the same member objects, so
                        // photos that arrive later change members already posted, and no new value
                        // is posted.
                        viewModel.imageClient.getImagesForGroupMembersAsync(members) { _, result ->
                            if (result != null) {
                                val member = members.firstOrNull { x -> x.user.userId == result.userId }
                                if (member != null) {
                                    if (member.user.photo == null)
                                        member.user.photo = result.bitmap
                                }
                            }
                        }
                    }

                    // Case-insensitive by display name, so "bob" sorts before "Carl".
                    val sortedMembers =
                        members.sortedWith(Comparator { x, y -> x.user.displayname.compareTo(y.user.displayname, true) })

                    return GroupListViewData(group, sortedMembers)
                }
                return null
            }

            /**
             * AsyncTask runs this on the main thread, where setGroupInfo does its subscribe and
             * unsubscribe work.
             */
            override fun onPostExecute(result: GroupListViewData?) {
                owner.setGroupInfo(result)
            }
        }
    }

    private fun onGroupPropertyChanged(sender: Any, args: String, args2: Any?) {
        reload()
    }

    private fun detachGroup(group: GroupInfo) {
        group.propertyChanged.remove(::onGroupPropertyChanged)
    }

    private fun attachGroup(group: GroupInfo) {
        group.propertyChanged.add(::onGroupPropertyChanged)
    }

    /**
     * Detaching the old group before attaching the new one keeps at most one group's property
     * handler on this object. A null result leaves the old value in place.
     */
    private fun setGroupInfo(viewData: GroupListViewData?) {
        if (viewData != null) {

            val previousData = this.value
            if (previousData != null)
                previousData.group?.let { detachGroup(it) }

            attachGroup(viewData.group)

            // postValue updates the value asynchronously, so the value read right after this call
            // may still be the previous data.
            postValue(viewData)
        }

        this.viewModel._isLoadingMembers.postValue(false)
    }
}
