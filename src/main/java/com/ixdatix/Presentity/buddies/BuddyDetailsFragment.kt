/*
 * Shows one buddy's details as a list and turns taps on its rows into calls, messages, diversion
 * edits, group logon/logoff or a result returned to the calling activity. newInstance packs the
 * user id, extension and starting action into arguments. onCreate reads them and fixes the dialer
 * mode and action. onViewCreated builds the adapter and observes the shared view model, and
 * onActivityCreated then starts the load. Adapter clicks reach onAdapterItemClicked, which
 * dispatches on the item's type. Group confirmations arrive as view model events, are shown as
 * dialogs targeting this fragment, and are answered in choiceConfirmed.
 */
package com.ixdatix.Presentity.buddies

import android.app.Activity
import android.content.DialogInterface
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
import androidx.fragment.app.FragmentResultListener
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionInflater

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.dialer.calllog.DialProgressHandler
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.extensions.invisibleWhenFalse
import com.ixdatix.Presentity.livedata.reObserve

class BuddyDetailsFragment : BuddyFragmentBase("BuddyDetailsFragment", "BuddyDetails"),
        ConfirmChoiceDialogFragment.OnChoiceConfirmed, FragmentResultListener {

    /**
     * Stays 0 unless the arguments carry a user id; onOptionsItemSelected only acts on ids above
     * 0.
     */
    private var _buddyUserId = 0
    private var _buddyExtension = ""
    private lateinit var _binding: SimpleListBinding
    private var _adapter: BuddyDetailsAdapter? = null
    /**
     * Stays -1 unless loadArguments switches it to 2 for the choose-data or transfer-target
     * actions; the adapter receives the value unchanged.
     */
    private var _dialerMode = -1
    private var _action = ""
    private var _showGroupInfo = false
    private var _allowMakeCalls = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition =
            TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)

        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        loadArguments()

        try {
            val app = PresentityApplication.instance()
            _allowMakeCalls = app.allowMakeCalls
            // Group info is shown only when the application has features and enableGroupsMulti is
            // exactly true; a null features object counts as false.
            _showGroupInfo = app.hasFeatures && app.features?.enableGroupsMulti == true
        } catch (nex: NullPointerException) {
            Log.e("BuddyDetailsFragment", Log.getStackTraceString(nex))
        }

        setHasOptionsMenu(true)
    }

    private fun loadArguments() {
        val args = arguments
        if(args != null) {
            if(args.containsKey("extra.buddy_details_extension"))
                _buddyExtension = args.getString("extra.buddy_details_extension", "")

            // The key must match the one written by newInstance character for character, including
            // its final symbol, or the id stays 0.
            if(args.containsKey("extra.buddy_details_userid<"))
                _buddyUserId = args.getInt("extra.buddy_details_userid<", 0)

            // An empty starting action is never stored by newInstance, so in that case the hosting
            // activity's intent action decides the mode.
            val action =
                if(args.containsKey("extra.starting_action"))
                    args.getString("extra.starting_action", "")
                else
                    requireActivity().intent.action

            if("choose_data".equals(action, true) ||
                "com.ixdatix.Presentity.ACTION_SELECT_TRANSFER_TARGET".equals(action, true)
            ) {
                _dialerMode = 2
            }

            // A null intent action is stored as an empty string, so later case-insensitive
            // comparisons need no null checks.
            _action = action ?: ""
        }
    }

    private fun displayConfirmLoginDialog(groupId: String?, userExtension: String?, content: String) {
        // This bundle travels with the dialog and comes back as metaData in choiceConfirmed, which
        // reads group_id and user_extension from it.
        val data = Bundle().apply {
            putString("group_id", groupId)
            putString("user_extension", userExtension)
        }

        val confirm = getString(R.string.general_confirm)

        // The tag is both the dialog's action and its fragment tag; choiceConfirmed branches on
        // the same string.
        ConfirmChoiceDialogFragment.newInstance("TAG_CONFIRM_LOGIN", confirm, content, data).apply {
            setTargetFragment(this@BuddyDetailsFragment, 1)
            show(this@BuddyDetailsFragment.requireActivity().supportFragmentManager, "TAG_CONFIRM_LOGIN")
        }
    }

    private fun displayConfirmLogoutDialog(groupId: String?, groupName: String?, userExtension: String?, userName: String?, content: String) {
        val data = Bundle().apply {
            putString("group_id", groupId)
            putString("group_name", groupName)
            putString("user_extension", userExtension)
            putString("user_name", userName)
        }

        val confirm = getString(R.string.general_confirm)

        ConfirmChoiceDialogFragment.newInstance("TAG_CONFIRM_LOGOUT", confirm, content, data).apply {
            setTargetFragment(this@BuddyDetailsFragment, 1)
            show(this@BuddyDetailsFragment.requireActivity().supportFragmentManager, "TAG_CONFIRM_LOGOUT")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SimpleListBinding.inflate(inflater, container, false)
        return _binding.root
    }

    /**
     * Items are dispatched by their type. Any exception raised while handling a click is
     * logged, so a failed click does nothing else.
     */
    fun onAdapterItemClicked(view: View, position: Int, item: Any?) {
        try {
            // callAction is set for every clicked view event, but only make-call, transfer and
            // send-sms trigger anything further.
            if(item is ViewClickedEventData) {
                _viewModel.callAction = item.action
                when (item.action) {
                    "make-call", "transfer" -> {
                        // The raw destination and its dialable form are both handed to the view
                        // model before handleCall reads them.
                        _viewModel.destination = item.destination
                        _viewModel.alternativeDestination = item.dialableNumber
                        handleCall()
                    }
                    "send-sms" -> IntentUtils.showSendSmsTo(requireActivity(), item.destination)
                }

                return
            }

            if(item is DiversionInfo) {
                IntentUtils.Diversions.showEdit(requireActivity(), item, 0, _viewModel.buddyDetailsExtension, _viewModel.buddyDetailsUserId)
                return
            }

            if(item is UserInfo) {
                handleUserInfoClicked(item)
                return
            }

            if(item is DynamicField) {
                handleDynamicFieldClicked(item)
                return
            }

            if(item is BuddyDiversionView) {
                // A wrapped item that is not a DiversionInfo fails the cast, and the catch below
                // logs that failure.
                editDiversion(item.item as DiversionInfo?)
                return
            }
        }
        catch (ex: Exception) {
            Log.e("BuddyDetailsFragment", "Failed to handle item click at position $position", ex)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        _binding.list.layoutManager = LinearLayoutManager(activity)
        _binding.list.setHasFixedSize(true)
        _binding.list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        // The adapter receives the action and dialer mode fixed in onCreate, so these must be
        // loaded before the view is built.
        _adapter = BuddyDetailsAdapter(activity.application, _action, _dialerMode, ::onAdapterItemClicked)
        _binding.list.adapter = _adapter

        _viewModel.buddyDetails.reObserve(viewLifecycleOwner) { details ->
            _adapter?.setDetails(activity, details)
            // Rebuilding the options menu makes onPrepareOptionsMenu show either add or remove for
            // the newly loaded buddy.
            this.activity?.invalidateOptionsMenu()
        }

        _viewModel.haveActiveCalls.reObserve( viewLifecycleOwner) { hasCalls ->
            _adapter?.setHaveActiveCalls(hasCalls)
        }

        _viewModel.displayLoginConfirmation.reObserve(viewLifecycleOwner) { event ->
            val data = event.contentIfNotHandled
            if(data != null) {
                displayConfirmLoginDialog(data.groupId, data.userExtension, data.message)
            }
        }

        _viewModel.displayLogoutConfirmation.reObserve(viewLifecycleOwner) { event ->
            val data = event.contentIfNotHandled
            if(data != null) {
                displayConfirmLogoutDialog(data.groupId, data.groupname, data.userExtension, data.username, data.message)
            }
        }

        _viewModel.isLoadingDetails.reObserve(viewLifecycleOwner) { event ->
            val isLoading = event.contentIfNotHandled
            if (isLoading != null) {
                showAsLoading(isLoading)
            }
        }
    }

    override fun choiceConfirmed(which: Int, action: String, args: ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs) {
        if (action == "TAG_CONFIRM_LOGIN") {
            val data = args.metaData
            // A missing bundle or group id gives an empty group id, which is still passed to the
            // adapter on denial.
            val groupId = data?.getString("group_id", "") ?: ""
            // Only the positive button with metadata present triggers logon; any other button,
            // such as negative or neutral, tells the adapter the change was denied.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (data != null)
                    IntentUtils.Groups.logon(requireContext(), groupId, data.getString("user_extension"))
            } else {
                _adapter?.userDeniedGroupStateChange(groupId)
            }
        } else if (action == "TAG_CONFIRM_LOGOUT") {
            val data = args.metaData
            val groupId = data?.getString("group_id", "") ?: ""
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if(data != null)
                    IntentUtils.Groups.logoff(requireContext(), groupId, data.getString("user_extension"))
            } else {
                _adapter?.userDeniedGroupStateChange(groupId)
            }
        }
    }
    private fun showAsLoading(isLoading: Boolean) {
        // Posting to the main looper lets callers report loading from any thread, while the view
        // change still runs on the UI thread.
        Handler(Looper.getMainLooper()).post {
            try {
                setVisibility(_binding.progressLayout, invisibleWhenFalse(isLoading))
            }
            catch (ex: java.lang.IllegalStateException) {}
        }
    }

    private fun setVisibility(view: View, visibility: Int) {
        view.visibility = visibility
        view.requestLayout()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.setTitle(R.string.info_title)

        if(requireActivity().intent.hasExtra("mime_types")) {
            val mimeTypes = requireActivity().intent.getStringArrayExtra("mime_types")
            _viewModel.supportedMimeTypes = mimeTypes
        }

        // This runs after onCreate has loaded the arguments, so the id and extension passed here
        // are final.
        _viewModel.startLoadingDetails(_buddyUserId, _buddyExtension)
    }

    private fun handleUserInfoClicked(userInfo: UserInfo) {
        val action = _action
        if("choose_data".equals(action, true)) {
            // A user without a device is ignored in both modes.
            val device = userInfo.device ?: return
            // An empty extension returns no result and leaves the activity open.
            if(device.extension.isNotEmpty())
                activity?.apply {
                    setResult(
                        Activity.RESULT_OK, Intent(action)
                        .putExtra("chosen_data", device.extension))
                    finish()
                }

            return
        }

        if(Intent.ACTION_VIEW.equals(action, true)) {
            val device = userInfo.device ?: return
            _viewModel.callAction = "make-call"
            _viewModel.destination = device.extension
            _viewModel.alternativeDestination = device.dialableNumber
            handleCall()
            return
        }
    }

    private fun handleDynamicFieldClicked(field: DynamicField) {
        // Checks run in priority order: a field that is both dialable and mailable is always
        // dialed, never mailed.
        if(isSupportedMimeType(field)) {
            if (field.isDialable) {
                onSelectDialableField(field)
                return
            }

            if (field.isMailable) {
                onSelectMailableData(field)
                return
            }

            if (field.isSearchable) {
                onSelectSearchableField(field)
                return
            }
        }

        // TODO: Handle other types of information (eg addresses).
    }

    private fun editDiversion(diversionInfo: DiversionInfo?) {
        val info = diversionInfo ?: return
        // Either flag is enough. For example, a diversion with isModifiable false and isRemovable
        // true, viewed by another user with allowDivertOthers true, still opens the editor.
        val isModifiable = info.isModifiable || info.isRemovable
        val hasPermission = _viewModel.isEditingSelf || _viewModel.allowDivertOthers
        if(isModifiable && hasPermission)
            IntentUtils.Diversions.showEdit(
                requireActivity(),
                info,
                0,
                _viewModel.buddyExtension,
                _viewModel.buddyUserId
            )
    }

    private fun onSelectSearchableField(field: DynamicField) {
        // For a String, any() is true only when there is at least one character, so empty values
        // are ignored.
        if(field.value.any())
            IntentUtils.Buddies.showSearch(requireActivity(), field.value)
    }

    private fun onSelectMailableData(field: DynamicField) {
        // This checks the view model's action rather than _action, and it sends no mail while data
        // is being chosen.
        if (!"choose_data".equals(_viewModel.action, true) && field.value.any())
            IntentUtils.showSendEmailTo(requireActivity(), field.value)
    }

    private fun onSelectDialableField(field: DynamicField) {
        val destination = field.value
        val alternative = field.dialableNumber
        val action = _action

        if("choose_data".equals(action, true)) {
            // The activity finishes even when no result is set, in which case the caller receives
            // Android's default cancelled result.
            activity?.let {
                if(alternative.any() && destination.any())
                    // The dialable form, not the displayed value, is returned as chosen_data.
                    it.setResult(Activity.RESULT_OK, Intent(action)
                        .putExtra("chosen_data", alternative))
                it.finish()
            }

            return
        }

        _viewModel.callAction = "make-call"
        _viewModel.destination = destination
        _viewModel.alternativeDestination = alternative
        handleCall()
    }

    private fun isSupportedMimeType(field: DynamicField?): Boolean {
        var result: String? = null
        val mimeTypes = _viewModel.supportedMimeTypes

        // An empty list means no restriction, so every field counts as supported.
        if(mimeTypes.isEmpty())
            return true

        // Only the phone type is recognised, and only for dialable fields. With the list
        // ["vnd.presentity.data.item/phone"], an email field returns false and its click is
        // ignored.
        for(mime in mimeTypes) {
            if(("vnd.presentity.data.item/phone".equals(mime, true) && field?.isDialable == true)) {
                result = mime
                break
            }
        }

        return result != null
    }

    override fun onResume() {
        super.onResume()
        DialProgressHandler.ensureDialProgressDialogRemoved(parentFragmentManager)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.buddy_details_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Until details arrive, both items keep their inflated visibility. Any failure, such as a
        // missing item, leaves the menu unchanged.
        try {
            val details = _viewModel.buddyDetails.value
            if(details != null) {
                val isBuddy = details.user.isBuddy
                val addItem = menu.findItem(R.id.add_buddy)
                val removeItem = menu.findItem(R.id.remove_buddy)
                addItem.isVisible = !isBuddy
                removeItem.isVisible = isBuddy
            }
        }
        catch (ex: Exception) {}

        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = getActivity() ?: return false
        val itemId = item.itemId
        if(itemId == R.id.refresh) {
            _viewModel.reloadBuddyDetails()
            return true
        }

        if(itemId == R.id.add_buddy) {
            // The event is consumed even when no valid user id exists, so nothing else handles the
            // tap.
            if(_viewModel.buddyDetailsUserId > 0) {
                IntentUtils.Buddies.add(activity, _viewModel.buddyDetailsUserId)
            }

            return true
        }

        if(itemId == R.id.remove_buddy) {
            if(_viewModel.buddyDetailsUserId > 0) {
                IntentUtils.Buddies.remove(activity, _viewModel.buddyDetailsUserId)
                // After a removal, leaving the page avoids showing details for someone who is no
                // longer a buddy.
                activity.supportFragmentManager.popBackStack()
            }

            return true
        }

        if(itemId == android.R.id.home) {
            activity.supportFragmentManager.popBackStack()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun newInstance(userInfo: UserInfo?, originatingAction: String) : BuddyDetailsFragment {
            // A null user gives id 0 and an empty extension, which loadArguments stores as they
            // are.
            val userId = userInfo?.userId ?: 0
            val userExtension = userInfo?.device?.extension ?: ""
            return newInstance(userId, userExtension, originatingAction)
        }

        fun newInstance(userId: Int, extension: String, originatingAction: String) : BuddyDetailsFragment {

            val args = Bundle().apply {
                putInt("extra.buddy_details_userid<", userId)
                putString("extra.buddy_details_extension", extension)
                if(originatingAction.isNotEmpty()) putString("extra.starting_action", originatingAction)
            }

            return BuddyDetailsFragment().apply { arguments = args }
        }
    }

    override fun onDestroy() {
        // The adapter is cleared and released here, so any later click or observer callback
        // through _adapter does nothing.
        _adapter?.clear()
        _adapter = null
        super.onDestroy()
    }
}
