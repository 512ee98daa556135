package com.ixdatix.Presentity.groups

import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.MenuItemHeader
import com.ixdatix.Presentity.adapter.SectionedAdapter
import com.ixdatix.Presentity.adapter.SwitchMenuItem
import com.ixdatix.Presentity.data.PushFilter
import com.ixdatix.Presentity.extensions.toInt
import com.ixdatix.Presentity.processor.receivers.ProcessorActionStatusReceiverBase
import com.ixdatix.Presentity.processor.receivers.PushConfigChangedReceiver

/**
 * The notification settings of one group: whether the user gets a push message for a new call
 * to the group and for a call to the group while nobody is logged on. Each is a push config bit
 * whose "group" filter lists the groups it applies to; a bit without a group filter applies to
 * every group.
 */
class GroupPreferenceFragment : ListFragment(), ProcessorActionStatusReceiverBase.ActionResultListener {

    companion object {
        /** Push config bit of the "incoming-group-call" notification */
        const val PUSH_BIT_GROUP_CALL = 3
        /** Push config bit of the "new-call-in-empty-group" notification */
        const val PUSH_BIT_CALL_TO_EMPTY_GROUP = 4

        private const val FILTER_KEY_GROUP = "group"

        fun newInstance(groupId: String, groupName: String): GroupPreferenceFragment {
            val fragment = GroupPreferenceFragment()
            fragment.arguments = Bundle().apply {
                putString("group-id", groupId)
                putString("group-name", groupName)
            }
            return fragment
        }
    }

    private var _groupId = ""
    private var _groupName = ""
    private val _pushConfigChanged = PushConfigChangedReceiver()
    private lateinit var _sectionedAdapter: SectionedAdapter
    private lateinit var _notifyGroupCalls: SwitchMenuItem
    private lateinit var _notifyCallsToEmptyGroup: SwitchMenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        _groupId = args.getString("group-id", "")
        _groupName = args.getString("group-name", "")
        _pushConfigChanged.setListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? AppCompatActivity)?.supportActionBar?.title = _groupName

        _sectionedAdapter = SectionedAdapter(requireContext())
        _notifyGroupCalls = SwitchMenuItem(getString(R.string.new_group_call))
        _notifyCallsToEmptyGroup = SwitchMenuItem(getString(R.string.empty_group_called))
        updateSwitches()

        _notifyGroupCalls.setOnCheckedChangeListener { _, isChecked ->
            setGroupPushConfig(PUSH_BIT_GROUP_CALL, isChecked)
        }
        _notifyCallsToEmptyGroup.setOnCheckedChangeListener { _, isChecked ->
            setGroupPushConfig(PUSH_BIT_CALL_TO_EMPTY_GROUP, isChecked)
        }

        _sectionedAdapter.add(MenuItemHeader(getString(R.string.group_specific_notifications)))
        _sectionedAdapter.add(_notifyGroupCalls)
        _sectionedAdapter.add(_notifyCallsToEmptyGroup)
        listAdapter = _sectionedAdapter
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            _pushConfigChanged,
            IntentFilter("com.ixdatix.presentity.PUSH_CONFIG_CHANGED")
        )
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_pushConfigChanged)
        super.onStop()
    }

    override fun onDestroy() {
        _pushConfigChanged.clearListener()
        super.onDestroy()
    }

    /**
     * Adds this group to, or removes it from, the bit's group filter.
     */
    private fun setGroupPushConfig(bitIndex: Int, enabled: Boolean) {
        val filter = PushFilter(if (enabled) "add" else "remove", FILTER_KEY_GROUP, _groupId)
        IntentUtils.setPushConfig(PresentityApplication.instance(), bitIndex, enabled.toInt(), filter)
    }

    private fun isEnabledForGroup(bitIndex: Int): Boolean {
        val config = PresentityApplication.instance().settings.getPushConfig(bitIndex) ?: return false
        if (!config.value) return false
        return !config.hasFilterOfType(FILTER_KEY_GROUP) || config.hasFilterKeyWithId(FILTER_KEY_GROUP, _groupId)
    }

    private fun updateSwitches() {
        _notifyGroupCalls.setChecked(isEnabledForGroup(PUSH_BIT_GROUP_CALL))
        _notifyCallsToEmptyGroup.setChecked(isEnabledForGroup(PUSH_BIT_CALL_TO_EMPTY_GROUP))
    }

    /**
     * A saved bit of this screen redraws the switches from the stored config. A failed save
     * (which carries no bit) redraws them too, which puts the switch back.
     */
    override fun onResultReceived(args: ProcessorActionStatusReceiverBase.ProcessorActionEventArgsBase?) {
        if (args !is PushConfigChangedReceiver.PushconfigChangedEventArgs || view == null) return
        if (!args.success || args.bitIndex == PUSH_BIT_GROUP_CALL || args.bitIndex == PUSH_BIT_CALL_TO_EMPTY_GROUP) {
            updateSwitches()
            _sectionedAdapter.notifyDataSetChanged()
        }
    }
}
