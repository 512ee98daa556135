/*
 * Shows the members of one group as a list, using the group id, name and extension passed in as
 * fragment arguments by newInstance. Member data, the bar title, active-call state and loading
 * state come from a view model shared with the host activity; onViewCreated attaches the observers
 * and only then asks for the group's members to load. Row taps reach three nested listener
 * classes, which hold the fragment weakly and either start a call transfer, open member details,
 * open call history or show the group mode dialog. Confirmation dialogs report back through
 * choiceConfirmed, which logs a member on or off or makes the adapter undo a pending change.
 */
package com.ixdatix.Presentity.groups

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionInflater
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.PresentityFragment
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.buddies.BuddyDetailsFragment
import com.ixdatix.Presentity.databinding.ListGroupMembersBinding
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.livedata.reObserve
import java.lang.ref.WeakReference

class GroupMemberListFragment : PresentityFragment(), ConfirmChoiceDialogFragment.OnChoiceConfirmed {

    /**
     * Scoped to the host activity, so every fragment in that activity sees the same instance, and
     * the call fields written in GroupMemberClickListener stay there after this fragment's view is
     * gone.
     */
    private val _viewModel: GroupListViewModel by activityViewModels()

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that may run outside that
     * window must handle null.
     */
    private var _binding: ListGroupMembersBinding? = null
    private var _adapter: GroupMemberListAdapter? = null
    /**
     * Filled from the arguments in onCreate and left empty when an argument is missing;
     * GroupModeClickListener shows no dialog while the id is empty.
     */
    private var _currentGroupId = ""
    private var _currentGroupName = ""
    private var _currentGroupExtension = ""

    private var _allowChangeGroupMode = false
    /**
     * Nothing here changes this flag, so the history listener is always built.
     */
    private var _allowCallHistory = true

