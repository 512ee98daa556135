/*
 * Shows the call history as a list whose type filter is picked from a drop-down in the action bar,
 * with a search box that filters by text and menu actions to refresh and clear the history. The
 * fragment observes the history, loading flag and one-shot prompt events on CallHistoryViewModel.
 * When the user calls back or transfers, it stores the destination, action, transfer mode and call
 * profile on the view model and then asks the view model to handle the call. The starting type
 * filter is picked in onCreate from intent extras or the saved setting, and is applied in
 * onViewCreated once the observers are attached. Results from the profile, transfer and
 * confirmation dialogs come back through onFragmentResult and choiceConfirmed, which feed the same
 * call path again.
 */
package com.ixdatix.Presentity.callhistory

import android.app.Activity
import android.app.SearchManager
import android.content.Context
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
import android.widget.ArrayAdapter

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.helpers.PhoneNumberUtils
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.dialer.calllog.DialProgressHandler
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.dialogs.MessageDialog
import com.ixdatix.Presentity.dialogs.SelectCallProfileDialogHelper
import com.ixdatix.Presentity.dialogs.SelectTransferModeDialogHelper
import com.ixdatix.Presentity.livedata.reObserve
import com.ixdatix.Presentity.provider.PresentityProviderMetaData.CallHistoryTableMetaData.CallHistoryFilter

import java.lang.ref.WeakReference

/**
 * Gets clicks and long presses from the list adapter, the clear-history confirmation, and fragment
 * results from the call profile and transfer mode dialogs.
 */
