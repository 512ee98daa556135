/*
 * Shows search results in a list with a search box, optional filter radio buttons and a tap
 * handler that either opens buddy details or hands a call action to the hosting activity. State
 * lives in an activity-scoped SearchViewModel: the fragment sends it queries, filter codes and
 * call details, and observes its connection state, results, active filter and loading flag to
 * update the adapter and the progress or empty area. Launch arguments from newInstance set the
 * first query and the action passed on to the details screen. The view binding exists only between
 * onCreateView and onDestroyView, so delayed UI work checks for it before touching views.
 */
package com.ixdatix.Presentity.search

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionInflater
import com.ixdatix.Presentity.CallTransferActivityBase
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.buddies.BuddyDetailsFragment
import com.ixdatix.Presentity.buddies.ViewClickedEventData
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.databinding.SearchListBinding
import com.ixdatix.Presentity.dialer.calllog.DialProgressHandler
import com.ixdatix.Presentity.livedata.reObserve

class SearchListFragment :
    Fragment(),
    SearchView.OnQueryTextListener {
    /**
     * Scoped to the activity, so its values outlive this fragment's view and are shared with
     * anything else in the activity that asks for the same view model.
     */
    private val searchViewModel: SearchViewModel by activityViewModels()
    private var _binding: SearchListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; code that may run outside that
     * window reads _binding instead.
     */
    private val binding get() = _binding!!

    private var searchArgument: String = ""
    /**
     * Kept on the fragment instance, not the view, so a recreated view (for example after the
     * details screen is popped) does not rerun the launch search.
     */
    private var initialSearchStarted = false
    private var action: String = ""
    private lateinit var adapter: SearchListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition =
            TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)
        // Needed so onOptionsItemSelected receives the home/up item.
        setHasOptionsMenu(true)
        // The host must be an AppCompatActivity, or this cast throws.
        val activity = activity as AppCompatActivity
        action = activity.intent.action ?: ""
        activity.supportActionBar?.run {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        arguments?.run {
            searchArgument = getString("SEARCH_PARAM", "")
            // When arguments exist, this replaces the intent action, even with "" if the key is
            // missing.
            action = getString("EXTRA_SEARCH_ACTION", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SearchListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            list.layoutManager = LinearLayoutManager(activity)
            list.setHasFixedSize(true)
            list.addItemDecoration(
                DividerItemDecoration(
                    activity,
                    DividerItemDecoration.VERTICAL
                )
            )

            searchView.setQueryHint(getString(R.string.search))
            searchView.setIconifiedByDefault(false)
            searchView.setOnQueryTextListener(this@SearchListFragment)


            // Filter codes sent to the view model are 0 all, 1 users, 2 buddies and 3 groups;
            // without the feature the buttons are hidden and no listener is set, so the filter
            // keeps whatever value the view model already holds.
            when (PresentityApplication.instance().supportsFeatureSearchGroups()) {
                true -> {
                    radioButtonAll.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                        if (isChecked) searchViewModel.setFilter(
                            0
                        )
                    }
                    radioButtonUsers.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                        if (isChecked) searchViewModel.setFilter(
                            1
                        )
                    }
                    radioButtonBuddies.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                        if (isChecked) searchViewModel.setFilter(
                            2
                        )
                    }
                    radioButtonGroups.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                        if (isChecked) searchViewModel.setFilter(
                            3
                        )
                    }
                }
                false -> {
                    radioButtonAll.visibility = View.GONE
                    radioButtonBuddies.visibility = View.GONE
                    radioButtonUsers.visibility = View.GONE
                    radioButtonGroups.visibility = View.GONE
                }
            }

            adapter = SearchListAdapter(object : SearchResultItemClickListener {
                override fun onItemClicked(view: View, position: Int, eventData: Any) {
                    if (eventData is ViewClickedEventData) {
                        // Only BuddySearchResultViewItem rows open details; a "show-details" tap
                        // on any other item type does nothing.
                        if (eventData.action == "show-details") {
                            when (val searchItem = adapter.getItem(position)) {
                                is BuddySearchResultViewItem -> displayBuddyDetails(searchItem.userInfo)
                            }
                        } else {
                            // The action, destination and dialable number are stored in the shared
                            // view model before handleCall runs; the host must be a
                            // CallTransferActivityBase or the cast throws.
                            searchViewModel.setCallAction(eventData.action)
                            searchViewModel.setDestination(eventData.destination)
                            searchViewModel.setAlternativeDestination(eventData.dialableNumber)
                            (requireActivity() as CallTransferActivityBase).handleCall()
                        }
                    }
                }
            })
            list.adapter = adapter

            reObserve(searchViewModel.connectionState, viewLifecycleOwner) { connected ->
                updateListFooterStatus(connected)
            }
            // An empty result replaces the spinner with the "no result" text, and a non-empty one
            // hides the whole progress area.
            reObserve(searchViewModel.searchResult, viewLifecycleOwner) { result ->
                if (result.isEmpty()) {
                    progressLayout.visibility = View.VISIBLE
                    progressbarOrEmptyLayout.progress.visibility = View.GONE
                    progressbarOrEmptyLayout.emptyList.visibility = View.VISIBLE
                    progressbarOrEmptyLayout.emptyList.text = getString(R.string.no_search_result_for_criteria)
                } else {
                    progressLayout.visibility = View.GONE
                    progressbarOrEmptyLayout.progress.visibility = View.GONE
                    progressbarOrEmptyLayout.emptyList.visibility = View.GONE
                }
                // Unchecked cast: the adapter assumes every element is a SearchResultViewItem.
                adapter.setSearchResult(result as List<SearchResultViewItem>)
            }
            // Any filter code other than 1, 2 or 3 falls back to checking All, so the radio group
            // always shows one choice.
            reObserve(searchViewModel.dataFilter, viewLifecycleOwner) {
                when (it) {
                    2 -> radioButtonBuddies.isChecked =
                        true
                    1 -> radioButtonUsers.isChecked =
                        true
                    3 -> radioButtonGroups.isChecked =
                        true
                    else -> radioButtonAll.isChecked =
                        true
                }
            }
            reObserve(searchViewModel.isLoading, viewLifecycleOwner) { isLoading ->
                showAsLoading(isLoading)
            }

            // Runs once per fragment instance with the launch argument, which may be "" when no
            // argument was given.
            if (!initialSearchStarted) {
                initialSearchStarted = true
                // Unlike onQueryTextSubmit, an empty launch argument is still passed to search.
                searchViewModel.search(searchArgument)
            }
        }
    }

    /**
     * Work is posted to the main looper, so it runs after the current message; by then the
     * activity may be finishing or the view gone, which the checks inside handle.
     */
    private fun showAsLoading(showAsLoading: Boolean, noGroupsFound: Boolean = false) {
        val activity = activity ?: return
        Handler(Looper.getMainLooper()).post {
            if (activity.isFinishing) return@post
            // the view may already be destroyed when this runs
            with(_binding ?: return@post) {
                // While loading, the progress area shows the spinner and hides the empty text;
                // the list keeps its current state.
                if (showAsLoading) {
                    setVisibility(progressLayout, View.VISIBLE)
                    setVisibility(progressbarOrEmptyLayout.progress, View.VISIBLE)
                    setVisibility(progressbarOrEmptyLayout.emptyList, View.GONE)
                    return@post
                }

                // When loading ends, the list is shown and the progress area is hidden unless the
                // result is empty, or unless noGroupsFound asks for the "not a member of groups"
                // text.
                setVisibility(list, View.VISIBLE)
                if (noGroupsFound) {
                    setVisibility(progressLayout, View.VISIBLE)
                    setVisibility(progressbarOrEmptyLayout.progress, View.GONE)
                    setVisibility(progressbarOrEmptyLayout.emptyList, View.VISIBLE)
                    progressbarOrEmptyLayout.emptyList.text =
                        getString(R.string.not_a_member_of_groups)
                } else if (searchViewModel.searchResult.value?.isEmpty() != true) {
                    // an empty result keeps the "no result" text that its observer showed
                    setVisibility(progressLayout, View.GONE)
                    setVisibility(progressbarOrEmptyLayout.emptyList, View.GONE)
                }
            }
        }
    }

    /**
     * Null views are ignored, and requestLayout asks for a new layout pass after the change.
     */
    private fun setVisibility(view: View?, visibility: Int) {
        view?.run {
            setVisibility(visibility)
            requestLayout()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up finishes the whole activity rather than popping this fragment.
            android.R.id.home -> {
                requireActivity().finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Null or empty submissions are dropped; returning false leaves the submit to the
        // SearchView's default handling.
        if (!query.isNullOrEmpty()) {
            searchViewModel.search(query)
        }
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Typing alone never searches; only a submit does.
        return false
    }

    companion object {
        /**
         * The bundle keys must match the ones onCreate reads.
         */
        fun newInstance(query: String, action: String): SearchListFragment =
            SearchListFragment().apply {
                arguments = Bundle().apply {
                    putString("SEARCH_PARAM", query)
                    putString("EXTRA_SEARCH_ACTION", action)
                }
            }
    }

    // display buddy details
    private fun displayBuddyDetails(user: UserInfo?) {
        // A row without user info opens nothing.
        if (user == null) return

        // The user id is stored on the application before the details fragment is shown.
        PresentityApplication.instance().setBuddyDetailsUserId(user.userId)
        // The transaction below replaces the mainListView container and adds a back stack entry
        // under the same tag, so Back returns to the previous content.
        val fm = parentFragmentManager

        // getting the already running fragment or creating the new one
        var fragment = fm.findFragmentByTag("com.ixdatix.Presentity.buddy_details_fragment")
        // An existing details fragment found by tag is reused as is, so its user id, number and
        // action are not rebuilt for the newly tapped user.
        if (fragment == null) {
            // Uses the device extension when present and "" otherwise; e.g. a user with no device
            // gets "".
            val dn: String = if (user.device?.extension != null) user.device?.extension!! else ""
            fragment = BuddyDetailsFragment.newInstance(user.userId, dn, action)
        }

        // set this fragment as target
        fragment.setTargetFragment(this, 0)

        // show fragment
        fm.beginTransaction().addToBackStack("com.ixdatix.Presentity.buddy_details_fragment").replace(
            R.id.mainListView,
            fragment,
            "com.ixdatix.Presentity.buddy_details_fragment"
        ).commit()
    }

    private fun updateListFooterStatus(connected: Boolean) {
        // The adapter uses the connection state for its footer row.
        adapter.setConnected(connected)
    }

    override fun onStart() {
        super.onStart()
        (activity as AppCompatActivity).supportActionBar?.run {
            title = getString(R.string.transfer_title)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to this screen clears any dial progress dialog still in the parent fragment
        // manager.
        DialProgressHandler.ensureDialProgressDialogRemoved(parentFragmentManager)
    }

    override fun onDestroyView() {
        // Cleared before super so posted work from showAsLoading finds no binding and stops.
        _binding = null
        super.onDestroyView()
    }

}
