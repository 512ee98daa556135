/*
 * Backs the group screens: it reads feature flags, settings and behaviours from the application
 * once at construction, and it owns the local broadcast receiver for logon-state and group-mode
 * actions. That receiver is shared with the two LiveData objects that list groups and group
 * members. Construction also creates and registers a GroupStateChangeController and sends a
 * request for groups; onCleared unregisters the controller and the receiver. Refresh and load
 * calls from the UI go to the LiveData objects, and group logon and logoff go out as intents.
 */
package com.ixdatix.Presentity.groups

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.buddies.CallTransferViewModelBase
import com.ixdatix.Presentity.buddies.ConfirmLoginEventData
import com.ixdatix.Presentity.buddies.ConfirmLogoutEventData
import com.ixdatix.Presentity.buddies.VerifyGroupStateChangeCallback
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.livedata.Event
import com.ixdatix.Presentity.processor.receivers.GroupStateChangedReceiver
import com.ixdatix.Presentity.provider.PresentityProvider

class GroupListViewModel   constructor(appContext: Application)
    : CallTransferViewModelBase(appContext), VerifyGroupStateChangeCallback
{

    private val _displayLoginConfirmation       = MutableLiveData<Event<ConfirmLoginEventData>>()
    private val _displayLogoutConfirmation      = MutableLiveData<Event<ConfirmLogoutEventData>>()


    // Built in init with this model and the shared receiver, so it can read flags and post loading
    // state back here.
    private val _groups: GroupListLiveData
    val groups: LiveData<List<GroupViewInfo>>
        get() = _groups

    private val _groupMembers: GroupMemberListLiveData
    val groupMembers: LiveData<GroupListViewData>
        get() = _groupMembers

    // The base class takes these instances through the overrides, so confirmation events it raises
    // land in this model's fields.
    override fun getDisplayLoginConfirmation(): MutableLiveData<Event<ConfirmLoginEventData>> {
        return _displayLoginConfirmation
    }

    override fun getDisplayLogoutConfirmation(): MutableLiveData<Event<ConfirmLogoutEventData>> {
        return _displayLogoutConfirmation
    }

    // Internal so GroupListLiveData can set it to false once a group load has been delivered.
    internal val _isLoading     = MutableLiveData<Boolean>()

    val isLoading: LiveData<Boolean> get() = _isLoading

    internal val _isLoadingMembers     = MutableLiveData<Boolean>()
    val isLoadingMembers: LiveData<Boolean> get() = _isLoadingMembers

    private val _useAutoGroupLogoutBehaviour: Boolean
    private val _isAutoLogoutGroupOnDiversionEnabled: Boolean
    internal val userExtension: String
    internal val imageClient: ImageClient
    // Follows the same feature flag as enableGroupsAdvanced.
    var enableShowDetails = false
    private set
    // Feature permission only; enableGroupsAll below is the effective value that GroupListLiveData
    // recomputes after each load.
    var allowGroupsAll: Boolean = false
        private set
    var enableGroupsAdvanced: Boolean = false
        private set
    var enableGroupsAll: Boolean = false
        internal set
    private var _enableCallMonitor: Boolean = false
    var enableGroupsMulti: Boolean = false
        private set
    var enableGroupModes: Boolean = false
        private set
    var enableCallTranfer: Boolean = false
        private set

    private var voicemailExtension = ""
    private val groupStateReceiver: GroupStateChangedReceiver

    val selectedGroupTitle: LiveData<String>
    var groupStateController: GroupStateChangeController? = null
        private set

    fun useAutoGroupLogoutBehaviour(): Boolean {
        return _useAutoGroupLogoutBehaviour
    }


    val isAutoLogoutGroupOnDiversionEnabled: Boolean
        get() = _isAutoLogoutGroupOnDiversionEnabled

    val isDiverted: Boolean
        get() {
            // Read from the content provider on every access; the value is not cached.
            return PresentityProvider.isCurrentlyDiverted(getApplication<Application>().contentResolver)
        }

    init {
        // Starts true so the screen shows loading until the first group list is delivered.
        _isLoading.postValue(true)

        val app = appContext as PresentityApplication
        this.userExtension = app.appUser.extension
        this.imageClient = ImageClient(appContext, ImageClient.defaultProfileImageMeta)

        // If the application has no features, every feature flag keeps its default of false.
        val maybeFeatures = app.features
        if (maybeFeatures != null) {
            this.enableShowDetails = maybeFeatures.enableGroupsAdvanced
            this.allowGroupsAll = maybeFeatures.enableGroupsAll
            this.enableGroupsAdvanced = maybeFeatures.enableGroupsAdvanced
            this._enableCallMonitor = maybeFeatures.enableGroupsShowCalls
            this.enableGroupsMulti = maybeFeatures.enableGroupsMulti
            this.enableGroupModes = maybeFeatures.enableGroupModes
            this.enableCallTranfer = maybeFeatures.enableCallTransfer
        }
        val settings = app.settings

        this._isAutoLogoutGroupOnDiversionEnabled = settings.isAutoGroupLogoutOnDiversionEnabled
        this.voicemailExtension = settings.voicemailExtension
        // A missing behaviours object counts as auto logout disabled.
        this._useAutoGroupLogoutBehaviour = app.behaviours?.isGroupAutoLogoutEnabled == true
        // The receiver must exist before the LiveData objects below are created, because they add
        // themselves to it as listeners.
        this.groupStateReceiver = GroupStateChangedReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("action.logon_state_changed")
        intentFilter.addAction("action.group_mode_changed")
        // Registered with LocalBroadcastManager, so only broadcasts sent in-process with these two
        // actions reach it.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(this.groupStateReceiver, intentFilter)
        groupStateController = GroupStateChangeController(appContext, this, null)
        groupStateController!!.register()
        this._groups = GroupListLiveData(this, this.groupStateReceiver)
        this._groupMembers = GroupMemberListLiveData(this, this.groupStateReceiver)
        loadGroups()

        // The title follows the selected member list and updates only while groupMembers holds a
        // value and the title has an observer.
        selectedGroupTitle = Transformations.map(groupMembers){ v: GroupListViewData -> v.group.name }
    }

    fun logonAllGroups() {
        IntentUtils.Groups.logon(getApplication<Application>(), "0", null)
    }

    fun logoutAllGroups() {
        IntentUtils.Groups.logoff(getApplication<Application>(), "0", null)
    }

    // Load the Groups
    private fun loadGroups() {
        IntentUtils.Groups.get(getApplication<Application>())
    }

    fun refreshGroups() {
        _groups.reload()

    }

    fun refreshGroupMembers() {
        _groupMembers.reload()
    }

    fun loadGroupMembers(groupId: String) {
        _groupMembers.loadMembers(groupId)
    }

    // Undoes init's registrations: the controller is unregistered and destroyed, and the receiver
    // registered in init is removed from the local broadcast manager.
    override fun onCleared() {
        this.groupStateController?.unregister()
        this.groupStateController?.onDestroy()
        LocalBroadcastManager.getInstance(getApplication<Application>()).unregisterReceiver(this.groupStateReceiver)
        super.onCleared()

    }
}