class CallHistoryFragment : Fragment(), ConfirmChoiceDialogFragment.OnChoiceConfirmed, CallHistoryAdapter.OnItemClickListener,
    CallHistoryAdapter.OnItemLongpressListener, FragmentResultListener {

    companion object {
        fun newInstance(): CallHistoryFragment {
            val frag = CallHistoryFragment()
            // The arguments bundle is always empty, so the fragment reads no arguments of its own.
            val args = Bundle().apply { }
            frag.arguments = args
            return frag
        }
    }

    /**
     * Scoped to this fragment, so itemsRetrieved and the current filter outlive a destroyed and
     * recreated view.
     */
    private val viewModel: CallHistoryViewModel by viewModels()
    /**
     * Set in onViewCreated; onCreateOptionsMenu passes it to the search listener, so the menu must
     * be built after the view exists.
     */
    private lateinit var _adapter: CallHistoryAdapter
    /**
     * Non-null only between onCreateView and onDestroyView; every !! below relies on being called
     * inside that window.
     */
    private var _binding: SimpleListBinding? = null
    private var _enableCallRecording: Boolean = false
    /**
     * True when intent extras forced voicemails or missed calls; the next handled navigation
     * callback then clears it instead of saving its position as the last used type.
     */
    private var _forcedNavigationItem: Boolean = false
    private var _historyItemFilterMenu: MenuItem? = null
    private var _historyTypeFilter: Int = 0
    /**
     * Lets the first navigation callback through without handling it, because onViewCreated
     * applies the starting filter itself.
     */
    private var _isFilterMenuInitiating: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        val installedFeatures = PresentityApplication.instance().features
        // A null feature set counts as recording disabled, which picks the drop-down entries
        // without recordings.
        _enableCallRecording = installedFeatures != null && installedFeatures.enableCallRecording

        // Runs in onCreate and casts the activity to AppCompatActivity with a non-null support
        // action bar; any other host throws here.
        initHistoryFilter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SimpleListBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding!!.list.layoutManager = LinearLayoutManager(activity)
        _binding!!.list.setHasFixedSize(false)
        _binding!!.list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        _adapter = CallHistoryAdapter(this, this)
        _binding!!.list.adapter = _adapter

        // An empty list before the first retrieval leaves the progress spinner showing. An empty
        // list after retrieval swaps the spinner for the no-history text. A non-empty list hides
        // both and shows the list. The adapter gets the data in every case.
        viewModel.history.reObserve(viewLifecycleOwner) { history ->
            if (history.isEmpty()) {
                if (viewModel.itemsRetrieved) {
                    _binding!!.progressbarOrEmptyLayout.progress.visibility = View.GONE
                    _binding!!.progressLayout.visibility = View.VISIBLE

                    _binding!!.progressbarOrEmptyLayout.emptyList.visibility = View.VISIBLE
                    _binding!!.progressbarOrEmptyLayout.emptyList.text = getString(R.string.no_history_info_available)
                }
            } else {
                _binding!!.progressbarOrEmptyLayout.progress.visibility = View.GONE
                _binding!!.progressLayout.visibility = View.GONE

                _binding!!.progressbarOrEmptyLayout.emptyList.visibility = View.GONE
                _binding!!.list.visibility = View.VISIBLE
            }

            _adapter.setData(requireActivity(), history)
        }

        // Only shows the progress views; they are hidden again by the history observer when data
        // arrives.
        viewModel.isLoading.reObserve(viewLifecycleOwner) { loading ->
            if (loading) {
                _binding!!.progressLayout.visibility = View.VISIBLE
                _binding!!.progressbarOrEmptyLayout.progress.visibility = View.VISIBLE
            }
        }

        viewModel.promptForCallProfile.reObserve(viewLifecycleOwner) { args ->
            val prompt = args.contentIfNotHandled
            // The prompt is shown only when content is non-null and true, so a null (already
            // handled) or false event does nothing.
            if (prompt != null && prompt) {
                SelectCallProfileDialogHelper.showDialog(parentFragmentManager, viewLifecycleOwner, this)
            }
        }

        viewModel.promptForTransferMode.reObserve(viewLifecycleOwner) { args ->
            val prompt = args.contentIfNotHandled
            if (prompt != null && prompt) {
                SelectTransferModeDialogHelper.showDialog(parentFragmentManager, viewLifecycleOwner, this)
            }
        }

        viewModel.displayDialPrograss.reObserve(viewLifecycleOwner) { event ->
            val shouldDisplay = event.contentIfNotHandled
            // Any non-null content, true or false, shows the dial progress dialog.
            if (shouldDisplay != null) {
                requireActivity().apply {
                    DialProgressHandler.displayDialProgressDialog(this, this.supportFragmentManager)
                }
            }
        }

        // Before the first retrieval the progress views are shown straight away, so the screen
        // isn't blank while the first load runs.
        if (!viewModel.itemsRetrieved) {
            viewModel.itemsRetrieved = false
            _binding!!.progressbarOrEmptyLayout.progress.visibility = View.VISIBLE
            _binding!!.progressLayout.visibility = View.VISIBLE
        }

        // Applied after the observers so the first filtered result reaches them.
        viewModel.setTypeFilter(_historyTypeFilter)
    }

    private fun initHistoryFilter() {
        val actionBar = (activity as AppCompatActivity).supportActionBar!!
        // action bar with dropdown to select the call history type
        val menuList =
            if (_enableCallRecording) R.array.action_show_call_history_type_with_recording
            else R.array.action_show_call_history_type

        val mSpinnerAdapter = ArrayAdapter.createFromResource(
            actionBar.themedContext,
            menuList,
            android.R.layout.simple_spinner_item
        )
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // default navigation list item: missed calls
        var navigation = 1
        actionBar.navigationMode = ActionBar.NAVIGATION_MODE_LIST

        // did we start the activity to show voicemails or missed calls only?
        activity?.intent?.extras?.let {
            when {
                it.getBoolean("show-voicemails", false) -> {
                    _forcedNavigationItem = true
                    navigation = 2
                }
                it.getBoolean("show-missed-calls", false) -> {
                    _forcedNavigationItem = true
                }
                else -> navigation = PresentitySettings.lastUsedCallHistoryType
            }
        } ?: let {
            // use the last selected filter as the default navigation item
            navigation = PresentitySettings.lastUsedCallHistoryType
        }

        actionBar.setListNavigationCallbacks(mSpinnerAdapter, ActionBar.OnNavigationListener { itemPosition, _ ->
            if (_isFilterMenuInitiating) {
                _isFilterMenuInitiating = false
                return@OnNavigationListener true
            }

            // Any exception while saving or filtering is swallowed, and the callback still reports
            // the selection as handled.
            try {
                if (!_forcedNavigationItem) {
                    PresentitySettings.modify {
                        it.lastUsedCallHistoryType = itemPosition
                    }
                } else {
                    _forcedNavigationItem = false
                }

                // The raw spinner position goes through CallHistoryFilter.sanitizedId before it
                // reaches the view model. onPrepareOptionsMenu reads that filter, so the menu is
                // invalidated next.
                viewModel.setTypeFilter(CallHistoryFilter.sanitizedId(itemPosition))

                activity?.invalidateOptionsMenu()
            } catch (_: Exception) {
            }

            true
        })

        // A sanitized id at or past the entry count, for example 3 with three entries, falls back
        // to 0, so the selected item always exists in the adapter.
        _historyTypeFilter = CallHistoryFilter.sanitizedId(navigation).takeIf { it < mSpinnerAdapter.count }
            ?: 0
        actionBar.setSelectedNavigationItem(_historyTypeFilter)
    }

    override fun onResume() {
        super.onResume()

        // Removes any dial progress dialog left over from an earlier call each time the screen
        // returns.
        DialProgressHandler.ensureDialProgressDialogRemoved(parentFragmentManager)
    }

    override fun onItemClicked(view: View, position: Int, item: ListViewItemBase) {
        // Only section items respond to a tap; any other row type is ignored.
        if (item is CallHistorySectionViewItem) {
            viewModel.setCallAction("make-call")
            makeCallTo(item.info)
        }
    }

    override fun onItemLongPress(
        view: View,
        position: Int,
        item: ListViewItemBase,
        contextMenuActionName: String
    ): Boolean {
        if (item is CallHistorySectionViewItem) {
            // Transfer puts the raw dialableNumber in as the destination and otherPartyNumber as
            // the alternative. The call-back path sanitizes both numbers and uses them the other
            // way round.
            if (contextMenuActionName.equals("transfer_to", true)) {
                item.info.apply {
                    viewModel.setCallAction("transfer")
                    viewModel.setDestination(this.dialableNumber)
                    viewModel.setAlternativeDestination(this.otherPartyNumber)
                    handleCall()
                }
            } else {
                viewModel.setCallAction("make-call")
                makeCallTo(item.info)
            }

            // Long presses on section items are consumed; any other item returns false so it can
            // be handled elsewhere.
            return true
        }

        return false
    }

    private fun makeCallTo(callHistoryItem: CallHistoryInfo) {
        val fromNumber = callHistoryItem.otherPartyNumber
        val dialableNumber = callHistoryItem.dialableNumber

        val ctx = requireContext()
        // types 3 and 5 may open a stored message or recording instead of calling back
        when (callHistoryItem.type) {
            // These types always call back the other party.
            1, 2, 4 ->
                makeCallTo(fromNumber, dialableNumber)

            // A missed entry of type 3 calls back. Otherwise it opens the stored message when
            // there is one, and does nothing if there is none.
            3 -> {
                if (callHistoryItem.isMissed) {
                    makeCallTo(fromNumber, dialableNumber)
                } else if (callHistoryItem.hasMessage) {
                    IntentUtils.Voicemail.showListenCallHistory(ctx, 3, callHistoryItem.messageId, "")
                }
            }

            // Type 5 never dials; without a recording the tap does nothing.
            5 -> {
                if (callHistoryItem.hasRecording) {
                    IntentUtils.Voicemail.showListenCallHistory(ctx, 5, callHistoryItem.recordingId, "")
                }
            }

            else -> {
            }
        }
    }

    private fun makeCallTo(fromNumber: String, dialableNumber: String) {
        // When the server API supports dialing, the call goes through the view model with
        // sanitized numbers. Otherwise the unsanitized dialable number is handed to the system
        // dialer.
        if (API.versionInfo.supportDialing) {
            val actualInternationalNumber = PhoneNumberUtils.sanitize(fromNumber).toString()
            val toNumber = PhoneNumberUtils.sanitize(dialableNumber).toString()

            viewModel.setDestination(actualInternationalNumber)
            viewModel.setAlternativeDestination(toNumber)
            handleCall()
        } else {
            val activity = requireActivity()
            IntentUtils.Calls.showAndroidDialer(activity, dialableNumber)
        }
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // Both request keys are compared case-insensitively. The transfer mode is stored and the
        // call is handled again with it.
        if ("com.ixdatix.Presentity.dialogs.SELECT_CALL_TRANSFER_MODE".equals(requestKey, true)) {
            val transferMode = result.getInt("CALL_TRANSFER_MODE_SELECTED")
            viewModel.setTransferMode(transferMode)
            handleCall()
        } else if ("com.ixdatix.Presentity.dialogs.SELECT_DIALTYPE_DIALOG".equals(requestKey, true)) {
            val profileId = result.getInt("result.call_profile_id")
            // An unknown profile id returns null, in which case no profile is set and no call is
            // made.
            PresentityApplication.instance().callProfileProvider.getProfileWithId(profileId)?.apply {
                viewModel.setCallProfile(this)
                handleCall()
            }
        }
    }

    private fun handleCall() {
        // If making calls is not allowed, an information dialog is shown and the view model is not
        // asked to handle the call.
        if (viewModel.allowMakeCalls) {
            viewModel.handleCall()
        } else {
            displayMissingCallPermissionDialog()
        }
    }

    private fun displayMissingCallPermissionDialog() {
        val dlg = MessageDialog.newInstance(
            getString(com.ixdatix.Presentity.R.string.info),
            getString(com.ixdatix.Presentity.R.string.dialablefield_missing_dial_permission),
            false
        )
        // Shown on the activity's fragment manager, not the parent one used by the other dialogs.
        dlg.show(requireActivity().supportFragmentManager, "missing_call_permission_dialog")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.call_history_actions, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        _historyItemFilterMenu = menu.findItem(R.id.filter_action)
        // The search listener holds the adapter only weakly, so the menu does not keep the adapter
        // alive.
        val searchView = _historyItemFilterMenu!!.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        searchView.queryHint = getString(R.string.filter)
        searchView.setIconifiedByDefault(true)
        searchView.setOnQueryTextListener(FilterViewOnQueryTextListener(_adapter))

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            // The text filter shows only when the type filter is 3; a null value counts as 0 and
            // hides it. onPrepareOptionsMenu ignores any exception and still calls super.
            _historyItemFilterMenu?.isVisible = (viewModel.typeFilter.value ?: 0) == 3
        } catch (_: Exception) {
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.clear -> confirmClearHistory()
            R.id.refresh -> {
                // Resetting itemsRetrieved makes an empty reply keep the spinner showing rather
                // than the no-history text until new data is counted as retrieved.
                viewModel.itemsRetrieved = false

                _binding!!.progressLayout.visibility = View.VISIBLE
                _binding!!.progressbarOrEmptyLayout.progress.visibility = View.VISIBLE

                val ctx = requireActivity().applicationContext
                IntentUtils.CallHistory.get(ctx)
            }
        }

        // Always returns the superclass result, including for the clear and refresh items handled
        // above.
        return super.onOptionsItemSelected(item)
    }

    private fun confirmClearHistory() {
        // Posted to the main looper, so the dialog opens after the menu callback returns. isAdded
        // is checked because the fragment may be detached before the post runs.
        Handler(Looper.getMainLooper()).post {
            try {
                if (isAdded) {
                    val title = getString(R.string.clear_history)
                    val msg = getString(R.string.confirm_clear_history)

                    ConfirmChoiceDialogFragment.newInstance("clear-history", title, msg, null).apply {
                        // Makes the dialog report back to choiceConfirmed on this fragment.
                        setTargetFragment(this@CallHistoryFragment, 0)
                        show(this@CallHistoryFragment.parentFragmentManager, "confirm_clear_history_dialog")
                    }
                }
            } catch (ex: Exception) {
                Log.e("CallHistoryFragment", Log.getStackTraceString(ex))
            }
        }
    }

    override fun choiceConfirmed(
        resultCode: Int,
        action: String,
        args: ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs
    ) {
        // History is cleared only for the "clear-history" action confirmed with RESULT_OK; a
        // cancel does nothing.
        if ("clear-history".equals(action, true)) {
            if (resultCode == Activity.RESULT_OK) {
                // clear call-history
                val ctx = requireActivity().applicationContext
                IntentUtils.CallHistory.clear(ctx)
            }
        }
    }

    override fun onDestroyView() {
        // The binding is dropped here, so nothing may touch it until onCreateView runs again.
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Resets the application-wide flag isCallHistoryLoaded when the fragment is destroyed, not
        // merely when its view is.
        PresentityApplication.instance().isCallHistoryLoaded = false

        super.onDestroy()
    }

    private class FilterViewOnQueryTextListener(adapter: CallHistoryAdapter) : SearchView.OnQueryTextListener {
        /**
         * Both callbacks return false once the adapter is gone. Each text change also sets the
         * filter, so the list filters while the user types.
         */
        private val weakAdapter = WeakReference(adapter)

        override fun onQueryTextSubmit(query: String): Boolean {
            return weakAdapter.get()?.let {
                it.setFilter(query)
                true
            } ?: false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            return weakAdapter.get()?.let {
                it.setFilter(newText)
                true
            } ?: false
        }
    }
}
