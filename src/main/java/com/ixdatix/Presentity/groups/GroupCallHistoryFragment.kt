/*
 * Shows the call and voicemail history of one group address as a scrolling list, loads further
 * entries as the user scrolls, and places a call when an entry is tapped. newInstance puts the
 * address and a type filter into the arguments, and onCreate reads them back. onViewCreated sets
 * up the RecyclerView, adapter and scroll listener, then observes the view model's history and
 * loading state to switch between progress, empty and list views. When the scroll listener reports
 * its destination position, another history request is sent through IntentUtils. Taps go through
 * handleCall, which either takes a call profile from settings or opens a selection dialog, and
 * onCallProfileSelected then starts the dial.
 */
package com.ixdatix.Presentity.groups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.PresentityFragment
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.callhistory.ListViewItemBase
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.helpers.PhoneNumberUtils
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.dialer.calllog.DialProgressHandler
import com.ixdatix.Presentity.dialogs.SelectCallProfileDialog
import com.ixdatix.Presentity.livedata.reObserve
import com.ixdatix.Presentity.telephony.dialing.CallProfile

/**
 * Acts as the adapter's click and long-press listener and as the scroll listener's destination
 * callback, so all user interaction comes back into this class.
 */
class GroupCallHistoryFragment : PresentityFragment(), GroupCallHistoryAdapter.OnItemClickListener, GroupCallHistoryAdapter.OnItemLongpressListener, ContinuosHistoryLoadingScrollListener.OnScrollDestinationReachedListener {

    private var _binding: SimpleListBinding? = null
    /**
     * Stays an empty string when the argument is missing, and that empty value is passed on to the
     * view model, adapter and requests unchanged.
     */
    private var _targetAddress: String = ""
    /**
     * A value of 2 requests voicemail-only pages when scrolling loads more; every other value
     * requests history only.
     */
    private var _historyTypeFilter = 0
    private var _forcedNavigationItem = false

    /**
     * These sanitized numbers are stored by handleCall and read later by onCallProfileSelected,
     * which may run only after the profile dialog returns, so they carry the pending call across
     * that gap.
     */
    private var _phoneNumberAlternative: String? = null
    private var _phoneNumberToCall: String? = null

    /**
     * Created in onViewCreated; the isLoading observer keeps its loading flag in step with the
     * view model.
     */
    private lateinit var _scrollListener: ContinuosHistoryLoadingScrollListener
    private var _adapter : GroupCallHistoryAdapter? = null

