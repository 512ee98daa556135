/*
 * Shows the buddies that match a search query and decides what a tap on a row does, based on the
 * launching action. newInstance packs the query and action into the arguments, and onCreate reads
 * them back. onViewCreated builds the list and feeds the adapter and the progress or empty layout
 * from observers on the base class's view model and the search view model, then starts the search.
 * Row taps go through a listener that holds the fragment weakly: call events go to the view model
 * and handleCall, and other items go to performClick. For a pick, performClick returns the user
 * through the application object; for search or view, it opens details or the dialer.
 */
package com.ixdatix.Presentity.buddies

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdatix.Presentity.FragmentKeyListener
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.livedata.reObserve
import java.lang.ref.WeakReference

class BuddySearchListFragment : BuddyFragmentBase("CSLF", "Buddy") {

    private lateinit var _binding: SimpleListBinding
    private lateinit var _adapter: BuddyListAdapter

    private val _searchViewModel: BuddySearchViewModel by viewModels()

    private var _searchArgument: String = ""
    /**
     * When non-empty, this takes precedence over the hosting activity's intent action in
     * performClick; when empty, performClick falls back to that intent action.
     */
    private var _action = ""

    companion object {
        /**
         * The bundle keys must match the ones onCreate reads, or the fields keep their empty
         * defaults.
         */
        fun newInstance(query: String, action: String): BuddySearchListFragment {

            val bundle = Bundle().apply {
                putString("SEARCH_PARAM", query)
                putString("EXTRA_SEARCH_ACTION", action)
            }

            return BuddySearchListFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments

        if (args != null) {
            // The "" defaults keep both fields non-null when a key is absent; an absent query is
            // still passed to search in onViewCreated.
            _searchArgument = args.getString("SEARCH_PARAM", "")
            _action = args.getString("EXTRA_SEARCH_ACTION", "")
        }

        setHasOptionsMenu(true)
        (activity as AppCompatActivity).supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The binding is reassigned each time the view is recreated, and the observers below
        // capture the current one.
        _binding = SimpleListBinding.inflate(inflater, container, false)
        return _binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        activity.setTitle(R.string.search)

        view.setOnKeyListener(
            FragmentKeyListener(activity, this)
        )

        _binding.list.layoutManager = LinearLayoutManager(activity)
        _binding.list.setHasFixedSize(true)
        _binding.list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        // The weak reference lets a tap that arrives after the fragment is gone be dropped instead
        // of keeping the fragment alive.
        _adapter = BuddyListAdapter(BuddyItemClickListener(this))
        _binding.list.adapter = _adapter

        // call transfer availability
        reObserve(
            _viewModel.enableCallTransfer,
            viewLifecycleOwner
        ) { enable ->
            _adapter.enableCallTransfer = enable
        }

        // call status
        reObserve(
            _viewModel.haveActiveCalls,
            viewLifecycleOwner
        ) { haveActiveCalls ->
            _adapter.haveActiveCalls = haveActiveCalls
        }

        // connection status
        reObserve(
            _viewModel.connectionState,
            viewLifecycleOwner,
            ::updateListFooterStatus
        )

        // call-back logic for search
        reObserve(
            _searchViewModel.searchResult,
            viewLifecycleOwner
        ) { searchResult ->
            if (searchResult.isEmpty()) {
                // An empty result hides the spinner but keeps the progress layout visible, because
                // the no-result text sits inside it.
                _binding.progressbarOrEmptyLayout.progress.visibility = View.GONE
                _binding.progressLayout.visibility = View.VISIBLE
                _binding.progressbarOrEmptyLayout.emptyList.visibility = View.VISIBLE
                _binding.progressbarOrEmptyLayout.emptyList.text = getString(R.string.no_colleague_search_result_found)
            } else {
                // A non-empty result hides the whole loading area so only the list shows.
                _binding.progressLayout.visibility = View.GONE
                _binding.progressbarOrEmptyLayout.progress.visibility = View.GONE
                _binding.progressbarOrEmptyLayout.emptyList.visibility = View.GONE
            }

            _adapter.setBuddies(searchResult)
        }

        // This observer only turns the progress on; the searchResult observer is what hides it
        // again.
        reObserve(
            _searchViewModel.isLoading,
            viewLifecycleOwner
        ) { en ->
            if (en) {
                _binding.progressLayout.visibility = View.VISIBLE
                _binding.progressbarOrEmptyLayout.progress.visibility = View.VISIBLE
            }
        }

        // This runs on every view creation, so returning from the details back stack repeats the
        // search.
        _searchViewModel.search(_searchArgument)
    }

    private class BuddyItemClickListener(fragment: BuddySearchListFragment) : OnBuddyClickListener {

        private val weakFragment = WeakReference(fragment)

        override fun onItemClicked(view: View, position: Int, item: Any) {
            val fragment = weakFragment.get() ?: return

            // Items other than ViewClickedEventData are plain row taps and go to performClick.
            val eventData = item as? ViewClickedEventData

            if (eventData == null) {
                fragment.performClick(item)
                return
            }

            // The action is recorded for every event, but destinations are set and handleCall runs
            // only for make-call and transfer.
            fragment._viewModel.setCallAction(eventData.action)
            if (eventData.action == "make-call" || eventData.action == "transfer") {
                fragment._viewModel.setDestination(eventData.destination)
                fragment._viewModel.setAlternativeDestination(eventData.dialableNumber)
                fragment.handleCall()
            }
        }
    }

    private fun performClick(_userInfo: Any?) {

        val userInfo = _userInfo as? UserInfo

        // For example, newInstance(q, "") inside an activity started with ACTION_PICK gives
        // ACTION_PICK here.
        val startActivityAction = _action.ifEmpty {
            activity?.intent?.action ?: ""
        }

        // With neither an explicit action nor an intent action, a tap does nothing.
        if (startActivityAction.isEmpty()) return

        // For a pick, the choice is handed back through the application object, not the result
        // Intent, which carries only the pick action. The choice may be null if the item was not a
        // UserInfo.
        if (Intent.ACTION_PICK.equals(startActivityAction, ignoreCase = true)) {

            PresentityApplication.instance().selectedBuddy = userInfo

            activity?.apply {
                setResult(Activity.RESULT_OK, Intent(Intent.ACTION_PICK))
                finish()
            }
        } else if (Intent.ACTION_SEARCH.equals(startActivityAction, ignoreCase = true) ||
            Intent.ACTION_VIEW.equals(startActivityAction, ignoreCase = true)
        ) {

            // When details are supported, a null userInfo ends quietly inside displayBuddyDetails.
            if (API.versionInfo.supportBuddyDetails) {
                displayBuddyDetails(userInfo)
            } else {
                // Without details support, the dialer opens only when the user's device has a
                // non-empty dialable number.
                val destination = userInfo?.device?.dialableNumber
                if (!destination.isNullOrEmpty() &&
                    destination.isNotEmpty()
                ) {
                    val activity = requireActivity()

                    IntentUtils.Calls.showAndroidDialer(activity, destination)
                } else if (userInfo != null) {
                    val contactId = userInfo.userId
                }
            }
        } else if ("choose_data".equals(startActivityAction, ignoreCase = true)) {
            // choose_data opens details regardless of supportBuddyDetails.
            displayBuddyDetails(userInfo)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> {
                // Up finishes the whole activity instead of popping a details fragment off the
                // back stack.
                requireActivity().finish()
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    private fun displayBuddyDetails(buddyInfo: UserInfo?) {
        if (buddyInfo == null) return
        // The user id is stored at application level before the transaction.
        PresentityApplication.instance().setBuddyDetailsUserId(buddyInfo.userId)
        val fragmentManager = getParentFragmentManager()
        // An existing fragment with this tag is reused unchanged, so its arguments still describe
        // the buddy it was created for; only the application-level id reflects the new choice.
        var detailFragment =
            fragmentManager.findFragmentByTag("com.ixdatix.Presentity.buddy_details_fragment")
        if (detailFragment == null) {
            detailFragment = BuddyDetailsFragment.newInstance(
                buddyInfo.userId,
                buddyInfo.device?.extension ?: "",
                _action
            )
        }
        detailFragment.setTargetFragment(this, 0)
        // The back-stack entry lets Back return from the details to this list, which then
        // recreates its view.
        fragmentManager.beginTransaction().addToBackStack("com.ixdatix.Presentity.buddy_details_fragment")
            .replace(R.id.mainListView, detailFragment, "com.ixdatix.Presentity.buddy_details_fragment")
            .commit()
    }

    /**
     * The connectionState observer passes each state here, and the adapter shows it in the list.
     */
    private fun updateListFooterStatus(state: Boolean) {
        _adapter.setConnected(state)
    }
}
