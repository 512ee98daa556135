/*
 * Feeds a RecyclerView with the detail rows for one user: a user row, a status row, email and
 * dynamic field rows, group memberships and diversions. setDetails rebuilds the views list of row
 * models and subscribes to change events from the user, the user's device and the user's groups;
 * each of these handlers posts notifyDataSetChanged to the main thread. getItemViewType and
 * onCreateViewHolder map each row's viewTypeId to a layout and holder. onBindViewHolder binds that
 * holder with callbacks that lead back into this adapter. The constructor's action and dialer mode
 * decide which features the adapter offers.
 */
package com.ixdatix.Presentity.buddies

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
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.data.DynamicFieldFilter
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.groups.GroupInfo
import com.ixdatix.Presentity.groups.VerifyLoginReceiver
import com.ixdatix.Presentity.provider.PresentityProvider
import com.ixdatix.Presentity.telephony.DeviceStateChangedEventArgs
import java.lang.ref.WeakReference

/**
 * itemClickListener receives every user, dynamic field and diversion click with the row position
 * and the clicked object.
 */
class BuddyDetailsAdapter(appContext: Application, private val action: String, private val _dialerMode: Int, private val itemClickListener: (view: View, position: Int, obj: Any?) -> Unit): Adapter<ViewHolder>() {

    private val inflater = LayoutInflater.from(appContext)
    /**
     * The user currently shown; setDetails detaches its listeners before showing another.
     */
    private var _details: BuddyDetailsViewData? = null
    /**
     * Groups whose propertyChanged was subscribed by the last setDetails, kept so the next call
     * can unsubscribe them.
     */
    private var _groups: List<GroupInfo>? = null

    private var allowMakeCalls: Boolean
    private var allowDivertOthers: Boolean
    private var enableDiversions = true
    private var enableGroups = true
    private var haveActiveCalls = false
    internal val groupAllowLoginOthers: Boolean
    internal val enableGroupModes: Boolean

    internal val myExtension: String?

    private var weakAppUserMonitor: WeakReference<*>
    /**
     * Row models in display order; position in this list is the adapter position used by every
     * callback.
     */
    private val views = ArrayList<BuddyDetailsView>()
    private val dynamicFieldFilter: DynamicFieldFilter

    init {
        val app = PresentityApplication.instance()

        // Choosing a transfer target turns off calling, diverting others, group logins, group
        // modes and the group rows, whatever the settings say.
        if ("com.ixdatix.Presentity.ACTION_SELECT_TRANSFER_TARGET".equals(action, ignoreCase = true)) {
            allowDivertOthers = false
            allowMakeCalls = false
            groupAllowLoginOthers = false
            enableGroupModes = false
            enableGroups = false
        } else {
            allowDivertOthers = PresentitySettings.allowDivertOthers
            allowMakeCalls = app.allowMakeCalls
            groupAllowLoginOthers = app.settings.allowLoginOthersInGroups
            enableGroupModes = app.features?.enableGroupModes ?: false
        }

        // Read once here, so a later change to the app user's extension is not seen by this
        // adapter.
        myExtension = app.appUser.extension
        weakAppUserMonitor = WeakReference(app.appUserMonitor)
        // in dialer mode 2 only dialable fields with a value are shown
        dynamicFieldFilter = if (2 == _dialerMode) {
            // With dialer mode 2, a field with no value or one that is not dialable gets no row;
            // any other mode keeps every field.
            object: DynamicFieldFilter {
                override fun matches(field: DynamicField): Boolean {
                    return field.isDialable && field.getHasValue()
                }
            }
        } else {
            object: DynamicFieldFilter {
                override fun matches(field: DynamicField): Boolean {
                    return true
                }
            }
        }

    }

    /**
     * Any property change on the user or on a subscribed group triggers a full rebind rather than
     * a change to a single row.
     */
    internal fun onPropertyChanged(sender: Any, propertyName: String, value: Any?) {
        refresh()
    }