    /**
     * Scoped to this fragment, so the view model and its itemsRetrieved flag outlive view
     * recreation.
     */
    private val _viewModel: GroupCallHistoryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        _historyTypeFilter = requireArguments().getInt("CallHistoryFilter", 0)
        _targetAddress = requireArguments().getString("TargetAddress", "")
        _forcedNavigationItem = true
    }

    override fun onItemClicked(view: View, position: Int, item: ListViewItemBase) {
        if (item is GroupCallHistoryItemView) {
            // Passing false for longPress lets handleCall use the default profile from settings
            // without asking the user.
            handleCall(item.otherPartyNumber, item.info.dialableNumber, false)
        }
        else if (item is GroupVoicemailCallHistoryItemView) {
            val context = requireContext()

            IntentUtils.Voicemail.showListenCallHistory(
                context,
                3,
                item.info.id,
                _targetAddress)
        }
    }

    override fun onItemLongPress(view: View, position: Int, item: ListViewItemBase, action: String): Boolean {
        if (item is GroupCallHistoryItemView) {
            // A long press always ends up at the profile prompt, because handleCall only looks up
            // a default profile when longPress is false.
            handleCall(item.otherPartyNumber, item.info.dialableNumber, true, action)
        }
        else if (item is GroupVoicemailCallHistoryItemView) {
            handleCall(item.otherPartyNumber, item.info.dialableNumber, true, action);
        }

        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SimpleListBinding.inflate(inflater, container, false)
        // The binding is non-null only between onCreateView and onDestroyView.
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try
        {
            val activity = activity;

            val layoutManager = LinearLayoutManager(activity)
            val binding = _binding!!
            binding.list.setLayoutManager(layoutManager)
            // Pages are appended as the user scrolls, so the list size is not fixed.
            binding.list.setHasFixedSize(false)
            binding.list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

            _scrollListener = ContinuosHistoryLoadingScrollListener(_targetAddress)
            _scrollListener.setDestinationReachedListener(this)

            _adapter =
                GroupCallHistoryAdapter(this, this).apply {
                    targetAddress = _targetAddress
                }
            binding.list.setAdapter(_adapter)
            binding.list.addOnScrollListener(_scrollListener)

            // An empty list shows the empty message only once itemsRetrieved is true. An empty
            // value that arrives before the first response leaves the progress views as they are.
            _viewModel.history.reObserve(viewLifecycleOwner) { items ->
                if (items.isEmpty()) {
                    if (_viewModel.itemsRetrieved) {
                        setVisibility(binding.progressLayout, View.VISIBLE)
                        setVisibility(binding.progressbarOrEmptyLayout.progress, View.GONE)
                        setVisibility(binding.progressbarOrEmptyLayout.emptyList, View.VISIBLE)
                        binding.progressbarOrEmptyLayout.emptyList.text = getString(R.string.group_no_history_available)
                    }
                } else {
                    setVisibility(binding.progressLayout, View.GONE)
                    setVisibility(binding.progressbarOrEmptyLayout.progress, View.GONE)
                    setVisibility(binding.progressbarOrEmptyLayout.emptyList, View.GONE)
                    setVisibility(binding.list, View.VISIBLE)
                }

                // Null entries are dropped before the items reach the adapter.
                if (_adapter != null) _adapter!!.setData(requireActivity(), items.filterNotNull())
            }
            _viewModel.isLoading.reObserve(viewLifecycleOwner) { isLoading ->
                if (isLoading) {
                    setVisibility(binding.progressLayout, View.VISIBLE)
                    setVisibility(binding.progressbarOrEmptyLayout.progress, View.VISIBLE)
                } else {
                    setVisibility(binding.progressbarOrEmptyLayout.progress, View.GONE)
                }

                // Keeps the scroll listener's loading flag in step with the view model.
                _scrollListener.setLoading(isLoading)
            }

            // Shows the spinner right away on a first load, before either LiveData has produced a
            // value.
            if (!_viewModel.itemsRetrieved) {
                setVisibility(binding.progressbarOrEmptyLayout.progress, View.VISIBLE)
                setVisibility(binding.progressLayout, View.VISIBLE)
            }

            // The target is set before the type filter, and together they select the history the
            // view model publishes.
            _viewModel.setTarget(
                "Group",
                _targetAddress)
            _viewModel.setTypeFilterId(_historyTypeFilter)
        }
        catch (_: Exception) { }
    }

    override fun onItemPositionReached(pos: Int) {
        //update call history
        val filterType =
            if (_historyTypeFilter == 2)
                "VOICEMAIL_ONLY"
            else
                "HISTORY_ONLY"

        // Marks loading before the request goes out, so the isLoading observer shows the spinner
        // straight away.
        _viewModel.setLoading()
        val context = requireContext()
        IntentUtils.Groups.CallHistory.get(
            context,
            _targetAddress,
            filterType,
            null, //startBehinEntryWithId
            null, //onlyRetrieveEntriesNewerThanTimestamp
            50,
            true, //sendProgressReport
        )
    }

    override fun onResume() {
        super.onResume()

        //detect if progress dialog is still open
        DialProgressHandler.ensureDialProgressDialogRemoved(parentFragmentManager)
    }

    private fun handleCall(number: String, dialableNumber: String, longPress: Boolean, string_action: String?) {
        handleCall(number, dialableNumber, longPress);
    }

    private fun handleCall(number: String, dialableNumber: String, longPress: Boolean) {
        // When dialing is not supported, only the dialable number is handed to the Android dialer,
        // and no profile or stored numbers are involved.
        if (API.versionInfo.supportDialing) {
            _phoneNumberToCall = PhoneNumberUtils.sanitize(number).toString()
            _phoneNumberAlternative = PhoneNumberUtils.sanitize(dialableNumber).toString()

            var profile: CallProfile? = null
            // Settings are loaded and read while holding PresentitySettings.LOCK.
            synchronized(PresentitySettings.LOCK) {
                val settings = PresentitySettings.load()
                // A profile is looked up only for a short tap with dynamic number presentation
                // off. The device-class default is tried first, then the profile id stored in
                // settings. If both are missing, profile stays null and the user is prompted.
                if (!longPress && !settings.useDynamicNumberPresentation) {
                    profile = PresentityApplication.instance().callProfileProvider.getDefaultCallProfileForDeviceClass("1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866")
                    if (profile == null) {
                        profile = PresentityApplication.instance().callProfileProvider.getProfileWithId(settings.thisDeviceCallProfileId)
                    }
                }
            }

            if (profile == null) promptForCallProfile()
            else onCallProfileSelected(profile)
        } else IntentUtils.Calls.showAndroidDialer(requireActivity(), dialableNumber)
    }

    private fun promptForCallProfile() {
        val fmManager = parentFragmentManager
        val fragmentTransaction = fmManager.beginTransaction()
        // An existing dialog is found by its tag and shown again, so repeated taps do not add a
        // second dialog.
        var dialog: SelectCallProfileDialog? = fmManager.findFragmentByTag("com.ixdatix.Presentity.dialogs.SELECT_DIALTYPE_DIALOG") as? SelectCallProfileDialog
        if (dialog == null) {
            dialog = SelectCallProfileDialog.newDialog(true)
            fragmentTransaction.add(dialog, "com.ixdatix.Presentity.dialogs.SELECT_DIALTYPE_DIALOG")
        } else fragmentTransaction.show(dialog)

        dialog.setTargetFragment(this, 0)
        // the dialog hands the picked profile back as a fragment result
        fmManager.setFragmentResultListener(SelectCallProfileDialog.Tag, viewLifecycleOwner) { _, result ->
            PresentityApplication.instance().callProfileProvider.getProfileWithId(result.getInt("result.call_profile_id"))?.let { onCallProfileSelected(it) }
        }
        fragmentTransaction.commit()
    }

    fun onCallProfileSelected(profile: CallProfile) {
        // Empty strings count as absent. For example, a number of "" with a dialable number of
        // "123" leaves phoneNumberToCall null, so the dial branch below is skipped.
        val phoneNumberToCall = if (_phoneNumberToCall != null && _phoneNumberToCall!!.isNotEmpty())
            _phoneNumberToCall
        else
            null
        val phoneNumberAlternative = if (_phoneNumberAlternative == null || _phoneNumberAlternative!!.isEmpty())
            null
        else
            _phoneNumberAlternative
        val activity = activity

        if (activity != null) {
            DialProgressHandler.displayDialProgressDialog(activity, parentFragmentManager)
            if (phoneNumberToCall != null) {
                // The dialer service receives both numbers, with "" when there is no alternative.
                // The plain call path prefers the dialable alternative over the other-party
                // number.
                if (profile.useDialerService) {
                    IntentUtils.Calls.startDialerService(activity, profile, phoneNumberToCall, phoneNumberAlternative ?: "")
                } else
                    IntentUtils.Calls.initCall(activity,
                        if (phoneNumberAlternative != null && phoneNumberAlternative.isNotEmpty())
                            phoneNumberAlternative
                        else
                            phoneNumberToCall)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.call_history_actions, menu)

        // The filter, refresh and clear actions from the shared menu are all hidden on this
        // screen.
        menu.findItem(R.id.filter_action).isVisible = false
        menu.findItem(R.id.refresh).isVisible = false
        menu.findItem(R.id.clear).isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.refresh -> {
                // Resetting itemsRetrieved keeps the empty message hidden until fresh data
                // arrives.
                _viewModel.itemsRetrieved = false
                _binding!!.progressLayout.setVisibility(View.VISIBLE)
                _binding!!.progressbarOrEmptyLayout.progress.setVisibility(View.VISIBLE)

                //refresh call history folder
                IntentUtils.CallHistory.get(requireActivity().applicationContext, _targetAddress)
            }
            android.R.id.home -> {
                // The home button closes the whole hosting activity, not just this fragment.
                requireActivity().finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onDestroyView() {
        // the binding is only valid while the view exists, so drop it here to avoid leaks
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Detaches this fragment so the scroll listener can no longer call back into it after it
        // is destroyed.
        _scrollListener.setDestinationReachedListener(null)
        // Clears the application-wide flag that marks call history as loaded.
        PresentityApplication.instance().isCallHistoryLoaded = false
        super.onDestroy()
    }

    companion object {
        /**
         * Stores the arguments under the same keys that onCreate reads back.
         */
        fun newInstance(targetAddress: String, historyTypeFilter: Int): GroupCallHistoryFragment {
            val args = Bundle()
            args.putInt("CallHistoryFilter", historyTypeFilter)
            args.putString("TargetAddress", targetAddress)
            val fragment = GroupCallHistoryFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
