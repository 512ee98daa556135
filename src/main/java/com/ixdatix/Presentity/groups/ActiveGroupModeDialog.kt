/*
 * Shows a dialog in which the user picks the active mode of one group, or reverts it to its
 * schedule. Tapping a mode or the revert button only sends a request through IntentUtils. The list
 * and the revert button are refreshed when an "action.group_mode_changed" local broadcast comes
 * back through GroupStateChangedReceiver. The receiver is registered in onCreate and removed in
 * onDestroy. onCreateDialog builds the adapter before loadActiveGroup so that the first load
 * reaches it.
 */
package com.ixdatix.Presentity.groups

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.processor.receivers.GroupStateChangedReceiver

class ActiveGroupModeDialog : DialogFragment(), ActiveGroupModeAdapter.ItemClickListener, GroupStateChangedReceiver.GroupStateChangedListener {
    //region private properties
    private var _adapter : ActiveGroupModeAdapter? = null
    /**
     * This is read once in onCreate, so a settings change does not show while the dialog is open.
     */
    private var _allowResetGroupModeToSched = false
    private var _groupId = ""
    private var _groupName = ""
    private var _activeGroup : GroupInfo? = null
    /**
     * The receiver forwards group-mode broadcasts to this dialog through onGroupModeChanged.
     */
    private val _reciever = GroupStateChangedReceiver()
    //endregion

    //region public methods
    companion object {
        // The group id and name travel in the arguments Bundle, so they are restored when the
        // fragment is recreated.
        fun newInstance(groupId : String, groupName : String) : ActiveGroupModeDialog {
            val f = ActiveGroupModeDialog()
            f.arguments = Bundle().also{
                it.putString("extra.group_id", groupId)
                it.putString("extra.group_name", groupName)}
            return f
        }
    }
    //endregion

    //region lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = true
        requireArguments().apply {
            _groupId = getString("extra.group_id", "")
            _groupName = getString("extra.group_name", "")
        }
        // Registering here and unregistering in onDestroy keeps the listener active for the
        // fragment's whole life, not just while it is visible.
        _allowResetGroupModeToSched = PresentityApplication.instance().settings.allowResetGroupModeToSched
        _reciever.addListener(this)
        LocalBroadcastManager.getInstance(activity as Context).registerReceiver(_reciever, IntentFilter().also { filter ->
            filter.addAction("action.group_mode_changed")
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        @SuppressLint("InflateParams")
        val v = layoutInflater.inflate(R.layout.callprofiles, null, false)
        v.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(activity)
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
            adapter = ActiveGroupModeAdapter(this@ActiveGroupModeDialog).also { _adapter = it }
        }
        // This runs after _adapter is set, otherwise setData would be skipped through the
        // null-safe call and the list would start empty.
        loadActiveGroup()

        val builder = AlertDialog.Builder(activity)
        builder.apply {
            setTitle(getString(R.string.group_mode_choose_mode, _groupName))
            setView(v)
            setCancelable(false)
            // Null listeners are given here, and real click listeners are attached to the buttons
            // in the show listener, so pressing "revert" does not close the dialog.
            setPositiveButton(getString(R.string.general_close_text), null)
            setNeutralButton(getString(R.string.revert_to_schedule), null)
        }
        return builder.create().apply {
            isCancelable =false
            setCanceledOnTouchOutside(false)
            // The buttons only exist once the dialog is shown, so they are wired up and the
            // neutral button's visibility is set here.
            setOnShowListener {
                (it as AlertDialog).apply {
                    getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener{
                        // This only sends the reset request; the dialog stays open and updates
                        // when the change broadcast arrives.
                        IntentUtils.Groups.setGroupMode(requireActivity(), _groupId, GroupMode.resetToSchedule.id)
                    }
                    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener{
                        this@ActiveGroupModeDialog.dismiss()
                    }
                }
                refreshNeutralButtonVisibility(it)
            }
        }
    }

    override fun onItemClicked(view: View, position: Int, item: GroupMode) {
        IntentUtils.Groups.setGroupMode(requireActivity(), groupId = _groupId, groupModeId = item.id)
    }

    override fun onGroupModeChanged(args: GroupStateChangedReceiver.GroupModeChangedEventArgs) {
        // The group is reloaded first, so refreshNeutralButtonVisibility sees its new
        // activeGroupModeSource.
        loadActiveGroup()
        refreshNeutralButtonVisibility(dialog)
    }

    override fun onGroupStateRefreshed(args: GroupStateChangedReceiver.GroupLogonStateChangedEventArgs) {

    }

    override fun onDestroy() {
        // The listener is removed and the receiver unregistered, so broadcasts no longer reach
        // this fragment after it is destroyed.
        _reciever.removeListener(this)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_reciever)
        super.onDestroy()
    }

    //endregion

    //region private methods
    private fun loadActiveGroup () : GroupInfo? {
        // This stores the group for the visibility check and pushes its modes and active id to the
        // adapter. For an unknown id it passes an empty list and "", which clears the rows.
        return PresentityApplication.instance().groupService.getGroup(_groupId).also { g->
            _activeGroup = g
            val modes = g?.groupModes?.clone() ?: listOf()
            val activeModeId = g?.activeGroupMode?.id ?: ""
            _adapter?.setData(modes, activeModeId)
        }
    }

    private fun refreshNeutralButtonVisibility (dialog: Dialog?) {
        // This does nothing before the dialog exists or when no group was found.
        if( dialog != null && _activeGroup != null){
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL)?.apply {
                // For example, with the setting on and a source of "Manual", the button shows.
                // With a source of "schedule" it is hidden. INVISIBLE keeps the button's space in
                // the layout.
                visibility = if( _allowResetGroupModeToSched && !"Schedule".equals(_activeGroup?.activeGroupModeSource, ignoreCase = true))
                    View.VISIBLE else View.INVISIBLE
            }
        }
    }
    //endregion

}
