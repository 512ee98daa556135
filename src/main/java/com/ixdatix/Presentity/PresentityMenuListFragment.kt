/*
 * Shows the app's main menu and the current calls in one list, fed by a view model shared with the
 * host activity, and turns taps into navigation or call actions. onCreate registers three result
 * launchers before the fragment starts, since the Activity Result API requires that; onViewCreated
 * then builds the adapter with two click callbacks and observes the menu items, calls and loading
 * flag. A transfer-target tap first calls flagTransferringCall, then opens a picker, and the
 * matching launcher hands the picked number to transferCall. Retrieving a call may first go
 * through a confirmation dialog whose answer returns through choiceConfirmed. The view binding
 * exists only between onCreateView and onDestroyView.
 */
package com.ixdatix.Presentity

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixdatix.Presentity.adapter.AppMenuItem
import com.ixdatix.Presentity.adapter.AppMenuItemAdapter
import com.ixdatix.Presentity.buddies.BuddyActivity
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.livedata.reObserve
import com.ixdatix.Presentity.route.PickRoutesDialog
import com.ixdatix.Presentity.telephony.Call

/**
 * Implements OnChoiceConfirmed so the retrieve confirmation dialog, targeted at this fragment, can
 * report which button was pressed.
 */
class PresentityMenuListFragment : Fragment(), ConfirmChoiceDialogFragment.OnChoiceConfirmed {

    /**
     * Contact-book picker; the returned URI is resolved to a number by
     * getPhoneNumberFromContactBook.
     */
    private lateinit var startPickContactForResult: ActivityResultLauncher<Intent>
    /**
     * Picker for the ACTION_PICK colleague path; its result handler reads the application's
     * selectedBuddy instead of the result Intent.
     */
    private lateinit var startPickColleagueForResult: ActivityResultLauncher<Intent>
    /**
     * Picker for the chooser path; the result Intent carries the number under "chosen_data".
     */
    private lateinit var startPickDataForResult: ActivityResultLauncher<Intent>
    /**
     * activityViewModels gives this fragment the same view model instance as its host activity.
     */
    private val viewModel by activityViewModels<PresentityMenuListViewModel>()

    companion object {
        fun newInstance(): PresentityMenuListFragment {
            val f = PresentityMenuListFragment()
            val args = Bundle()
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Casting to AppCompatActivity throws ClassCastException if the host is any other activity
        // type.
        activity.let {

            (it as AppCompatActivity).supportActionBar?.setTitle(R.string.app_name)
        }

        // Needed for onOptionsItemSelected to receive the refresh item.
        setHasOptionsMenu(true)

        startPickContactForResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == RESULT_OK) {

                    // A null URI, an empty cursor or a failed query gives null, which becomes ""
                    // and skips the transfer.
                    val phoneNumber = getPhoneNumberFromContactBook(result?.data?.data) ?: ""

                    if (phoneNumber.isNotEmpty())
                        PresentityApplication.instance().appUserMonitor.transferCall(phoneNumber)
                }
            }

        startPickColleagueForResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == RESULT_OK) {

                    // If no buddy is stored on the application, nothing is transferred.
                    val buddy = PresentityApplication.instance().selectedBuddy

                    if (buddy != null) {

                        // The extension is null when the buddy has no device, and it is passed on
                        // unchanged.
                        PresentityApplication.instance().appUserMonitor.transferCall(buddy.device?.extension)
                    }
                }
            }

        startPickDataForResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {

                    // A missing extra or a null Intent gives "", which skips the transfer.
                    val phoneNumber = result?.data?.getStringExtra("chosen_data", "") ?: ""

                    if (phoneNumber.isNotEmpty()) {
                        PresentityApplication.instance().appUserMonitor.transferCall(phoneNumber)
                    }
                }
            }

    }

    /**
     * Holds the view binding from onCreateView until onDestroyView clears it; posted work and
     * observers therefore reach it through ?. rather than !!.
     */
    private var _binding: SimpleListBinding? = null
    private var _menuAdapter: AppMenuItemAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        _binding = SimpleListBinding.inflate(inflater, container, false)

        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val context = requireActivity()

        _binding!!.list.layoutManager = LinearLayoutManager(context)
        // Not fixed size, because rows come and go as calls start and end.
        _binding!!.list.setHasFixedSize(false)
        _binding!!.list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        val app = context.application as PresentityApplication

        // Menu rows report to onMenuItemClicked, and buttons inside call rows report to
        // onCallActionClicked.
        _menuAdapter = AppMenuItemAdapter(app,::onMenuItemClicked, this::onCallActionClicked)
        _binding!!.list.adapter = _menuAdapter

        // Observers are tied to viewLifecycleOwner, so they belong to the current view rather than
        // to the fragment.
        viewModel.menuItems.reObserve(viewLifecycleOwner) { menuItems ->
            _menuAdapter?.setMenuItems(menuItems)
        }

        viewModel.calls.reObserve(viewLifecycleOwner) { calls ->
            _menuAdapter?.setCalls(calls)
            // On every update that holds at least one call, the list scrolls back to position 0.
            if(calls.any()) {
                _binding?.list?.smoothScrollToPosition(0)
            }
        }

        viewModel.isLoading().reObserve(viewLifecycleOwner) { loading ->
            showAsLoading(loading)
        }

        (activity as AppCompatActivity).let {
            it.supportActionBar?.title = this.getString(R.string.app_name)
        }

    }

    /**
     * The id of the tapped button decides the action; position is the adapter row, used to refresh
     * that row after a retrieve.
     */
    fun onCallActionClicked(view: View, position: Int, call: Call) {

        when (view.id) {

            R.id.call_dialpad -> {

                // Every transfer-target path below calls flagTransferringCall before it opens a
                // picker or screen.
                PresentityApplication.instance().appUserMonitor.flagTransferringCall()

                IntentUtils.Calls.showApplicationDialer(requireContext(), null, null)
            }

            R.id.call_buddy -> {

                try {

                    PresentityApplication.instance().appUserMonitor.flagTransferringCall()

                    // A version of 7.0 or higher uses the data-chooser flow, and a lower version
                    // uses the ACTION_PICK flow.
                    val version = API.versionInfo.versionNumber

                    if (version >= 7.0) {

                        val i = Intent(activity, BuddyActivity::class.java)

                        // With the "choose_data" action and a phone mime_types filter, the result
                        // comes back to startPickDataForResult.
                        i.action = "choose_data"

                        i.type = "vnd.android.content.dir/vnd.presentity.buddy"

                        i.putExtra("mime_types", arrayOf("vnd.presentity.data.item/phone"))

                        startPickDataForResult.launch(i)

                    } else {//SHOW old dialog

                        val i = Intent(activity, BuddyActivity::class.java)

                        // The ACTION_PICK result goes to startPickColleagueForResult, which reads
                        // selectedBuddy.
                        i.action = Intent.ACTION_PICK

                        i.type = "vnd.android.content.dir/vnd.presentity.buddy"

                        startPickColleagueForResult.launch(i)
                    }

                } catch (ex: NullPointerException) {
                    // Only NullPointerException is caught here; other exceptions propagate.
                    Log.e("PresentityMenuListFragment", Log.getStackTraceString(ex))
                }
            }

            R.id.call_contacts -> {

                try {

                    PresentityApplication.instance().appUserMonitor.flagTransferringCall()

                    val i = Intent(Intent.ACTION_PICK)
                    i.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                    // The chooser lets the user pick the contacts app, and its result still
                    // arrives at startPickContactForResult.
                    val chooser = Intent.createChooser(i, getString(R.string.enter_transfer_destination))

                    startPickContactForResult.launch(chooser)

                } catch (ex: NullPointerException) {
                    Log.e("PresentityMenuListFragment", Log.getStackTraceString(ex))
                }
            }

            R.id.call_groups -> {

                try {
                    PresentityApplication.instance().appUserMonitor.flagTransferringCall()
                    IntentUtils.Groups.showAllGroups(requireContext())

                } catch (ex: NullPointerException) {
                    Log.e("PresentityMenuListFragment", Log.getStackTraceString(ex))
                }
            }

            R.id.call_transfer -> {

                try {
                    
                    val calls = viewModel.calls.value

                    // A null or empty call list does nothing.
                    if (calls == null || calls.count() == 0) return
                    
                    //We need at least two calls to be able to transfer.
                    when (calls.count()) {
                        
                        // A single call has nothing to transfer to.
                        1 -> return
                        // With exactly two calls, the first is transferred to the second; for
                        // calls [A, B] this runs A.transferTo(B).
                        2 -> {
                            val first = calls.firstOrNull()
                            val second = calls.getOrNull(1)
                            
                            if(first != null && second != null) {
                                first.transferTo(second)
                            }
                        }

                        else -> {

                            // With three or more calls the user picks in a dialog; nothing happens
                            // if the host isn't a PresentityActivity.
                            val act = activity as? PresentityActivity

                            if (act != null) {
                                act.showSelectCallToTransferDialog()
                            }
                        }
                    }
                    
                } catch (ex: NullPointerException) {
                    Log.e("PresentityMenuListFragment", Log.getStackTraceString(ex))
                }
            }

            R.id.call_retrieve -> {

                // Settings are loaded on every tap, so a "don't ask again" choice takes effect on
                // the next retrieve.
                val settings = PresentitySettings.load(requireContext())

                if(settings.dontConfirmWhenRetrievingCall) {

                    call.retrieveCall()
                    // The call is marked disabled and only its row is redrawn.
                    call.disableRetrieveCall = true
                    _menuAdapter!!.notifyItemChanged(position)

                } else {

                    showConfirmRetrieveCallDialog(call)
                }
            }

            R.id.search -> {
                IntentUtils.showSearchTransferTargetActivity(requireContext())
            }

            R.id.hangup -> {
                call.hangup()
            }
        }
    }

    private fun showConfirmRetrieveCallDialog(call:Call) {
        // Posting to the main looper shows the dialog on a later main-thread pass; a failure to
        // show it is swallowed, so no retrieve happens.
        android.os.Handler(Looper.getMainLooper()).post {
            try {
                activity?.let {
                    val data = Bundle()
                    // The call id travels in the dialog's metadata so choiceConfirmed can find the
                    // call again in the current list.
                    data.putString("EXTRA_CALL_ID", call.callId)
                    val title = it.getString(R.string.move_call_title)
                    val description = it.getString(R.string.move_call_description)
                    val dialog = ConfirmChoiceDialogFragment.newInstance("CONFIRM_RETRIEVE_CALL_DIALOG", title, description, data, true)
                    // Links the dialog back to this fragment so its answer arrives at
                    // choiceConfirmed.
                    dialog.setTargetFragment(this, 1)
                    dialog.show(it.supportFragmentManager, "CONFIRM_RETRIEVE_CALL_DIALOG")
                }
            } catch (ex: Exception) {
                // The dialog could not be shown; ignore.
            }
        }
    }

    fun onMenuItemClicked(view: View, position: Int, menuItem: AppMenuItem?) {

        // A null menu item is ignored.
        menuItem?.let { performClick(menuItem) }

    }

    private fun performClick(menuItem: AppMenuItem) {

        // An IllegalStateException from any navigation below is caught and dropped.
        try {

            activity?.let { act ->

                when (menuItem.mainMenuItemType) {

                    // Each numeric mainMenuItemType maps to one navigation call, and any type not
                    // listed falls through to the toast.
                    6 -> {

                        IntentUtils.Buddies.showBuddies(act)
                    }


                    7 -> {

                        IntentUtils.Groups.show(act)
                    }

                    10 -> {

                        IntentUtils.Calls.showApplicationDialer(act, null, null)
                    }

                    9 -> {

                        IntentUtils.CallHistory.show(act)
                    }

                    11 -> {

                        IntentUtils.Devices.showDeviceList(act)
                    }

                    2 -> {

                        IntentUtils.Phone.open(act)
                    }

                    4 -> {

                        IntentUtils.Diversions.show(act)
                    }

                    3 -> {

                        IntentUtils.icCodesShow(act, null, 0)
                    }

                    8 -> {

                        // An existing dialog fragment under the tag is reused, and a new
                        // PickRoutesDialog is created only when none is found.
                        val frag = act.supportFragmentManager.findFragmentByTag("SELECT_ROUTE_DIALOG")

                        val routeDialog: DialogFragment = (frag as? DialogFragment) ?: PickRoutesDialog.newInstance()

                        routeDialog.show(act.supportFragmentManager, "SELECT_ROUTE_DIALOG")
                    }

                    1 -> {

                        // A non-numeric action string becomes 0.
                        IntentUtils.QuickButtons.execute(act, menuItem.action.toIntOrNull() ?: 0)
                    }

                    else -> {

                        Toast.makeText(act, "No action is associated with this button!", Toast.LENGTH_LONG).show()
                    }
                }
            }

        } catch (ex:IllegalStateException) {
            // Ignored: the fragment is no longer in a state to navigate.
        }
    }

    override fun choiceConfirmed(result: Int, action: String, args: ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs) {

        // Only answers from the retrieve dialog are handled.
        if (action == "CONFIRM_RETRIEVE_CALL_DIALOG") {

            // The call is looked up again by id, so a call that ended while the dialog was open is
            // ignored.
            val call = (viewModel.calls.value)?.firstOrNull { c ->
                c.callId == args.metaData?.getString("EXTRA_CALL_ID", "")
            }

            if (call != null) {

                when(result) {
                    // Positive proceeds. Neutral proceeds and also saves the skip-confirmation
                    // setting. Any other button returns without retrieving.
                    DialogInterface.BUTTON_POSITIVE -> {}
                    DialogInterface.BUTTON_NEUTRAL -> {
                        PresentitySettings.modify { it.dontConfirmWhenRetrievingCall = true }
                    }
                    else -> return
                }

                // The call is marked disabled and its row redrawn before retrieveCall runs; the
                // direct path in onCallActionClicked does it in the opposite order.
                call.disableRetrieveCall = true
                val pos = _menuAdapter!!.getPosition(call)
                _menuAdapter!!.notifyItemChanged(pos)
                call.retrieveCall()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Refresh reloads the view model, and the observers in onViewCreated then update the list.
        if (item.itemId == R.id.refresh) {
            viewModel.reload()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showAsLoading(loading: Boolean) {

        activity?.let { act ->

            if (!act.isFinishing) {

                // The binding is checked inside the posted block, because the view may be gone by
                // the time it runs.
                android.os.Handler(Looper.getMainLooper()).post {

                    _binding?.progressLayout?.let {

                        // INVISIBLE hides the progress layout but keeps its space in the layout.
                        setVisibility(it, if (loading) View.VISIBLE else View.INVISIBLE)
                    }
                }
            }
        }

    }

    private fun setVisibility(view: View, visibility: Int) {
        view.visibility = visibility
        view.requestLayout()
    }

    /**
     * Returns null when the URI, activity or resolver is missing, the query returns null or the
     * cursor is empty, and "" when the NUMBER column isn't found.
     */
    private fun getPhoneNumberFromContactBook(uri: Uri?): String? {

        var number: String? = null

        if (uri == null || activity == null || activity?.contentResolver == null) return number

        val cur = activity?.contentResolver?.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
            ?: return number

        // use closes the cursor even if reading it throws.
        cur.use {
            // If the cursor returned is valid, get the phone number
            if (it.moveToFirst()) {

                val numberIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                number = if (numberIndex > -1) it.getString(numberIndex) else ""
            }
        }

        return number
    }

    override fun onDestroyView() {
        // Clearing the binding stops the fragment from holding the destroyed view while the
        // fragment itself lives on.
        _binding = null
        super.onDestroyView()
    }
}
