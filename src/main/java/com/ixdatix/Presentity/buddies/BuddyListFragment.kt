/*
 * Shows the user's buddies in a RecyclerView through BuddyListAdapter, fed by the LiveData
 * observers on the inherited _viewModel that are set up in onViewCreated. What a row tap does
 * depends on _action. _action comes from the fragment arguments, then saved state, then the host
 * activity's intent. A pick returns a result, a view opens BuddyDetailsFragment or starts a call,
 * and choose_data opens details in the parent container. The options menu has a search item that
 * launches BuddySearchActivity and a filter item that narrows the adapter in place. Their expand
 * listeners collapse each other, so only one is open at a time. The nested listeners hold weak
 * references to the fragment, activity, menu items or adapter.
 */
package com.ixdatix.Presentity.buddies

import android.app.Activity
import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionInflater
import com.ixdatix.Presentity.FragmentKeyListener
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.livedata.reObserve
import java.lang.ref.WeakReference

/**
 * _viewModel, handleCall and initCallToUser are used here but declared outside this class.
 */
class BuddyListFragment : BuddyFragmentBase("BuddyListFragment", "Buddy") {

    /**
     * Assigned in onCreateView, so touching it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: SimpleListBinding

    /**
     * Kept so onSaveInstanceState can read the live filter query; both menu references are cleared
     * in onDestroy.
     */
    private var _searchItem: MenuItem? = null
    private var _filterItem: MenuItem? = null
    /**
     * Selects the performClick branch; when empty, a row tap that is not a call or transfer event
     * does nothing.
     */
    private var _action = ""
    /**
     * Filter text carried across recreation, pushed into the adapter and back into the filter
     * SearchView.
     */
    private var _filter = ""
    /**
     * Created in onViewCreated; onCreateOptionsMenu and onDestroy wrap their use in try blocks,
     * since they can run when it is still unset.
     */
    private lateinit var _adapter: BuddyListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.slide_in_right)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)

        (activity as AppCompatActivity?)!!.supportActionBar?.apply {
            // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding = SimpleListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        view.setOnKeyListener(FragmentKeyListener(activity, this))

        binding.list.layoutManager = LinearLayoutManager(activity)
        // Not fixed, since the row count changes with every buddy update and filter change.
        binding.list.setHasFixedSize(false)
        binding.list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        _adapter = BuddyListAdapter(BuddyItemClickListener(this))
        // _filter is applied here, and again by the saved-state restore below.
        _adapter.setFilter(_filter)
        binding.list.adapter = _adapter

        _viewModel.connectionState.reObserve(viewLifecycleOwner) {
            updateListFooterStatus(it)
        }

        _viewModel.errorMessage.reObserve(viewLifecycleOwner) {
            this.setErrorText(it)
        }

        _viewModel.buddies.reObserve(viewLifecycleOwner) {
            _adapter.setBuddies(it)
        }

        _viewModel.buddyUpdated.reObserve(viewLifecycleOwner) {
            // Only a non-null contentIfNotHandled refreshes the single updated buddy; otherwise
            // nothing is redrawn.
            val i = it.contentIfNotHandled
            if (i != null) {
                _adapter.refresh(i)
            }
        }

        // The transfer branch in BuddyItemClickListener also reads this value directly from the
        // view model.
        _viewModel.haveActiveCalls.reObserve(viewLifecycleOwner) {
            _adapter.haveActiveCalls = it
        }

        _viewModel.enableCallTransfer.reObserve(viewLifecycleOwner) {
            _adapter.enableCallTransfer = it
        }

        _viewModel.isLoading.reObserve(viewLifecycleOwner) {
            showAsLoading(it)
        }

        // Restores the action and filter after recreation; the action may still be replaced just
        // below.
        if (savedInstanceState != null) {
            _action = savedInstanceState.getString("action", "")
            _filter = savedInstanceState.getString("filter", "")
            _adapter.setFilter(_filter)
        }

        // When arguments exist, they win over the restored action. If they lack the key, getString
        // yields "" and the intent action is used next.
        val args = arguments
        args?.let {
            _action = it.getString("com.ixdatix.Presentity.EXTRA_ACTION", "")
        }
        // Last fallback: the host activity's intent action, or "" when the intent has none.
        if (_action.isEmpty()) {
            _action = activity.intent.action ?: ""
        }
    }

    private fun showAsLoading(loading: Boolean) {
        // The change is posted to run later on the main thread, so the check inside guards against
        // the activity having gone or finishing by then.
        Handler(Looper.getMainLooper()).post {
            val activity = this.activity
            if (activity == null || activity.isFinishing) {
                return@post
            }

            if (loading) {
                setVisibility(binding.progressLayout, View.VISIBLE)
            } else {
                setVisibility(binding.progressLayout, View.INVISIBLE)
            }
        }
    }

    private fun setVisibility(view: View, visibility: Int) {
        // Re-measures after the visibility change so the progress overlay is laid out again.
        view.visibility = visibility
        view.requestLayout()
    }

    private fun updateListFooterStatus(connected: Boolean) {
        try {
            _adapter.setConnected(connected)
        } catch (_: Exception) {
        }
    }

    /**
     * Handles a plain row tap on a buddy; _action is compared case-insensitively against pick,
     * view and choose_data.
     */
    private fun performClick(userInfo: UserInfo) {
        val device = userInfo.device
        if (Intent.ACTION_PICK.equals(_action, ignoreCase = true)) {
            // The result intent carries no extras; the chosen buddy travels through
            // PresentityApplication.selectedBuddy, and only when it has a device.
            val intent = Intent()
            if (device != null) {
                PresentityApplication.instance().selectedBuddy = userInfo
            }
            val activity = activity
            if (activity != null) {
                // A top-level activity returns its result and finishes. When embedded in a parent
                // activity, the result is set on the parent and nothing is finished.
                if (activity.parent == null) {
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } else {
                    activity.parent.setResult(Activity.RESULT_OK, intent)
                }
            }
        } else if (Intent.ACTION_VIEW.equals(_action, ignoreCase = true)) {
            // With details support, the tapped buddy's id is stored in the application before the
            // details fragment is shown.
            if (API.versionInfo.supportBuddyDetails) {
                PresentityApplication.instance()
                    .setBuddyDetailsUserId(userInfo.userId)

                val fm = parentFragmentManager
                // An existing details fragment is reused by tag rather than created again. Adding
                // the transaction to the back stack lets Back return to this list.
                var buddyDetailsFragment = fm.findFragmentByTag("com.ixdatix.Presentity.buddy_details_fragment")
                if (buddyDetailsFragment == null) {
                    buddyDetailsFragment =
                        BuddyDetailsFragment.newInstance(userInfo, _action)
                }
                fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(
                        R.id.mainListView,
                        buddyDetailsFragment!!,
                        "com.ixdatix.Presentity.buddy_details_fragment"
                    )
                    .addToBackStack("com.ixdatix.Presentity.buddy_details_fragment")
                    .commit()
            } else {
                // Without details support, a tap dials the buddy directly as a make-call action.
                _viewModel.setCallAction("make-call")
                initCallToUser(userInfo)
            }
        } else if ("choose_data".equals(_action, ignoreCase = true)) {
            // Like the view branch, but the details replace whatever container holds this
            // fragment's view.
            PresentityApplication.instance()
                .setBuddyDetailsUserId(userInfo.userId)

            val fm = parentFragmentManager
            var buddyDetailsFragment =
                fm.findFragmentByTag("com.ixdatix.Presentity.buddy_details_fragment")
            if (buddyDetailsFragment == null) {
                buddyDetailsFragment =
                    BuddyDetailsFragment.newInstance(userInfo, _action)
            }
            val ft = fm.beginTransaction()
                .addToBackStack("com.ixdatix.Presentity.buddy_details_fragment")

            // If the view is already gone, no replace is added, and the commit carries only the
            // back-stack entry.
            val view = view
            if (view != null) {
                val parent = view.parent
                ft.replace(
                    (parent as ViewGroup).id,
                    buddyDetailsFragment!!,
                    "com.ixdatix.Presentity.buddy_details_fragment"
                )
            }
            ft.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Any failure while building the menu is logged, leaving the menu as far as it got.
        try {
            val activity = activity as AppCompatActivity?

            inflater.inflate(R.menu.colleague_menu, menu)

            val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            var searchView: SearchView

            val searchItem = menu.findItem(R.id.search_action)
            val filterItem = menu.findItem(R.id.filter_action)

            // The search item's expand listener gets the filter item so it can collapse it; a
            // missing filter item ends setup through the catch below.
            searchItem?.setOnActionExpandListener(SearchMenuOnActionExpandListener(filterItem!!))
            searchView = searchItem?.actionView as SearchView
            // Search queries are configured against BuddySearchActivity's searchable info.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(ComponentName(activity, BuddySearchActivity::class.java)))
            searchView.queryHint = getString(R.string.search_colleagues_hint)
            searchView.setIconifiedByDefault(true)
            searchView.setOnQueryTextListener(SearchViewOnQueryTextListener(_action, activity))

            filterItem.setOnActionExpandListener(FilterMenuOnActionExpandListener(searchItem, _adapter))
            searchView = filterItem.actionView as SearchView
            // The filter uses the host activity's own searchable info instead.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.componentName))
            searchView.queryHint = getString(R.string.filter_colleagues_hint)
            searchView.setIconifiedByDefault(true)
            searchView.setOnQueryTextListener(FilterViewOnQueryTextListener(_adapter))
            // Restores a saved filter by expanding the item and setting the text without
            // submitting. FilterViewOnQueryTextListener then receives the text through
            // onQueryTextChange.
            if (_filter.isNotEmpty()) {
                filterItem.expandActionView()
                searchView.setQuery(_filter, false)
            }

            // Hidden when the server's version info lacks buddy search support.
            searchItem.isVisible = API.versionInfo.supportSearchBuddies

            _searchItem = searchItem
            _filterItem = filterItem
        } catch (e: Exception) {
            Log.e("BuddyListFragment", Log.getStackTraceString(e))
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.refresh_action -> {
                // Refresh is delegated to IntentUtils.Buddies.getBuddies, and the event is
                // reported as consumed.
                IntentUtils.Buddies.getBuddies(requireActivity())
                return true
            }
            // Pops this fragment's back stack, then finishes a hosting BuddyActivity. Each step
            // has its own try, so a failure in one does not skip the other.
            android.R.id.home -> {
                try {
                    parentFragmentManager.popBackStack()
                } catch (e: Exception) {
                    Log.e("BuddyListFragment", Log.getStackTraceString(e))
                }

                try {
                    val activity = activity
                    if (activity is BuddyActivity) {
                        activity.finish()
                    }
                } catch (e: Exception) {
                    Log.e("BuddyListFragment", Log.getStackTraceString(e))
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The title is set on every start, so it is reapplied whenever the fragment becomes visible
     * again.
     */
    override fun onStart() {
        super.onStart()

        val act = activity as AppCompatActivity?
        act!!.supportActionBar?.setTitle(getString(R.string.colleagues_view_title))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        (_filterItem?.actionView as? SearchView)?.let { _filter = it.query.toString() }
        outState.putString("filter", _filter)
        outState.putString("action", _action)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Drops menu references. Clearing the adapter is guarded because _adapter is unset if the
        // view was never created.
        _filterItem = null
        _searchItem = null
        try {
            _adapter.clear()
        } catch (_: Exception) {
        }

        super.onDestroy()
    }

    private fun setErrorText(message: String) {
    }

    /**
     * Weakly holds the fragment so the adapter's listener does not keep it alive. A
     * ViewClickedEventData item is a call or transfer button, and any other item is a UserInfo
     * row.
     */
    private class BuddyItemClickListener(fragment: BuddyListFragment) : OnBuddyClickListener {
        private val weakFragment: WeakReference<BuddyListFragment> = WeakReference(fragment)

        override fun onItemClicked(view: View, type: Int, item: Any) {
            val fragment = weakFragment.get() ?: return

            val eventData = item as? ViewClickedEventData
            if (eventData != null) {
                val action = eventData.action

                // The action is recorded before branching, so actions other than make-call and
                // transfer are stored but start nothing.
                fragment._viewModel.setCallAction(action)

                if (action == "make-call") {
                    fragment._viewModel.setDestination(eventData.destination)
                    fragment._viewModel.setAlternativeDestination(eventData.dialableNumber)
                    fragment.handleCall()
                } else if (action == "transfer") {
                    // A transfer only proceeds while the view model reports active calls;
                    // otherwise the tap is ignored.
                    if (fragment._viewModel.haveActiveCalls.value == true) {
                        fragment._viewModel.setDestination(eventData.destination)
                        fragment._viewModel.setAlternativeDestination(eventData.dialableNumber)
                        fragment.handleCall()
                    }
                }
            } else {
                // Any non-event item is cast to UserInfo, and another type throws
                // ClassCastException.
                fragment.performClick(item as UserInfo)
            }
        }
    }

    /**
     * Expanding the filter collapses an open search item, and collapsing the filter clears the
     * adapter's filter. Returning false once a weak reference is gone blocks the expand or
     * collapse.
     */
    private class FilterMenuOnActionExpandListener(searchMenuItem: MenuItem,
                                                   adapter: BuddyListAdapter
    ) : MenuItem.OnActionExpandListener {
        private val _weakSearchMenuItem = WeakReference<MenuItem>(searchMenuItem)
        private val _weakAdapter = WeakReference(adapter)

        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            val menuItem = _weakSearchMenuItem.get()
            if (menuItem == null) {
                return false
            }
            if (menuItem.isActionViewExpanded) {
                menuItem.collapseActionView()
            }

            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            val adapter = _weakAdapter.get()
            if (adapter != null) {
                adapter.setFilter("")
                return true
            }

            return false
        }
    }

    /**
     * Mirror of the filter listener: expanding search collapses an open filter item. Collapsing
     * needs no cleanup.
     */
    private class SearchMenuOnActionExpandListener(filterMenuItem: MenuItem) :
        MenuItem.OnActionExpandListener {

        private val _weakFilterMenuItem = WeakReference(filterMenuItem)

        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            val menuItem = _weakFilterMenuItem.get()
            if (menuItem == null) {
                return false
            }
            if (menuItem.isActionViewExpanded) {
                menuItem.collapseActionView()
            }

            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            return true
        }
    }

    private class SearchViewOnQueryTextListener(private val _action: String,
                                                activity: AppCompatActivity
    ) : SearchView.OnQueryTextListener {

        private val _weakActivity = WeakReference(activity)

        /**
         * Submitting opens BuddySearchActivity with the query and the list's action under the
         * initiating-action extra, using request code 0. Returning true suppresses SearchView's
         * default handling, except when the activity is gone.
         */
        override fun onQueryTextSubmit(query: String): Boolean {
            val activity = _weakActivity.get()
            if (activity == null) {
                return false
            }

            val searchIntent = Intent(activity.applicationContext, BuddySearchActivity::class.java)
            searchIntent.putExtra("com.ixdatix.Presentity.EXTRA_INITIATING_ACTION", _action)
            searchIntent.putExtra(SearchManager.QUERY, query)
            activity.startActivityForResult(searchIntent, 0)

            return true
        }

        /**
         * Returning false leaves text changes to SearchView's default behaviour; searching happens
         * only on submit.
         */
        override fun onQueryTextChange(newText: String): Boolean {
            return false
        }
    }

    /**
     * Pushes every keystroke and submit straight into the adapter; it never updates the fragment's
     * _filter.
     */
    private class FilterViewOnQueryTextListener(adapter: BuddyListAdapter) :
        SearchView.OnQueryTextListener {

        private val _weakAdapter = WeakReference(adapter)

        override fun onQueryTextSubmit(query: String): Boolean {
            val adapter = _weakAdapter.get()
            if (adapter != null) {
                adapter.setFilter(query)
                return true
            }

            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            val adapter = _weakAdapter.get()
            if (adapter != null) {
                adapter.setFilter(newText)
                return true
            }

            return false
        }
    }

    companion object {
        /**
         * The action is stored under the EXTRA_ACTION key that onViewCreated reads before falling
         * back to the activity intent.
         */
        fun newInstance(action: String): BuddyListFragment {
            val args = Bundle()
            args.putString("com.ixdatix.Presentity.EXTRA_ACTION", action)

            val fragment = BuddyListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