    internal fun onDeviceStateChanged(args: DeviceStateChangedEventArgs) {
        refresh()
    }

    /**
     * Undoes the loading state set by onGroupItemCheckChanged. It runs on the main thread and
     * scans the rows for the first one of type 8, which is a group membership row. If that row's
     * group id matches, ignoring case, only that row is rebound.
     */
    fun userDeniedGroupStateChange(groupId: String) {
        Handler(Looper.getMainLooper()).post {
            var i = 0
            val len = views.size
            while (i < len) {
                val view = views[i]
                if (8 == view.viewTypeId) {
                    val groupView = view as BuddyGroupMembershipView
                    val groupInfo = groupView.item as GroupInfo?
                    if (groupId.equals(groupInfo!!.id, ignoreCase = true)) {
                        groupView.isLoading = false
                        notifyItemChanged(i)
                        break;
                    }
                }
                i++
            }
        }
    }

    /**
     * Subscribes to the user and, if one exists, the device; detach must later remove these same
     * handlers.
     */
    private fun attach(data: BuddyDetailsViewData) {
        // Each this::onPropertyChanged is a new object, but Kotlin bound references to the same
        // function on the same receiver compare equal, so remove in detach matches this add.
        data.user.propertyChanged.add(this::onPropertyChanged)
        val device = data.user.device
        device?.addDeviceStateChangedListener(this::onDeviceStateChanged)
    }

    private fun detach(data: BuddyDetailsViewData) {
        data.user.propertyChanged.remove(this::onPropertyChanged)
        val device = data.user.device
        device?.removeDeviceStateChangedListener(this::onDeviceStateChanged)
    }