    companion object {
        /**
         * The bundle keys must match the ones read in onCreate; the parameter order is id,
         * extension, name, so callers must not swap the last two.
         */
        fun newInstance(groupId: String, groupExtension: String, groupName: String): GroupMemberListFragment {
            val frag = GroupMemberListFragment()
            val args = Bundle()
            args.putString("group-id", groupId)
            args.putString("group-name", groupName)
            args.putString("group-extension", groupExtension)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.slide_in_right)

        val args = requireArguments()
        _currentGroupId = args.getString("group-id", "")
        _currentGroupName = args.getString("group-name", "")
        _currentGroupExtension = args.getString("group-extension", "")

        // This is a hard cast, so hosting the fragment in an activity that is not an
        // AppCompatActivity throws ClassCastException.
        val activity = activity as AppCompatActivity
        activity.supportActionBar?.apply {
            title = _currentGroupName
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // Read once per fragment creation, so a settings change reaches only fragments created
        // afterwards.
        _allowChangeGroupMode = PresentityApplication.instance().settings.allowChangeGroupMode

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = ListGroupMembersBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    val groupActivity: GroupActivity?
        get() = activity as? GroupActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        // onCreateView has just set the binding, so the non-null assertion holds at this point.
        val binding = _binding!!

        binding.list.apply {
            layoutManager = LinearLayoutManager(activity)
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        }

        val groupMemberClickListener = GroupMemberClickListener(this)
        // When a feature is off, the adapter gets null in place of that listener.
        val groupModeClickListener = if (_allowChangeGroupMode) GroupModeClickListener(this) else null
        val groupHistoryClickListener = if (_allowCallHistory) GroupHistoryClickListener(this) else null

        _adapter = GroupMemberListAdapter(
            activity.application,
            _viewModel.enableCallTranfer,
            groupMemberClickListener,
            groupModeClickListener,
            groupHistoryClickListener
        )
        binding.list.adapter = _adapter

        // Each observer is bound to the view lifecycle, so it stops delivering after
        // onDestroyView.
        _viewModel.groupMembers.reObserve(viewLifecycleOwner) {
            _adapter?.setData(activity, it)
        }
        _viewModel.selectedGroupTitle.reObserve(viewLifecycleOwner) {
            (activity as? AppCompatActivity)?.supportActionBar?.title = it
        }
        _viewModel.haveActiveCalls.reObserve(viewLifecycleOwner) {
            _adapter?.haveActiveCalls = it
        }
        _viewModel.isLoadingMembers.reObserve(viewLifecycleOwner) {
            showAsLoading(it)
        }

        // Called after every observer is attached, so the loading flag and the member list reach
        // the UI.
        _viewModel.loadGroupMembers(_currentGroupId)
    }

    /**
     * The toggle is posted to the main looper and runs later, possibly after the view is
     * destroyed. That is why it checks both isFinishing and a null binding before touching the
     * progress layout.
     */
    private fun showAsLoading(loading: Boolean) {
        activity?.apply {
            // Inside activity.apply, this is the activity, so the fragment is kept under a
            // separate name to reach its binding and setVisibility.
            val that = this@GroupMemberListFragment
            Handler(Looper.getMainLooper()).post {
                if (!isFinishing) {
                    that._binding?.progressLayout?.apply {
                        if (loading) that.setVisibility(this, View.VISIBLE)
                        else that.setVisibility(this, View.GONE)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.group_detail_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.refresh -> {
                _viewModel.refreshGroupMembers()
                return true
            }
            android.R.id.home -> {
                // Pops the back-stack entry named "GroupListMembers" and every entry above it,
                // returning to the state before this list was pushed.
                parentFragmentManager.popBackStack("GroupListMembers", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                return true
            }
            R.id.config -> {
                // An existing fragment with this tag is reused; otherwise a new one is built for
                // the current group.
                val pref = parentFragmentManager.findFragmentByTag("GroupPreferences") ?: run {
                    GroupPreferenceFragment.newInstance(_currentGroupId, _currentGroupName)
                }
                parentFragmentManager.beginTransaction()
                    .addToBackStack("GroupPreferences")
                    .replace(R.id.mainListView, pref, "GroupPreferences")
                    .commit()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun displayMemberDetails(info: GroupMemberInfo) {
        // If a details fragment already exists, newInstance is skipped and its original arguments
        // remain. The selected user id therefore also goes through setBuddyDetailsUserId below.
        val details: Fragment? = parentFragmentManager.findFragmentByTag("com.ixdatix.Presentity.buddy_details_fragment")
        val buddyDetails = details ?: run {
            BuddyDetailsFragment.newInstance(
                info.user.userId,
                info.user.device?.extension ?: "",
                Intent.ACTION_VIEW
            )
        }
        buddyDetails.setTargetFragment(this, 0)
        PresentityApplication.instance().setBuddyDetailsUserId(info.user.userId)
        // The replacement goes into the container that holds this fragment's view, or into id 0
        // when the view is already gone.
        parentFragmentManager.beginTransaction()
            .addToBackStack("com.ixdatix.Presentity.buddy_details_fragment")
            .replace(view?.let { (it.parent as ViewGroup).id } ?: 0, buddyDetails, "com.ixdatix.Presentity.buddy_details_fragment")
            .commit()
    }

    private class GroupMemberClickListener(fragment: GroupMemberListFragment) : GroupMemberListAdapter.OnGroupMemberClickListener {
        /**
         * A weak reference, so the adapter holding this listener does not keep the fragment alive;
         * once it is collected, clicks are ignored.
         */
        private val weakFragment: WeakReference<GroupMemberListFragment> = WeakReference(fragment)

        override fun onGroupMemberClicked(view: View, position: Int, member: GroupMemberInfo) {
            weakFragment.get()?.apply {
                when (view.id) {
                    R.id.transfer -> {
                        // transfer call to clicked group member
                        _viewModel.callAction = "transfer"
                        // A member without a device gives empty strings for both destination and
                        // alternative.
                        val destination = member.user.device?.extension ?: ""
                        val alternatives = member.user.device?.dialableNumber ?: ""
                        _viewModel.destination = destination
                        _viewModel.alternativeDestination = alternatives
                        // Does nothing when the host is not a GroupActivity, although the view
                        // model fields above are already changed.
                        groupActivity?.handleCall()
                    }
                    else -> displayMemberDetails(member)
                }
            }
        }
    }

    private class GroupHistoryClickListener(fragment: GroupMemberListFragment) : GroupMemberListAdapter.OnMenuItemClickListener {
        private val weakFragment: WeakReference<GroupMemberListFragment> = WeakReference(fragment)

        override fun onMenuItemClicked(view: View, position: Int) {
            weakFragment.get()?.apply {
                // The call history screen receives the group's extension and name as its target.
                val intent = Intent(context, GroupCallHistoryActivity::class.java).apply {
                    putExtra("extra.target_address", _currentGroupExtension)
                    putExtra("extra.target_name", _currentGroupName)
                }
                startActivity(intent)
            }
        }
    }

    private class GroupModeClickListener(fragment: GroupMemberListFragment) : GroupMemberListAdapter.OnGroupModeClickListener {
        private val weakFragment: WeakReference<GroupMemberListFragment> = WeakReference(fragment)

        override fun onGroupModeClicked(view: View, position: Int, mode: GroupMode) {
            weakFragment.get()?.apply {
                // An empty group id means no arguments were given, so no mode dialog is shown.
                if (_currentGroupId.isNotEmpty()) {
                    ActiveGroupModeDialog.newInstance(_currentGroupId, _currentGroupName).show(parentFragmentManager, "ActiveGroupMode")
                }
            }
        }
    }

    override fun onDestroyView() {
        // The binding is cleared before the adapter's data, and both happen before super, while
        // requireContext still works.
        _binding = null
        _adapter?.clearData(requireContext())
        super.onDestroyView()
    }

    override fun choiceConfirmed(which: Int, action: String, args: ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs) {
        // Only the login and logout confirmation tags are handled; other actions, and buttons
        // other than positive and negative, are ignored.
        if ("TAG_CONFIRM_LOGIN" == action) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                IntentUtils.Groups.logon(
                    requireContext(),
                    args.metaData?.getString("group_id"),
                    args.metaData?.getString("user_extension")
                )
            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                // Tell the adapter we've aborted the change
                args.metaData?.let {
                    // A missing extension becomes an empty string, which is passed to the adapter
                    // unchanged.
                    val groupMemberExtension = it.getString("user_extension", "")
                    _adapter?.abortGroupMemberStateChange(groupMemberExtension)
                }
            }
        } else if ("TAG_CONFIRM_LOGOUT" == action) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                IntentUtils.Groups.logoff(
                    requireContext(),
                    args.metaData?.getString("group_id"),
                    args.metaData?.getString("user_extension")
                )
            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                // Tell the adapter we've aborted the change
                args.metaData?.let {
                    // Same undo path as the login branch: a declined logout returns the member's
                    // row to its previous state in the adapter.
                    val groupMemberExtension = it.getString("user_extension", "")
                    _adapter?.abortGroupMemberStateChange(groupMemberExtension)
                }
            }
        }
    }
}
