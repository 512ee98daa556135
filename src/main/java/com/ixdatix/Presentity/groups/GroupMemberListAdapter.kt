/*
 * Shows one group as a RecyclerView list of headers, a group-mode row, a history menu row and one
 * row per member, all kept in one flat list whose index is the adapter position. setData rebuilds
 * that list and subscribes to each member's property, logon-state and device-state events;
 * detachAll unsubscribes the previous members first. Those events, and changes to haveActiveCalls,
 * all go through refresh, which posts to the main thread and updates one row or the whole list.
 * Row clicks go to the optional listeners given to the constructor, and a member's logon switch
 * either starts a group logon or logoff or broadcasts a confirmation request.
 */
package com.ixdatix.Presentity.groups

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.callhistory.HeaderViewHolder
import com.ixdatix.Presentity.callhistory.HeaderViewItem
import com.ixdatix.Presentity.callhistory.ListViewItemBase
import com.ixdatix.Presentity.telephony.DeviceStateChangedEventArgs

class GroupMemberListAdapter(application: Application, internal val enableCallTransfer: Boolean, private val _groupMemberClickListener: OnGroupMemberClickListener?, private val _groupModeClickListener: OnGroupModeClickListener?, private val _menuItemClickListener: OnMenuItemClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the rows in display order, so an index here is the adapter position used by every
     * bind, click and notify call.
     */
    private val _listViewItems = mutableListOf<ListViewItemBase>()

    private val _inflater = LayoutInflater.from(application)

    private val enableGroupModes: Boolean
    private val enableGroupHistory: Boolean

    internal val allowLoginOthersInGroups: Boolean
    internal val myExtension: String

    /**
     * Feature flags, settings and the user's extension are read once here, so later changes in the
     * application object do not reach an existing adapter.
     */
    init {
        val app = PresentityApplication.instance()

        enableGroupModes = app.features?.enableGroupModes ?: false
        enableGroupHistory = app.supportsFeatureGroupHistory()

        allowLoginOthersInGroups = app.settings.allowLoginOthersInGroups
        myExtension = app.appUser.extension
    }

    fun onDeviceStateChanged(args: DeviceStateChangedEventArgs) {
        refresh()
    }

    fun onMemberPropertyChanged(member: Any, propertyName: String, value: Any?){
        refresh(member as GroupMemberInfo)
    }

    /**
     * With a member, finds its row by userId and redraws just that position; with no member, or
     * one not in the list, redraws everything. Posting to the main looper lets callbacks from
     * other threads reach the adapter.
     */
    private fun refresh(member: GroupMemberInfo? = null) {
        handler.post{

            var anyMemberBound = false
            var boundPosition = -1

            if(member != null) {
                for((position, item) in _listViewItems.withIndex()) {
                    if(item is GroupMemberListViewItem) {
                        if(item.value.user.userId == member.user.userId) {
                            anyMemberBound = true
                            boundPosition = position
                            break
                        }
                    }
                }
            }

            if(anyMemberBound) {
                notifyItemChanged(boundPosition)
            }
            else {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Created before any event can arrive, because subscriptions only start in setData.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each subscription made here is undone by detach, which setData calls before dropping the old
     * rows.
     */
    private fun attach(member: GroupMemberInfo) {
        member.propertyChanged.add(::onMemberPropertyChanged)

        member.addLogonStateChangedListener(logonStateChangedListener)

        member.user.device?.addDeviceStateChangedListener(::onDeviceStateChanged)
    }

    private fun attachAll(groupData: GroupListViewData?) {
        groupData?.members?.let {
            for(member in it) {
                attach(member)
            }
        }
    }

    private fun detach(member: GroupMemberInfo) {
        member.propertyChanged.remove(::onMemberPropertyChanged)
        member.removeLogonStateChangedListener(logonStateChangedListener)
        member.user.device?.removeDeviceStateChangedListener(::onDeviceStateChanged)
    }

    /**
     * Only member rows carry subscriptions, so headers, mode and menu rows are skipped.
     */
    private fun detachAll(items: MutableList<ListViewItemBase>) {
        items.filterIsInstance<GroupMemberListViewItem>().forEach {
            detach(it.value)
        }
    }

    private val logonStateChangedListener = object : GroupMemberLogonStateChangedListener {
        override fun onLogonStateChanged(args: GroupStateChangedEventArgs) {
            refresh(args.member)
        }
    }

    /**
     * Refreshes only on a real change, so setting the same value twice does not redraw the list.
     */
    var haveActiveCalls = false
        set(value) {
            if (field != value) {
                field = value
                refresh()
            }
        }

    /**
     * Builds rows in a fixed order. With both features on and three members the list is header,
     * mode, header, menu, header, then members at positions 5 to 7, eight rows in all. A null
     * group or one with no members leaves the list empty.
     */
    fun setData(context: Context, groupData: GroupListViewData?) {

        if(_listViewItems.any()) {
            detachAll(_listViewItems)
            _listViewItems.clear()
        }

        if(groupData != null && !groupData.members.isEmpty()) {

            val group = groupData.group

            val activeGroupMode = group.activeGroupMode

            if(enableGroupModes) {
                _listViewItems.add(HeaderViewItem(context.getString(R.string.group_mode_title, group.name)))
                // A group without an active mode is shown as GroupMode.defaultOpenMode, and a
                // missing source as an empty string.
                _listViewItems.add(GroupModeViewItem(activeGroupMode ?: GroupMode.defaultOpenMode, group.activeGroupModeSource ?: ""))
            }

            if(enableGroupHistory) {
                _listViewItems.add(HeaderViewItem(context.getString(R.string.calls)))
                _listViewItems.add(MenuItemViewItem(context.getString(R.string.calls_and_voicemails), context.getString(R.string.calls_and_voicemails_description)))
            }

            attachAll(groupData)

            if(groupData.members.any()) {
                _listViewItems.add(HeaderViewItem(context.getString(R.string.group_members_in_title, group.name)))

                groupData.members.forEach {
                    _listViewItems.add(GroupMemberListViewItem(it))
                }
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Goes through setData so old members are still detached.
     */
    fun clearData(context: Context) {
        setData(context, null)
    }


    /**
     * Any view type other than the three named ones creates a group-mode row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_PRESENTITY -> {
                val view = _inflater.inflate(R.layout.row_presentity_header, parent, false)
                HeaderViewHolder(view)
            }
            VIEW_TYPE_MENU_ITEM -> {
                val view = _inflater.inflate(R.layout.menu_item, parent, false)
                MenuItemViewHolder(view, menuItemViewHolderClickListener)
            }
            VIEW_TYPE_GROUP_MEMBER -> {
                val view = _inflater.inflate(R.layout.group_member_row, parent, false)
                GroupMemberViewHolder(view, groupMemberViewHolderClickListener)
            }
            else -> {
                val view = _inflater.inflate(R.layout.active_group_mode, parent, false)
                GroupModeViewHolder(view, groupModeViewHolderClickListener)
            }
        }
    }

    /**
     * Each cast assumes the row's viewType matched the holder created for it; a mismatch would
     * throw ClassCastException. The adapter itself is passed to member rows so they can read its
     * internal fields.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewItem = _listViewItems[position]

        if(holder is GroupMemberViewHolder) {
            holder.bind(viewItem as GroupMemberListViewItem, this)
        }
        else if(holder is HeaderViewHolder) {
            holder.bind(viewItem as HeaderViewItem)
        }
        else if(holder is GroupModeViewHolder) {
            holder.bind(viewItem as GroupModeViewItem)
        }
        else if(holder is MenuItemViewHolder) {
            holder.bind(viewItem as MenuItemViewItem)
        }
    }

    override fun getItemCount() = _listViewItems.size

    override fun getItemViewType(position: Int): Int {
        return _listViewItems[position].viewType
    }

    /**
     * Click positions come from the holders and index straight into the row list.
     */
    private val groupMemberViewHolderClickListener = object : GroupViewHolderClickListener<GroupMemberViewHolder> {
        override fun onItemClicked(viewHolder: GroupMemberViewHolder, bindView: View, position: Int, extraData: Any?) {
            _groupMemberClickListener?.onGroupMemberClicked(bindView, position, (_listViewItems[position] as GroupMemberListViewItem).value)
        }

        override fun onGroupStateChanging(viewHolder: GroupMemberViewHolder, newState: Boolean, position: Int) {

            // -1 is RecyclerView's value for a holder no longer bound to a position, so nothing is
            // changed.
            if(position == -1) {
                return
            }

            val app = PresentityApplication.instance()

            val value = (_listViewItems[position] as GroupMemberListViewItem).value

            val extension = value.user.device?.extension ?: ""
            val name = value.user.displayname
            val groupName = value.group.name
            val groupId = value.group.id

            val disableAutoGroupLogoutOnDiversion = app.settings.disableAutoGroupLogoutOnDiversion
            val autoLogoutEnabled = app.behaviours?.isGroupAutoLogoutEnabled ?: false

            // True only when exactly one member of the group reports isLoggedOn; if the service
            // returns no members the count is null and this is false.
            val memberIsLastLoggedOnMember = app.groupService.getGroupMembers(groupId)?.count { it.isLoggedOn == true } == 1

            (_listViewItems[position] as GroupMemberListViewItem).isLoading = true

            // The row shows as loading until abortGroupMemberStateChange clears the flag for the
            // same extension.
            notifyItemChanged(position)

            // Logging out the last logged-on member has to be confirmed first
            if((!newState && memberIsLastLoggedOnMember && !autoLogoutEnabled) ||
               (!newState && memberIsLastLoggedOnMember && !disableAutoGroupLogoutOnDiversion)) {
                // Asks for confirmation instead of logging off. For example, with auto logout
                // enabled and diversion logout disabled, both clauses are false and the member is
                // logged off directly below.
                val intent = Intent(application, VerifyLoginReceiver::class.java)
                intent.action = if(newState) "com.ixdatix.Presentity.ACTION_CONFIRM_GROUP_LOGIN" else "com.ixdatix.Presentity.ACTION_CONFIRM_GROUP_LOGOUT"
                intent.putExtra("com.ixdatix.Presentity.EXTRA_GROUP_ID", groupId)
                intent.putExtra("com.ixdatix.Presentity.EXTRA_GROUP_NAME", groupName)
                intent.putExtra("com.ixdatix.Presentity.EXTRA_USER_NAME", name)
                intent.putExtra("com.ixdatix.Presentity.EXTRA_USER_EXTENSION", extension)

                LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
            }
            else {
                // A member without a device is sent with an empty extension.
                if(newState) {
                    IntentUtils.Groups.logon(application, groupId, extension)
                }
                else {
                    IntentUtils.Groups.logoff(application, groupId, extension)
                }
            }
        }
    }

    /**
     * Passes the row's GroupMode so the listener need not read the adapter's list.
     */
    private val groupModeViewHolderClickListener = object : ViewHolderClickListener<GroupModeViewHolder> {
        override fun onItemClicked(viewHolder: GroupModeViewHolder, bindView: View, position: Int, extraData: Any) {
            _groupModeClickListener?.onGroupModeClicked(bindView, position, (_listViewItems[position] as GroupModeViewItem).value)
        }
    }

    private val menuItemViewHolderClickListener = object : ViewHolderClickListener<MenuItemViewHolder> {
        override fun onItemClicked(viewHolder: MenuItemViewHolder, bindView: View, position: Int, extraData: Any) {
            _menuItemClickListener?.onMenuItemClicked(bindView, position)
        }
    }

    /**
     * Runs on the main thread like refresh. Matches the first member row whose device extension
     * equals the given one, ignoring case; rows without a device never match, and an unknown
     * extension changes nothing.
     */
    fun abortGroupMemberStateChange(userExtension: String) {
        handler.post {
            try {
                val memberIndex = _listViewItems.indexOfFirst {
                    it is GroupMemberListViewItem && userExtension.equals(it.value.user.device?.extension, ignoreCase = true)
                }
                if(memberIndex > -1) {
                    (_listViewItems[memberIndex] as? GroupMemberListViewItem)?.apply {
                        isLoading = false
                        notifyItemChanged(memberIndex)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Each listener is optional; a null one means clicks of that kind are dropped.
     */
    interface OnGroupModeClickListener {
        fun onGroupModeClicked(bindView: View, position: Int, groupMode: GroupMode)
    }

    interface OnMenuItemClickListener {
        fun onMenuItemClicked(bindView: View, position: Int)
    }

    interface OnGroupMemberClickListener {
        fun onGroupMemberClicked(bindView: View, position: Int, groupMemberInfo: GroupMemberInfo)
    }

    /**
     * Compared with each row's viewType in onCreateViewHolder; the group-mode type is not named
     * here and falls to the else branch there.
     */
    companion object {
        private const val VIEW_TYPE_PRESENTITY = 0
        private const val VIEW_TYPE_GROUP_MEMBER = 1
        private const val VIEW_TYPE_MENU_ITEM = 3
    }

}