    /**
     * Builds the rows in this order: user, active status, email, dynamic fields, a groups header
     * with its group rows, then a diversions header, the active diversions, a header with the
     * future diversions, and a "more" row. Passing null clears the rows and unsubscribes, then
     * notifies.
     */
    fun setDetails(context: Context, data: BuddyDetailsViewData?) {
        // Clearing first means the data == null path still leaves an empty list before
        // notifyDataSetChanged.
        views.clear()

        val previous = _details
        if (previous != null) {
            detach(previous)
        }

        if (_groups != null) {
            for (group in _groups!!) {
                group.propertyChanged.remove(this::onPropertyChanged)
            }
        }

        if (data == null) {
            notifyDataSetChanged()
            return
        }

        _details = data
        attach(data)

        // This only narrows the value for the current user. Each setDetails call starts again from
        // the adapter's value, and enableGroups and enableDiversions below are set afresh too.
        var allowDivertOthers = this.allowDivertOthers
        if (allowDivertOthers && API.versionInfo.supportDivertOthers) {
            val device = data.user.device
            // For example, with diverting others allowed and supported, a user who is not a
            // voicemail user gets false. The diversions header then shows no plus button.
            allowDivertOthers = data.user.isVoicemailUser && device != null && device.shouldBeMonitored && !data.user.hasMonitorFailure
        }

        val device = data.user.device
        val ext = device?.extension
        // No extension means no group or diversion rows, since both are looked up by the device's
        // extension.
        if (ext.isNullOrEmpty() || "com.ixdatix.Presentity.ACTION_SELECT_TRANSFER_TARGET".equals(action, ignoreCase = true)) {
            enableGroups = false
            enableDiversions = false
        } else {
            enableGroups = true
            enableDiversions = true
        }

        views.add(BuddyDetailsUserView(data.user))

        // The active status row is only added for a user whose device has an extension.
        if (!ext.isNullOrEmpty()) {
            views.add(BuddyActiveStatusView(data.user))
        }

        if (2 != _dialerMode) {
            val email = data.user.email
            if (email.isNotEmpty()) {
                val emailLabel = context.getString(R.string.vmla_view_message_email)
                // Built locally and not one of the user's own dynamic fields; it is skipped in
                // dialer mode 2, like other fields without a dialable value.
                val emailField = DynamicField(0, emailLabel, email, fieldType = 3, functionFlags = 2)
                views.add(BuddyDynamicfieldView(emailField))
            }
        }

        if (data.user.hasDynamicFields) {
            data.user.getDynamicFields(dynamicFieldFilter).forEach { dynamicField: DynamicField ->
                views.add(BuddyDynamicfieldView(dynamicField))
            }
        }

        if (enableGroups && !ext.isNullOrEmpty()) {
            // The subscribed groups are replaced here; if enableGroups is false this branch is
            // skipped and _groups keeps the previous list.
            val groups = PresentityApplication.instance().groupService.getGroupsForMemberWithExtension(ext)
            _groups = groups

            // An empty group list adds neither the header nor any rows.
            if (groups.any()) {
                val label = context.getString(R.string.main_menu_groups_title)
                val header = BuddyDetailsActionHeaderView(label, null)
                views.add(header)

                for (group in groups) {
                    group.propertyChanged.add(this::onPropertyChanged)
                    val v = BuddyGroupMembershipView(group)
                    views.add(v)
                }
            }
        }

        // The diversions header is always added when diversions are enabled, even with no active
        // diversions.
        if (enableDiversions) {
            var label = context.getString(R.string.active_diversions)
            // A non-null target user makes onBindViewHolder give the header a plus icon that opens
            // divert-others for that user.
            val targetUser = if (allowDivertOthers) data.user else null
            val header = BuddyDetailsActionHeaderView(label, targetUser)
            views.add(header)

            val diversions = data.user.activeDiversions.clone()
            for (div in diversions) {
                views.add(BuddyDiversionView(div))
            }

            val futures = data.user.futureDiversions.clone()
            if (futures.any()) {
                label = context.getString(R.string.future_ic_view_title)
                val futureHeader = BuddyDetailsActionHeaderView(label, null)
                views.add(futureHeader)
                for (ui in futures) {
                    views.add(BuddyDiversionView(ui))
                }
            }

            // For example, with 3 diversions loaded out of a total of 5, a "more" row is appended
            // after the others.
            if (data.user.numberOfDiversions < data.user.totalNumDiversions) {
                views.add(BuddyDiversionMoreView(data.user))
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Rebinds only on a real change, since allowsCallTransfer reads haveActiveCalls at bind time.
     */
    fun setHaveActiveCalls(haveCalls: Boolean) {
        if (haveCalls != haveActiveCalls) {
            haveActiveCalls = haveCalls
            refresh()
        }
    }

    /**
     * Posting makes the notification run on the main thread, whatever thread the user, device or
     * group listener fires on.
     */
    private fun refresh() {
        Handler(Looper.getMainLooper()).post { this.notifyDataSetChanged() }
    }

    /**
     * Any exception thrown by the listener is swallowed, so a failing click handler is ignored.
     */
    internal fun onDetailsClicked(holder: BuddyDetailsUserViewHolder, view: View, position: Int, obj: Any) {
        try {
            itemClickListener.invoke(view, position, obj)
        } catch (ignored: Exception) {
        }
    }

    internal fun onDynamicfieldClicked(holder: DynamicfieldViewHolder, view: View, position: Int, eventData: Any) {
        try {
            var item = eventData as? ViewClickedEventData
            // If the holder passed a ViewClickedEventData, that is forwarded. Otherwise the row's
            // own item is sent, and a null item throws, which is then swallowed.
            val field: Any = item ?: views[position].item!!
            itemClickListener.invoke(view, position, field)
        } catch (ignored: Exception) {
        }
    }

    internal fun onDiversionClickListener(holder: BuddyDiversionViewHolder, view: View, position: Int) {
        // Unlike the other click handlers this one catches nothing, so a null item or a throwing
        // listener propagates.
        val item = views[position].item!!

        itemClickListener.invoke(view, position, item)
    }

    internal fun onGroupItemCheckChanged(holder: BuddyGroupMembershipViewHolder, v: View, position: Int, checked: Boolean) {
        try {
            val groupMembershipView = views[position] as BuddyGroupMembershipView
            val group = groupMembershipView.item as GroupInfo

            val app = PresentityApplication.instance()
            // The loading state and progress show at once; they are cleared when the row is
            // rebound or by userDeniedGroupStateChange.
            groupMembershipView.isLoading = true
            holder.check1.visibility = View.GONE
            holder.progress1.visibility = View.VISIBLE

            val disableAutoGroupLogoutOnDiversion = app.settings.disableAutoGroupLogoutOnDiversion

            val targetExtension = _details?.user?.device?.extension
            val targetUserName = _details?.user?.displayname
            // True when the shown user is the app user, compared by extension and ignoring case.
            val isMe = app.appUser.extension.equals(targetExtension, ignoreCase = true)

            val resolver = app.contentResolver
            val isDiverted = PresentityProvider.isCurrentlyDiverted(resolver)

            val allMembers = PresentityApplication.instance().groupService.getGroupMembers(group.id)
            var numLoggedOn = 0
            for (member in allMembers) {
                if (member.isLoggedOn) {
                    numLoggedOn++
                }
            }

            // Counts logged-on members over the whole group, without checking which member is
            // logged on.
            val areLastLoggedInMember = numLoggedOn == 1
            val isGroupAutoLogoutEnabled = app.behaviours?.isGroupAutoLogoutEnabled ?: false

            // ask for confirmation when logging in while diverted, or when logging out as the last member
            if (!(!(isMe && isDiverted && checked && !disableAutoGroupLogoutOnDiversion && !isGroupAutoLogoutEnabled) &&
                    (checked || !areLastLoggedInMember || isGroupAutoLogoutEnabled) &&
                    (checked || !areLastLoggedInMember || disableAutoGroupLogoutOnDiversion))) {

                // Reached when the app user logs in while diverted and neither auto-logout flag is
                // set. It is also reached when logging out while exactly one member is logged on,
                // unless both isGroupAutoLogoutEnabled and disableAutoGroupLogoutOnDiversion are
                // true. For example, a logout with one member logged on, auto-logout enabled and
                // disableAuto false asks for confirmation.
                val intent = Intent(app, VerifyLoginReceiver::class.java)
                intent.action = if (checked) "com.ixdatix.Presentity.ACTION_CONFIRM_GROUP_LOGIN" else "com.ixdatix.Presentity.ACTION_CONFIRM_GROUP_LOGOUT"
                intent.putExtra("com.ixdatix.Presentity.EXTRA_GROUP_ID", group.id)
                intent.putExtra("com.ixdatix.Presentity.EXTRA_GROUP_NAME", group.name)
                intent.putExtra("com.ixdatix.Presentity.EXTRA_USER_NAME", targetUserName)
                intent.putExtra("com.ixdatix.Presentity.EXTRA_USER_EXTENSION", targetExtension)
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
            } else {
                // Every other case acts at once for the target extension, which may be null if the
                // user has no device.
                if (checked) {
                    IntentUtils.Groups.logon(app, group.id, targetExtension)
                } else {
                    IntentUtils.Groups.logoff(app, group.id, targetExtension)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Types 1 and 5 share the diversion row layout; any unknown type falls back to a header
     * holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View

        return when (viewType) {
            0 -> {
                view = inflater.inflate(R.layout.buddy_user_details, parent, false)
                BuddyDetailsUserViewHolder(view)
            }

            4 -> {
                view = inflater.inflate(R.layout.list_item_action_header, parent, false)
                BuddyDetailsActionHeaderViewHolder(view)
            }

            1, 5 -> {
                view = inflater.inflate(R.layout.buddy_diversion_row, parent, false)
                BuddyDiversionViewHolder(view)
            }

            7 -> {
                view = inflater.inflate(R.layout.diversion_row_item_small, parent, false)
                BuddyDiversionMoreViewHolder(view)
            }

            8 -> {
                view = inflater.inflate(R.layout.group_row, parent, false)
                BuddyGroupMembershipViewHolder(view)
            }

            2 -> {
                view = inflater.inflate(R.layout.dynamic_field_layout, parent, false)
                DynamicfieldViewHolder(view)
            }

            9 -> {
                view = inflater.inflate(R.layout.buddy_details_divertstate, parent, false)
                BuddyActiveStatusViewHolder(view)
            }

            else -> {
                view = inflater.inflate(R.layout.list_item_action_header, parent, false)
                BuddyDetailsActionHeaderViewHolder(view)
            }
        }
    }

    private val allowsCallTransfer: Boolean
        get() {
            val features = PresentityApplication.instance().features
            // Null features or a disabled feature give false; the result also needs active calls.
            return features?.enableCallTransfer == true && haveActiveCalls
        }

    /**
     * Dispatches on the holder type created by onCreateViewHolder; each branch casts the row's
     * item, so a row whose item does not match its type throws.
     */
    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val view = views[position]

        if (vh is BuddyDetailsUserViewHolder) {
            val targetUser = view.item as UserInfo
            vh.bind(targetUser, allowMakeCalls, allowsCallTransfer, this::onDetailsClicked, this::onDetailsLongpressed)
        } else if (vh is BuddyActiveStatusViewHolder) {
            val targetUser = view.item as UserInfo
            vh.bind(targetUser)
        } else if (vh is BuddyDiversionViewHolder) {
            val div = view.item as DiversionInfo
            vh.bind(div, this::onDiversionClickListener)
        } else if (vh is BuddyDiversionMoreViewHolder) {
            val ui = view.item as UserInfo
            vh.bind(ui)
        } else if (vh is DynamicfieldViewHolder) {
            val dyn = view.item as DynamicField
            vh.bind(dyn, allowsCallTransfer, this::onDynamicfieldClicked)
        } else if (vh is BuddyDetailsActionHeaderViewHolder) {
            val header = view as BuddyDetailsActionHeaderView
            val showplus = header.targetUser != null

            if (!showplus) {
                vh.bind(header.item as String, 0, null)
            } else {
                // The listener holds the user weakly, so a collected user makes the click do
                // nothing.
                vh.bind(header.item as String, R.drawable.plus_icon, OnClickDivertOthers(header.targetUser!!))
            }
        } else if (vh is BuddyGroupMembershipViewHolder) {
            val groupMembershipView = view as BuddyGroupMembershipView
            val group = groupMembershipView.item as GroupInfo

            // Group rows are bound with the current user, which may be null if setDetails has not
            // run.
            val targetUser = _details?.user
            vh.bind(this, groupMembershipView, group, targetUser, this::onGroupItemCheckChanged)
        }
    }

    override fun getItemCount(): Int {
        return views.size
    }

    /**
     * Returns the row model's viewTypeId; onCreateViewHolder picks the layout from this value.
     */
    override fun getItemViewType(position: Int): Int {
        val view = views[position]
        return view.viewTypeId
    }

    /**
     * Uses the application as the context, since no strings are looked up when data is null.
     */
    fun clear() {
        setDetails(PresentityApplication.instance(), null)
    }

    private class OnClickDivertOthers(details: UserInfo) : View.OnClickListener {

        private val weakTargetUser: WeakReference<UserInfo?> = WeakReference(details)

        override fun onClick(v: View) {
            val targetUser = weakTargetUser.get() ?: return
            val device = targetUser.device
            // A user without a device extension is passed on with an empty extension.
            val targetExtension = device?.extension ?: ""
            IntentUtils.icCodesShow(v.context, targetExtension, targetUser.userId)
        }
    }

    /**
     * Always reports the long press as handled and does nothing else.
     */
    internal fun onDetailsLongpressed(holder: BuddyDetailsUserViewHolder, v: View, position: Int): Boolean {
        return true
    }

    companion object
}
