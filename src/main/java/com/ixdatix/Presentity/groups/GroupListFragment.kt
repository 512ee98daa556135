/*
 * Shows the groups list and lets the user log in to or out of groups, drawing state from a
 * GroupListViewModel shared with the host activity. In onViewCreated the fragment builds a
 * GroupListAdapter from view-model flags. It then observes the view model's LiveData so that each
 * update refreshes the adapter, the login-all buttons and the loading or empty display. Row clicks
 * come back through weakly held listener classes that either start a call transfer via
 * GroupActivity or open GroupMemberListFragment. Logins that need confirmation go through
 * ConfirmChoiceDialogFragment, whose answer returns in choiceConfirmed keyed by the dialog tag.
 */
package com.ixdatix.Presentity.groups

import android.content.DialogInterface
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
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionInflater

import com.ixdatix.Presentity.FragmentKeyListener
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.databinding.GroupsBinding
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.livedata.reObserve

import java.lang.ref.WeakReference

class GroupListFragment : Fragment(), ConfirmChoiceDialogFragment.OnChoiceConfirmed {

    companion object {
        fun newInstance(): GroupListFragment {
            val fragment = GroupListFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Scoped to the host activity rather than this fragment, so the same instance outlives this
     * fragment's view and is shared with any fragment of that activity that requests it the same
     * way.
     */
    private val _viewModel: GroupListViewModel by activityViewModels()

    /**
     * Set in onCreateView and cleared in onDestroyView; every use goes through ?. so work that
     * runs after the view is gone touches nothing.
     */
    private var _binding: GroupsBinding? = null
    /**
     * Assigned in onViewCreated and read by the observers and onDestroyView, so it must be
     * assigned before either of those runs.
     */
    private lateinit var _adapter: GroupListAdapter

    private var _action = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called; the Up button
        // enabled here arrives there as android.R.id.home.
        setHasOptionsMenu(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The host must be an AppCompatActivity, or the cast throws ClassCastException.
        _action = (activity as AppCompatActivity).intent.action ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _binding = GroupsBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    /**
     * Returns null when the host is another activity type, and the transfer click then skips
     * handleCall.
     */
    fun getGroupActivity(): GroupActivity? {
        return activity as? GroupActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()

        view.setOnKeyListener(
            FragmentKeyListener(
                activity,
                this
            )
        )

        // Create adapter
        val layoutManager = LinearLayoutManager(activity)
        _binding?.list?.layoutManager = layoutManager
        // Tells RecyclerView that adapter changes do not alter its own size, so it skips
        // re-measuring itself on item changes.
        _binding?.list?.setHasFixedSize(true)
        _binding?.list?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        // These flags are read once, when the view is created, and go into the adapter
        // constructor; later changes reach the adapter only when the view is recreated.
        val enableGroupModes = _viewModel.enableGroupModes
        val showDetails = _viewModel.enableShowDetails
        val enableGroupsAdvanced = _viewModel.enableGroupsAdvanced
        val enableGroupsMulti = _viewModel.enableGroupsMulti
        // Both listeners keep the fragment only through a WeakReference, so the adapter does not
        // keep a destroyed fragment alive.
        val itemClickListener = GroupClickListener(this)
        val longPressListener = GroupItemLongpressListener(this)

        _adapter = GroupListAdapter(
            enableGroupModes,
            showDetails,
            enableGroupsAdvanced,
            enableGroupsMulti,
            itemClickListener,
            longPressListener
        )
        _binding?.list?.adapter = _adapter

        val groupInfo = _viewModel.groups
        // Tied to the view lifecycle; each new list re-binds the login-all buttons, replaces the
        // adapter data and ends the loading state, and an empty list switches to the empty
        // message.
        groupInfo.reObserve(viewLifecycleOwner) {
            setupLoginAll(_viewModel)
            _adapter.setData(it)
            showAsLoading(false, it.isEmpty())
        }

        val haveActiveCalls = _viewModel.haveActiveCalls
        haveActiveCalls.reObserve(viewLifecycleOwner) {
            _adapter.setHaveActiveCalls(it)
        }

        val enableCallTransfer = _viewModel.enableCallTransfer
        enableCallTransfer.reObserve(viewLifecycleOwner) {
            _adapter.setEnableCallTransfer(it)
        }

        val isLoading = _viewModel.isLoading
        isLoading.reObserve(viewLifecycleOwner) {
            // A null group list counts as not empty. For example, isLoading=false before any
            // groups arrive gives empty=false, so the list is shown and the progress layout
            // hidden.
            showAsLoading(it, groupInfo.value?.isEmpty() == true)
        }
    }

    /**
     * The work is posted to the main looper, so callers on any thread can use this. Because the
     * post runs later, the finishing check and _binding are read at run time; after onDestroyView
     * the binding is null and nothing changes.
     */
    private fun showAsLoading(loading: Boolean, empty: Boolean = false) {
        activity?.let { fragmentActivity ->
            val self = this
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                if (!fragmentActivity.isFinishing) {
                    _binding?.let {
                        // Loading only reveals the progress layout and leaves the list's
                        // visibility as it was.
                        if (loading) {
                            self.setVisibility(it.progressLayout, View.VISIBLE)
                        } else {
                            self.setVisibility(it.list, View.VISIBLE)
                            // The progress layout is reused for the empty state, with its spinner
                            // hidden and its text set to the not-a-member message.
                            if (empty) {
                                self.setVisibility(it.progressLayout, View.VISIBLE)
                                self.setVisibility(it.progressbarOrEmptyLayout?.progress, View.GONE)
                                self.setVisibility(it.progressbarOrEmptyLayout?.emptyList, View.VISIBLE)
                                it.progressbarOrEmptyLayout?.emptyList?.text = self.getString(R.string.not_a_member_of_groups)
                            } else {
                                self.setVisibility(it.progressLayout, View.GONE)
                                self.setVisibility(it.progressbarOrEmptyLayout.emptyList, View.GONE)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null views are ignored; requestLayout follows so the new visibility is laid out.
     */
    private fun setVisibility(view: View?, visibility: Int) {
        view?.let {
            it.visibility = visibility
            it.requestLayout()
        }
    }

    private fun setupLoginAll(model: GroupListViewModel) {

        // When enableGroupsAll is false, the whole button bar is hidden and no listeners are set
        // here.
        if (model.enableGroupsAll) {
            _binding?.buttonbar?.visibility = View.VISIBLE
            _binding?.loginAll?.setOnClickListener {
                val self = this
                // A confirmation is required only when all three conditions hold. In that case the
                // dialog is shown with group id "0" and logonAllGroups is not called; a positive
                // answer sends "0" to IntentUtils.Groups.logon.
                if (model.isDiverted
                    && model.isAutoLogoutGroupOnDiversionEnabled
                    && !model.useAutoGroupLogoutBehaviour()
                ) {
                    self.confirmGroupLogin("0")
                } else {
                    model.logonAllGroups()
                }
            }
            _binding?.logoutAll?.setOnClickListener {
                model.logoutAllGroups()
            }
        } else {
            _binding?.buttonbar?.visibility = View.GONE
        }
    }

    /**
     * The group id travels in the dialog's args and returns as args.metaData in choiceConfirmed.
     * No "user_extension" key is put here, so Bundle.getString returns null for it on this path.
     */
    private fun confirmGroupLogin(groupId: String) {
        val args = Bundle()
        args.putString("group_id", groupId)
        val title = getString(R.string.general_confirm)
        val confirmDialog = ConfirmChoiceDialogFragment.newInstance(
            "TAG_CONFIRM_LOGIN",
            title,
            getString(R.string.warn_login_group_while_diverted),
            args
        )
        // The same string serves as the dialog's action and its fragment tag; choiceConfirmed
        // dispatches on that action.
        confirmDialog.show(parentFragmentManager, "TAG_CONFIRM_LOGIN")
    }

    /**
     * Actions other than the two tags, and buttons other than positive and negative, are ignored.
     */
    override fun choiceConfirmed(which: Int, action: String, args: ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs) {

        when {
            "TAG_CONFIRM_LOGIN" == action -> {
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        IntentUtils.Groups.logon(requireContext(), args.metaData?.getString("group_id"), args.metaData?.getString("user_extension"))
                    }
                    // On cancel the adapter is told to drop the pending state change for that
                    // group. A missing id falls back to "".
                    DialogInterface.BUTTON_NEGATIVE -> {
                        args.metaData?.let {
                            val groupId = it.getString("group_id", "")
                            _adapter.abortGroupStateChange(groupId)
                        }
                    }
                }
            }
            "TAG_CONFIRM_LOGOUT" == action -> {
                // Handled like the login case, but a positive answer sends logoff.
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        IntentUtils.Groups.logoff(requireContext(), args.metaData?.getString("group_id"), args.metaData?.getString("user_extension"))
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        args.metaData?.let {
                            val groupId = it.getString("group_id", "")
                            _adapter.abortGroupStateChange(groupId)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.group_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.refresh -> {
                _viewModel.refreshGroups()
                return true
            }
            // Up finishes the whole activity instead of popping this activity's back stack.
            android.R.id.home -> {
                requireActivity().finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()

        (activity as AppCompatActivity).supportActionBar.let {
            it?.title = getString(R.string.main_menu_groups_title)
        }

        // Looked up in the activity's view hierarchy at each start, using the same enableGroupsAll
        // rule as setupLoginAll. This applies before any group data arrives.
        requireActivity().findViewById<View>(R.id.buttonbar).let {
            it.visibility = if (_viewModel.enableGroupsAll) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        // Adapter data is cleared before the binding is released; onViewCreated builds a new
        // adapter if the view is recreated.
        _adapter.clearData()
        _binding = null
        super.onDestroyView()
    }

    /**
     * Long-press listener handed to the adapter; it holds the fragment only weakly.
     */
    private class GroupItemLongpressListener internal constructor(fragment: GroupListFragment) :
            GroupListAdapter.OnItemLongpressListener {
        private val weakFragment: WeakReference<GroupListFragment> = WeakReference(fragment)
    }

    private class GroupClickListener internal constructor(fragment: GroupListFragment) :
        GroupListAdapter.OnItemClickListener {
        private val _weakFragment: WeakReference<GroupListFragment> = WeakReference(fragment)

        override fun onItemClicked(view: View, position: Int, item: Any) {
            // If the fragment has been collected, or the item is not a GroupInfo, the click is
            // ignored.
            _weakFragment.get()?.let { fragment ->
                (item as? GroupInfo)?.let { groupInfo ->
                    if (view.id == R.id.transfer) {
                        // A transfer click targets the group's extension, clears any alternative
                        // destination and then asks GroupActivity to place the call.
                        fragment._viewModel.setCallAction("transfer")
                        fragment._viewModel.setDestination(groupInfo.extension)
                        fragment._viewModel.setAlternativeDestination(null)
                        fragment.getGroupActivity()?.handleCall()
                    } else if (fragment._viewModel.enableGroupsAdvanced) {
                        val fm = fragment.requireActivity().supportFragmentManager
                        fm.beginTransaction()
                            .addToBackStack("GroupListMembers")
                            .replace(R.id.mainListView, GroupMemberListFragment.newInstance(groupInfo.id, groupInfo.extension, groupInfo.name), "GroupListMembers")
                            .commit()
                    }
                }
            }
        }
    }
}
