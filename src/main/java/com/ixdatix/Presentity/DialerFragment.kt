/*
 * Runs a dialer screen where a keypad edits a phone number field and contact lookups fill a name
 * field beside it. The screen runs in one of two modes. In call mode, the action button starts a
 * call through the call profile picked in a spinner. In transfer mode, it hands the number to a
 * PhonenumberSelectedListener. In call mode, a press goes through CallClick to initCall, which
 * either fires a call intent directly or shows a progress dialog whose onProgressDialogInitialized
 * callback starts the dialer service; MEX call state changes come back through
 * onMexCallStateChanged. The two text views are the shared state every listener reads and writes,
 * and listener classes hold weak references so views and the fragment are not kept alive by them.
 */
package com.ixdatix.Presentity

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.transition.TransitionInflater

import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.helpers.PhoneNumberUtils
import com.ixdatix.Presentity.core.permission.PermissionUtils
import com.ixdatix.Presentity.core.text.TextViewHelper
import com.ixdatix.Presentity.databinding.DialerBinding
import com.ixdatix.Presentity.dialer.calllog.DialProgressHandler
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.dialogs.DialerProgressFragmentDialog
import com.ixdatix.Presentity.dialogs.ToastBuilder
import com.ixdatix.Presentity.telephony.MexCallEventArgs
import com.ixdatix.Presentity.telephony.MexCallStateChangedEventListener
import com.ixdatix.Presentity.telephony.dialing.CallProfile

import java.lang.ref.WeakReference

/**
 * Besides being the screen, the fragment receives MEX call state events, fragment results from the
 * dial type dialog and the progress dialog's initialization callback.
 */
class DialerFragment : Fragment(), MexCallStateChangedEventListener, FragmentResultListener, DialerProgressFragmentDialog.DialerProgressFragmentDialogCallback {

    /**
     * Receives the sanitized transfer destination; a host activity implementing it is captured in
     * onAttach, otherwise HandleCallTransferClicked falls back to the application's
     * appUserMonitor.
     */
    interface PhonenumberSelectedListener {
        fun onPhonenumberSelected(number: String)
    }

    private lateinit var _binding: DialerBinding
    /**
     * Set by the spinner's CallProfileSelected listener or by onFragmentResult, and read by
     * CallClick, onProgressDialogInitialized and onMexCallStateChanged; null means no call is
     * started.
     */
    private var _selectedCallProfile: CallProfile? = null
    /**
     * Sorted copy that backs the spinner adapter, so a spinner position is also an index into this
     * list for getPositionOfCallProfileWithId.
     */
    private var _callProfiles: List<CallProfile>? = null
    /**
     * Non-null only while a config broadcast receiver is registered; the null check in
     * selectCallProfileForThisDevice keeps it to a single registration.
     */
    private var _receiver: DialerFragmentReceiver? = null
    /**
     * Null when the host does not implement the listener, because the safe cast yields null
     * instead of throwing.
     */
    private var _transferDestinationSelectedCallback: PhonenumberSelectedListener? = null
    private var _dialerMode = 0 // 0 = unspecified, 1=CALL, 2=TRANSFER

    /**
     * Turns false after a contact lookup throws SecurityException, which stops further PhoneLookup
     * queries; it is carried across recreation through saved state.
     */
    private var canReadContacts = true
    /**
     * Launches the contact picker; its result goes to the Uri overload of
     * loadContactInfoFromContactBook.
     */
    private lateinit var startPickContactForResult : ActivityResultLauncher<Intent>

    /**
     * Returns true when the number field matches a fixed code, ignoring case, after handing the
     * activity to IntentUtils.showImageCache; CallClick then stops before any call is placed.
     */
    private fun getProcessDiagnosticCode():Boolean {
        val value = _binding.phoneNumber.text
         if ("**##7".equals(value?.toString(), true)) {
            activity?.let {
                IntentUtils.showImageCache(it)
            }
            return true
        }
        return false
    }

    /**
     * Listens for the local config broadcast while dial-through is not configured and, on a
     * matching action compared without case, makes the fragment rebuild its profile list.
     */
    class DialerFragmentReceiver(parent: DialerFragment) : BroadcastReceiver() {

        companion object {
            const val BROADCAST_ACTION = "com.ixdatix.Presentity.DIALER_FRAGMENT_CONFIG_CHANGED"
        }

        /**
         * A weak reference so a registered receiver does not keep a destroyed fragment alive; a
         * cleared reference makes onReceive a no-op.
         */
        private val weakFragment = WeakReference(parent)

        override fun onReceive(context: Context, intent: Intent) {
            if (BROADCAST_ACTION.equals(intent.action, ignoreCase = true)) {
                weakFragment.get()?.onConfigurationChanged()
            }
        }
    }

    /**
     * The cast runs before super.onAttach, and a non-implementing host simply leaves the callback
     * null.
     */
    override fun onAttach(context: Context) {
        try {
            _transferDestinationSelectedCallback = context as? PhonenumberSelectedListener
        } catch (ignored : ClassCastException) {
        }
        super.onAttach(context)
    }

    override fun onDetach() {
        _transferDestinationSelectedCallback = null
        super.onDetach()
    }

    /**
     * Requests an options menu so the contacts and home items from dialer_menu are handled in
     * onOptionsItemSelected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)

        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)

        // The host must be an AppCompatActivity or this cast throws. The mode defaults to
        // MODE_CALL only when there are no arguments; arguments without the key give 0, which
        // matches neither mode.
        val activity = this.activity as AppCompatActivity

        // extract parameters
        _dialerMode = arguments?.getInt(EXTRA_DIALER_MODE) ?: MODE_CALL

        activity.supportActionBar?.let {

            it.setDisplayShowHomeEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            // An unrecognised mode gets an empty title, and onViewCreated wires no action handler
            // for it.
            it.title = when (_dialerMode) {
                MODE_CALL -> getString(R.string.vmla_view_message_call_to_sender)
                MODE_TRANSPHONENUMBER -> getString(R.string.transfercall_title)
                else -> ""
            }
        }
        // Registered in onCreate, before the fragment is started, as the Activity Result API
        // requires; a cancelled pick or any failure while reading the contact leaves the fields as
        // they were.
        startPickContactForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                try {
                    val uri = result.data?.data
                    loadContactInfoFromContactBook(uri)
                } catch (ignored: Exception) { }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is lateinit and is never cleared, so code that touches it after
        // onDestroyView still reaches the old views.
        _binding = DialerBinding.inflate(inflater, container, false)
        return _binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Each spinner selection updates _selectedCallProfile through a weakly held reference to
        // this fragment.
        _binding.dialmode.onItemSelectedListener = CallProfileSelected(this)

        _binding.action.apply{ visibility = View.VISIBLE
            isEnabled = true
            isClickable = true
        }
        // A selectable field keeps a selection and cursor, which the keypad listeners use as the
        // insert position and EraseClickListener uses to delete a selected range.
        enableSelectableText()

        // A long press replaces the number with the sanitized text of the first clipboard item; an
        // empty clip or no clip leaves the field unchanged, and the press is always reported as
        // consumed.
        _binding.phoneNumber.setOnLongClickListener {
            (context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
                if (hasPrimaryClip()) {
                    primaryClip?.let {
                        if (it.itemCount > 0) {
                            val clip = it.getItemAt(0).coerceToText(context)
                            if (clip.isNotEmpty()) {
                                _binding.phoneNumber.text = PhoneNumberUtils.sanitize(clip)
                            }
                        }
                    }
                }
            }
            true
        }

        // CREATE CUSTOM BUTTON TEXTS
        _binding.button1.text        = getFormattedButtonText("1")
        _binding.button2.text        = getFormattedButtonText("2")
        _binding.button3.text        = getFormattedButtonText("3")
        _binding.button4.text        = getFormattedButtonText("4")
        _binding.button5.text        = getFormattedButtonText("5")
        _binding.button6.text        = getFormattedButtonText("6")
        _binding.button7.text        = getFormattedButtonText("7")
        _binding.button8.text        = getFormattedButtonText("8")
        _binding.button9.text        = getFormattedButtonText("9")
        // Only 0, star and hash get a second line, so their main symbol is drawn in the smaller
        // style; the other digits get the single large style.
        _binding.button0.text        = getFormattedButtonText("0", " + ")
        _binding.buttonStar.text     = getFormattedButtonText("*", "   ")
        _binding.buttonHash.text     = getFormattedButtonText("#", "   ")

        // NUMPAD
        val numberClicked = NumberClickListener(_binding.phoneNumber, _binding.calledName, this)
        // Only button 0 receives this long-click listener, where getDigit turns the long press
        // into a plus sign.
        val numberLongClicked = NumberLongClickListener(_binding.phoneNumber, _binding.calledName, this)

        _binding.button0.setOnClickListener(numberClicked)
        _binding.button0.isLongClickable = true
        _binding.button0.setOnLongClickListener(numberLongClicked)
        _binding.button1.setOnClickListener(numberClicked)
        _binding.button2.setOnClickListener(numberClicked)
        _binding.button3.setOnClickListener(numberClicked)
        _binding.button4.setOnClickListener(numberClicked)
        _binding.button5.setOnClickListener(numberClicked)
        _binding.button6.setOnClickListener(numberClicked)
        _binding.button7.setOnClickListener(numberClicked)
        _binding.button8.setOnClickListener(numberClicked)
        _binding.button9.setOnClickListener(numberClicked)
        _binding.buttonStar.setOnClickListener(numberClicked)
        _binding.buttonHash.setOnClickListener(numberClicked)

        // ERASE
        _binding.erase.setOnClickListener(EraseClickListener(_binding.phoneNumber, _binding.calledName))
        // A single tap deletes one character or a selection, and a long press clears both fields.
        _binding.erase.isLongClickable = true
        _binding.erase.setOnLongClickListener(EraseLongClickListener(_binding.phoneNumber, _binding.calledName))

        // Mode setup must run before loadCallProfiles, which may then disable the action button
        // that these methods have just configured.
        when (_dialerMode) {
            MODE_TRANSPHONENUMBER -> initTransferMode()
            MODE_CALL -> initCallMode()
        }

        this.setHasOptionsMenu(true)

        // A null state means a first creation, so values come from the newInstance arguments;
        // otherwise the user's typed values are restored.
        if (null == savedInstanceState) {

            // initial values from the arguments
            val args = arguments
            val destination: String = args?.getString(EXTRA_NUMBER_TO_CALL) ?: ""
            val name: String? = args?.getString(EXTRA_NAME) ?: ""

            _binding.calledName.text = name
            _binding.phoneNumber.text = PhoneNumberUtils.sanitize(destination)

            // A lookup runs only when no name was passed, so a caller-supplied name is not
            // replaced by the contact book's.
            if ((name ?: "").isEmpty()) {
                loadContactInfoFromContactBook(destination)
            }

        } else {

            // restore the previously entered values

            val enteredName = savedInstanceState.getString(EXTRA_ENTERED_NAME)
            // Saved values exist only when they were non-empty, so missing keys leave the fields
            // as they are.
            enteredName?.let {
                if (it.isNotEmpty()) {
                    _binding.calledName.text = it
                }
            }

            savedInstanceState.getString(EXTRA_ENTERED_PHONENUMBER)?.let {
                if (it.isNotEmpty()) {
                    _binding.phoneNumber.text = PhoneNumberUtils.sanitize(it)

                    // The contact lookup runs only when there was no saved name, mirroring the
                    // first-creation path.
                    if (enteredName.isNullOrEmpty() && it.isNotEmpty() ) {
                        loadContactInfoFromContactBook(it)
                    }
                }
            }

            // Defaults to true because onSaveInstanceState writes the flag only when it is false.
            canReadContacts = savedInstanceState.getBoolean(EXTRA_CANREADCONTACTS, true)
        }

        // Runs on both paths to fill the spinner, select this device's profile and set whether the
        // action button is enabled.
        loadCallProfiles()

    }

    override fun onResume() {
        // Forced before super.onResume so the dialer always shows in portrait.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onResume()

        // Removes a dial progress dialog that may still be showing from an earlier call attempt
        // when the dialer comes back to the foreground.
        DialProgressHandler.ensureDialProgressDialogRemoved(parentFragmentManager)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.dialer_menu, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // Opens a chooser over the phone contact picker; the result comes back through
            // startPickContactForResult.
            R.id.dialer_contacts -> {

                try {
                    val contactPickerIntent = Intent(Intent.ACTION_PICK).apply {
                        type = CommonDataKinds.Phone.CONTENT_TYPE
                    }

                    val chooserIntent = Intent.createChooser(contactPickerIntent, getString(R.string.enter_transfer_destination))

                    // The picker is launched only when this fragment is found under TAG, so an
                    // instance added without that tag does not open it.
                    if (null != parentFragmentManager.findFragmentByTag(TAG)) {
                        startPickContactForResult.launch(chooserIntent)
                    }

                } catch (ignored: NullPointerException) {
                }

                return true
            }

            android.R.id.home -> {
                // Pops the back stack up to and including the entry named TAG, which removes this
                // dialer.
                parentFragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    @Suppress("LocalVariableName")
    private fun onConfigurationChanged() {
        val app = PresentityApplication.instance()

        _callProfiles = app.callProfileProvider.callProfiles.sortedWith(compareBy { it.toString() })

        val _configAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, _callProfiles!!)
        _configAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        _binding.dialmode.adapter = _configAdapter
        selectCallProfileForThisDevice()
    }

    /**
     * The spinner shows profiles ordered by their string form, and the selection step that follows
     * depends on this list being set first.
     */
    private fun loadCallProfiles() {

        val app = PresentityApplication.instance()

        // sort by name
        _callProfiles = app.callProfileProvider.callProfiles.sortedBy {it.toString() }

        val _configAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, _callProfiles!!)
        _configAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        _binding.dialmode.adapter = _configAdapter
        selectCallProfileForThisDevice()
    }

    /**
     * When dial-through is configured, this selects this device's profile and enables the action
     * button. Otherwise it disables the button and registers a receiver that reloads once the
     * config broadcast arrives. The broadcast is local (LocalBroadcastManager), as BasicDataGet sends it.
     */
    private fun selectCallProfileForThisDevice() {

        // Starts false so the action button stays disabled unless dial-through is configured.
        var enabled = false

        val settings = synchronized(PresentitySettings.LOCK) {
            PresentitySettings.load(activity)
        }

        // select currently active call-profile
        if (settings.isDialThroughCompanyConfigured) {
            enabled = true
            try {
                val id = settings.thisDeviceCallProfileId

                val index = getPositionOfCallProfileWithId(id)
                // Falls back to the first spinner entry when the configured id is not found. For
                // example, with sorted profiles whose ids are 3, 1 and 5, the id 5 selects
                // position 2, while the id 7 gives -1 and selects position 0.
                _binding.dialmode.setSelection(if ((index != -1)) index else 0, true)

            } catch (ignored: Exception) {}
        } else if (_receiver == null) {
            // One receiver is registered until onDestroy, however often this runs unconfigured.
            _receiver = DialerFragmentReceiver(this)

            // Registration is skipped when the fragment has no activity, but _receiver is already
            // set, so later unconfigured runs will not try again.
            activity?.let {
                LocalBroadcastManager.getInstance(it).registerReceiver(
                    _receiver!!, IntentFilter(DialerFragmentReceiver.BROADCAST_ACTION))
            }
        }

        // Applies in both modes, so in transfer mode an unconfigured setup also leaves the forward
        // button disabled until a digit is typed.
        _binding.action.isEnabled = enabled
    }

    /**
     * A linear search over the sorted list that returns the first index with a matching id, or -1
     * when the list is null, empty or has no match.
     */
    private fun getPositionOfCallProfileWithId(id: Int): Int {

        try {
            _callProfiles?.let {
                if (it.any()) {
                    for ((index, item) in it.withIndex()) {
                        if (item.id == id) {
                            return index
                        }
                    }
                }
            }
        } catch (ignored: Exception) {}

        return -1
    }

    /**
     * Listens to the spinner and stores the chosen item as the fragment's selected profile.
     */
    private class CallProfileSelected(parent: DialerFragment) : OnItemSelectedListener {

        private val weakFragment = WeakReference(parent)

        override fun onItemSelected(
            parent: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long
        ) {
            // An item that is not a CallProfile is ignored, so the previous selection stays in
            // place.
            weakFragment.get()?.let { fragment ->
                val profile = parent.selectedItem as? CallProfile
                profile?.let {
                    fragment._selectedCallProfile = profile
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    /**
     * Called when the dial progress dialog has been initialized.
     */
    override fun onProgressDialogInitialized(dialog: Dialog?) {

        // CALL
        val sanitizedNumber = PhoneNumberUtils.sanitize(_binding.phoneNumber.text)
        // The sanitized number is passed as both number arguments. When no profile is selected or
        // the fragment has no activity, the dialog's initialization starts nothing.
        _selectedCallProfile?.let {callProfile ->
            activity?.let {
                IntentUtils.Calls.startDialerService(it, callProfile, sanitizedNumber.toString(), sanitizedNumber.toString())
            }
        }
    }

    /**
     * The event is handled only when the selected profile's id is 1; any other profile, including
     * none, shows a notice instead.
     */
    override fun onMexCallStateChanged(ev: MexCallEventArgs) {

        // ACTION for callProfile TYPE:<MEX>
        if (_selectedCallProfile?.id == 1) {

            // Statuses 0, 9, 1 and 10 are handled below, and every other status is ignored.
            val callStatus = ev.call.callStatus

            when(callStatus) {

                // The fields are cleared before handing the event's MEX number to
                // initDialApp2Call.
                0 -> {

                    clearCallInformation()

                    activity?.let {
                        IntentUtils.Calls.initDialApp2Call(it, ev.call.mexNumber)
                    }
                }
                // With isError true, displayMessage shows the text through
                // ToastBuilder.showNotice.
                9 -> {
                    displayMessage("error: " + ev.call.errorMessage, true)
                }
                // This is shown as a warning, and a dialog then asks whether to call directly.
                1 -> {
                    displayMessage("unavailable: " + ev.call.errorMessage, false)
                    showConfirmCallDirectly()
                }
                10 -> {
                    displayMessage("missing configuration: " + ev.call.errorMessage, true)
                }
            }

        } else {

            // Reached for any selected profile whose id is not 1, or when no profile is selected.
            displayMessage("Unsupported callProfile received", true)
        }
    }

    /**
     * Only non-empty fields are saved, which matches the restore path that treats missing keys as
     * nothing entered.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        try {

            _binding.phoneNumber.text?.takeIf {it.isNotEmpty()}?.let {
                outState.putString(EXTRA_ENTERED_PHONENUMBER, _binding.phoneNumber.text.toString())
            }
            _binding.calledName.text?.takeIf {it.isNotEmpty()}?.let {
                outState.putString(EXTRA_ENTERED_NAME, _binding.calledName.text.toString())
            }
            // Saved only when false, since a missing key restores the default of true.
            if (!canReadContacts) {
                outState.putBoolean(EXTRA_CANREADCONTACTS, canReadContacts)
            }

            super.onSaveInstanceState(outState)

        } catch (ignore: Exception) { }
    }

    /**
     * Any exception from making the text selectable is swallowed, and the field then stays as the
     * layout defines it.
     */
    private fun enableSelectableText() {

        try {
            // make the phonenumber selectable
            _binding.phoneNumber.setTextIsSelectable(true)
        } catch (ex: Exception) {
        }
    }

    /**
     * Handles the dial type dialog's result by looking up the chosen profile id and starting a
     * call with it. A missing id reads as 0, and an unknown id starts nothing.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {

        if ("com.ixdatix.Presentity.dialogs.SELECT_DIALTYPE_DIALOG".equals(requestKey, ignoreCase = true)) {

            // Get the result from the DialTypeFragment

            val selectedId = result.getInt("result.call_profile_id")
            // The found profile becomes the selection before initCall runs, so the progress dialog
            // path later reads the same profile.
            PresentityApplication.instance().callProfileProvider.getProfileWithId(selectedId)?.also {

                _selectedCallProfile = it
                initCall(_selectedCallProfile!!)
            }
        }
    }

    /**
     * The fields are nulled so that callbacks arriving later see no selected profile or listener.
     */
    override fun onDestroy() {
        // Unregisters the local receiver that selectCallProfileForThisDevice registered.
        _receiver?.let {
            activity?.let { activity -> LocalBroadcastManager.getInstance(activity).unregisterReceiver(it) }
        }
        _receiver = null

        _transferDestinationSelectedCallback = null

        _callProfiles = null
        _selectedCallProfile = null
        super.onDestroy()
    }

    /**
     * Detaches the spinner listener so a selection event during view teardown does not reach the
     * fragment.
     */
    override fun onDestroyView() {
        _binding.dialmode.onItemSelectedListener = null
        super.onDestroyView()
    }

    /**
     * Posts to the main looper so that onMexCallStateChanged can call this from any thread;
     * nothing is shown when the fragment has no activity.
     */
    private fun displayMessage(message: String, isError: Boolean) {

        activity?.let {
            Handler(Looper.getMainLooper()).post(DisplayToast(it, isError, message))
        }
    }

    /**
     * Holds the context weakly so a queued toast does not keep the activity alive, and a cleared
     * reference skips the toast.
     */
    private class DisplayToast internal constructor(context: Context, private val error: Boolean, private val message: String) : Runnable {

        private val weakContext = WeakReference(context)

        override fun run() {
            try {
                weakContext.get()?.let {
                    if (this.error) {
                        ToastBuilder.showNotice(it, this.message)
                    } else {
                        ToastBuilder.showWarning(it, this.message)
                    }
                }
            } catch (ignore: Exception) {}
        }
    }

    companion object {

        /**
         * Argument keys read in onCreate and onViewCreated, and written by newInstance.
         */
        const val EXTRA_DIALER_MODE = "com.ixdatix.Presentity.EXTRA_DIALER_MODE"
        const val EXTRA_NUMBER_TO_CALL = "com.ixdatix.Presentity.EXTRA_NUMBER_TO_CALL"
        const val EXTRA_NAME = "com.ixdatix.Presentity.EXTRA_NAME"

        /**
         * Values for EXTRA_DIALER_MODE that decide whether onViewCreated runs initCallMode or
         * initTransferMode.
         */
        const val MODE_CALL = 1
        const val MODE_TRANSPHONENUMBER = 2

        /**
         * Saved instance state keys for the typed number, the typed name and the contact-read
         * flag.
         */
        const val EXTRA_ENTERED_NAME = "EXTRA_ENTERED_NAME"
        const val EXTRA_ENTERED_PHONENUMBER = "EXTRA_ENTERED_PHONENUMBER"
        const val EXTRA_CANREADCONTACTS = "CAN_READ_CONTACTS"

        /**
         * Handles a keypad tap by inserting the button's character at the cursor and refreshing
         * the name, number and action button.
         */
        @Suppress("SpellCheckingInspection")
        private class NumberClickListener(phonenumber: TextView, name: TextView, fragment: DialerFragment) : OnClickListener {

            private val weakPhonenumber = WeakReference(phonenumber)
            private val weakName = WeakReference(name)
            private val weakFragment = WeakReference(fragment)

            /**
             * Returns quietly once any weakly held view or the fragment is gone, and any exception
             * during the edit is swallowed.
             */
            override fun onClick(v: View) {

                val numberView = weakPhonenumber.get() ?: return
                val name = weakName.get() ?: return
                val fragment = weakFragment.get() ?: return

                try {
                    val digits = getDigit(v)

                    // insert actual digits at current cursur position
                    val phonenumberText = numberView.editableText
                    // A cursor position of -1 means there is no selection in the buffer, so the
                    // text is appended and sanitized instead. For example, "12" with the cursor at
                    // 1 and a tap on 3 becomes "132".
                    val insertAt = Selection.getSelectionStart(phonenumberText)

                    // Inserting into editableText changes the shown text in place and keeps the
                    // cursor just after the inserted digit.
                    if (insertAt > -1) {
                        phonenumberText.insert(insertAt, digits)
                    } else {
                        numberView.text = (PhoneNumberUtils.sanitize(numberView.text.toString() + digits))
                    }

                    name.text = ""
                    // The old name is cleared first, then the lookup may set a new name and a
                    // normalised number, moving the cursor to the end.
                    fragment.loadContactInfoFromContactBook(numberView.text.toString())

                    // The action button is enabled exactly when the field has text, in both modes.
                    fragment.setTransferButtonEnabled(numberView.text.isNotEmpty())
                }
                catch (ignore: Exception) {
                }
            }

        }

        /**
         * The long-press counterpart of NumberClickListener; it is wired only to button 0, which
         * it turns into a plus sign.
         */
        @Suppress("SpellCheckingInspection")
        private class NumberLongClickListener(phoneNumber: TextView, calledName: TextView, dialerFragment: DialerFragment) : View.OnLongClickListener {

            private val weakPhonenumber = WeakReference(phoneNumber)
            private val weakName = WeakReference(calledName)
            private val weakFragment = WeakReference(dialerFragment)

            /**
             * Returns false when a weak reference is gone, so the system then treats the press as
             * unhandled; otherwise the press is consumed even if the edit failed.
             */
            override fun onLongClick(v: View): Boolean {

                val numberView = weakPhonenumber.get() ?: return false
                val name = weakName.get() ?: return false
                val fragment = weakFragment.get() ?: return false

                try {
                    val digit = getDigit(v, true)

                    // insert actual digits at current cursur position
                    val phonenumberText = numberView.editableText
                    val insertAt = Selection.getSelectionStart(phonenumberText)
                    if (insertAt > -1) {
                        phonenumberText.insert(insertAt, digit)
                    } else {
                        numberView.text = (PhoneNumberUtils.sanitize(numberView.text.toString() + digit))
                    }

                    name.text = ""
                    fragment.loadContactInfoFromContactBook(numberView.text.toString())

                    fragment.setTransferButtonEnabled(numberView.text.isNotEmpty())
                }
                catch (ignore: Exception) {
                }

                return true
            }
        }

        /**
         * Builds the fragment with its start number, mode and name as arguments; onViewCreated
         * reads them only on first creation.
         */
        fun newInstance(phoneNumberToCall: String, dialerMode: Int, name: String): DialerFragment {
            return DialerFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_NUMBER_TO_CALL, phoneNumberToCall)
                    putInt(EXTRA_DIALER_MODE, dialerMode)
                    putString(EXTRA_NAME, name)
                }
            }
        }

        /**
         * Builds a two-line label when sub is given, with sub smaller and recoloured, or otherwise
         * a single large, coloured symbol.
         */
        private fun getFormattedButtonText(main: String, sub: String = ""): SpannableStringBuilder {

            val text = if (sub.isNotEmpty()) "$main\n$sub" else main

            val str = SpannableStringBuilder(text)
            if (sub.isNotEmpty()) {
                // Index 2 skips the one-character main symbol and the newline. For example, "0"
                // with " + " gives "0\n + ", and the span covers indices 2 to 5, which is exactly
                // the sub text; sizes are in dip because the flag is true.
                str.setSpan(AbsoluteSizeSpan(16, true), 2, sub.length + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                str.setSpan(ForegroundColorSpan(-5987164), 2, sub.length + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
           } else {
                // The whole main text gets the larger 30 dip size and its own colour.
                str.setSpan(AbsoluteSizeSpan(30, true), 0, main.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                str.setSpan(ForegroundColorSpan(-14972984), 0, main.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            return str
        }

        /**
         * Maps a keypad button id to its character; button 0 gives a plus sign on a long press,
         * and any other id gives an empty string, which inserts nothing.
         */
        @Suppress("KDocUnresolvedReference", "MemberVisibilityCanBePrivate")
        fun getDigit(v: View, isLongClicked: Boolean = false): String {
            return when (v.id) {
                R.id.button_0 -> when (isLongClicked) {
                    true -> "+"
                    else -> "0"
                }
                R.id.button_1 -> "1"
                R.id.button_2 -> "2"
                R.id.button_3 -> "3"
                R.id.button_4 -> "4"
                R.id.button_5 -> "5"
                R.id.button_6 -> "6"
                R.id.button_7 -> "7"
                R.id.button_8 -> "8"
                R.id.button_9 -> "9"
                R.id.button_star -> "*"
                R.id.button_hash -> "#"
                else -> ""
            }
        }

        /**
         * Used both as the back stack name popped on home or transfer and as the tag by which
         * onOptionsItemSelected finds this fragment.
         */
        const val TAG: String = "com.ixdatix.Presentity.DIALER_FRAGMENT"
    }

    /**
     * The transfer-mode action button handler, which delivers the entered number to the
     * destination listener and closes the dialer.
     */
    private class HandleCallTransferClicked(phoneNumberCallback: PhonenumberSelectedListener?,
                                            fragment: DialerFragment,
                                            phoneNumber: TextView
        ) : OnClickListener {

        private val weakPhoneNumberCallback = WeakReference(phoneNumberCallback)
        private val weakFragment = WeakReference(fragment)
        private val weakPhoneNumber = WeakReference(phoneNumber)

        override fun onClick(v: View) {

            // Runs in the fragment's scope, so activity, lackDestination and clearCallInformation
            // refer to the fragment.
            weakFragment.get()?.apply {
                val phoneNumberTextView = weakPhoneNumber.get() ?: return

                // When the field is empty, lackDestination may fill in the last dialed number, and
                // the press ends here; a second press then transfers it.
                if (!lackDestination()) {

                    // Falls back to appUserMonitor when the host did not implement the listener or
                    // the reference was cleared.
                    val listener = weakPhoneNumberCallback.get()
                        ?: PresentityApplication.instance().appUserMonitor

                    val dialedNumber = phoneNumberTextView.text.toString()
                    // The raw text is stored unsanitized, which lets lackDestination offer it
                    // again later.
                    PresentitySettings.lastDialedNumber = dialedNumber

                    val sanitizedNumber = PhoneNumberUtils.sanitize(dialedNumber)

                    activity?.let {
                        // The dialer is popped before the fields are cleared and the listener is
                        // called, so the listener runs with this screen already leaving.
                        it.supportFragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }

                    // The number is read before the fields are cleared, because clearing empties
                    // the same text view.
                    clearCallInformation()

                    listener.onPhonenumberSelected(sanitizedNumber.toString())
                }
            }
        }
    }

    /**
     * Returns true when the sanitized field is empty, and first tries to fill the fields with the
     * last dialed number. For example, an empty field with a last number of "123" gets "123"
     * filled in, yet the method still returns true. The fill happens only if reading contacts is
     * permitted.
     */
    private fun lackDestination(): Boolean {
        val noDestination = (PhoneNumberUtils.sanitize(_binding.phoneNumber.text).isEmpty())
        if (noDestination) {
            // fetch phonenumber
            val lastCallNumber = PresentitySettings.lastDialedNumber
            if (lastCallNumber.isNotEmpty()) {
                loadContactInfoFromContactBook(lastCallNumber)
            }
        }
        return noDestination
    }

    /**
     * Posts to the main thread, and any failure while showing the dialog is swallowed.
     */
    private fun showConfirmCallDirectly() {

        Handler(Looper.getMainLooper()).post {
            try {
                activity?.apply {
                    val dialog = ConfirmChoiceDialogFragment.newInstance("", "Call failed", "Do you want to call directly instead?", null)
                    dialog.show(supportFragmentManager, "confirm_call_directly")
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Called from the keypad listeners, and overrides the state set by
     * selectCallProfileForThisDevice.
     */
    private fun setTransferButtonEnabled(state: Boolean) {

        _binding.action.isEnabled = state
    }

    /**
     * Handles a tap on the erase button: it deletes a selected range if there is one, otherwise
     * the last character, and clears the name in either case.
     */
    private class EraseClickListener(phoneNumber: TextView, name: TextView) : OnClickListener {

        private val weakPhoneNumber = WeakReference(phoneNumber)
        private val weakName = WeakReference(name)

        override fun onClick(v: View) {

            val numberView = weakPhoneNumber.get() ?: return
            val name = weakName.get() ?: return

            // A selection takes priority, so only the highlighted range is removed and the end of
            // the text is kept.
            if (TextViewHelper.haveSelectedText(numberView)) {
                try {
                    TextViewHelper.removeSelectedText(numberView)
                } catch (ignore: Exception) {}

                name.text = ""
                return
            }

            // remove last digit
            var addr = numberView.text.toString()
            // An empty field is left unchanged; otherwise one character goes, for example "0123"
            // becomes "012".
            if (addr.isNotEmpty()) {
                addr = addr.substring(0, addr.length - 1)
                numberView.setText(addr)
                name.text = ""
            }
        }
    }

    /**
     * Shows the profile spinner, titled according to whether the application runs as a gateway,
     * and wires the call button.
     */
    private fun initCallMode() {

        _binding.dialmode.visibility = View.VISIBLE
        _binding.dialmodeTitle.visibility = View.VISIBLE

        if (PresentityApplication.instance().isGateway()) {
            _binding.dialmodeTitle.text = getString(R.string.dialer_present_me_as)
        } else {
            _binding.dialmodeTitle.text = getString(R.string.select_dialtype_for_call)
        }

        _binding.action.apply {
            setOnClickListener(CallClick(this@DialerFragment))
            setBackgroundResource(R.drawable.call_button)
        }
    }

    /**
     * The call-mode action button handler.
     */
    private class CallClick(parent: DialerFragment) : OnClickListener {

        private val weakFragment = WeakReference(parent)

        override fun onClick(v: View) {
            val fragment = weakFragment.get() ?: return

            // The checks run in order: the diagnostic code first, then an empty destination;
            // either one ends the press before the permission check.
            if (fragment.getProcessDiagnosticCode()) return
            if (fragment.lackDestination()) return

            // calls allowed, or request the permission
            if (PresentityApplication.instance().allowMakeCalls || requestMakeCallsPermission(fragment)) {
                // A call starts only when calls are allowed, or when the permission request
                // reports a grant, and a profile is selected.
                fragment._selectedCallProfile?.let {
                    fragment.initCall(it)
                }
            }
        }

        /**
         * Only a DialerActivity host can request the permission; any other host gives false, so no
         * call is made.
         */
        private fun requestMakeCallsPermission(fragment: Fragment?): Boolean {
            val activity: PresentityFragmentActivityBase? = fragment?.activity as? DialerActivity
            return activity?.checkRequestCallPhonePermission(false) ?: false
        }
    }

    /**
     * A long press on erase clears both fields, skipping any view whose weak reference is gone,
     * and always consumes the press.
     */
    private class EraseLongClickListener(phoneNumber: TextView, name: TextView) :
        OnLongClickListener {

        private val weakPhoneNumber = WeakReference(phoneNumber)
        private val weakName = WeakReference(name)

        override fun onLongClick(v: View): Boolean {

            weakName.get()?.let {
                it.text = ""
            }
            weakPhoneNumber.get()?.let {
                it.text = ""
            }
            return true
        }
    }

    /**
     * Hides the profile spinner and wires the forward button.
     */
    private fun initTransferMode() {

        _binding.dialmode.visibility = View.GONE
        _binding.dialmodeTitle.visibility = View.GONE

        _binding.action.apply {
            // The callback is captured now, after onAttach has set it, and is held weakly by the
            // handler.
            setOnClickListener(HandleCallTransferClicked(_transferDestinationSelectedCallback, this@DialerFragment, _binding.phoneNumber))
            setBackgroundResource(R.drawable.forward_button)
        }
    }

    /**
     * Records the raw number as the last dialed number, then either dials directly for profile 0
     * or hands off to the dial progress dialog for any other profile.
     */
    private fun initCall(callProfile: CallProfile) {

        val destination: String = _binding.phoneNumber.text.toString()

        PresentitySettings.lastDialedNumber = destination

        when (callProfile.id) {

            0 -> {

                // Sanitizing happens before the fields are cleared, since clearing would empty the
                // source text.
                val sanitizedNumber = PhoneNumberUtils.sanitize(destination)

                clearCallInformation()

                IntentUtils.Calls.initCall(activity as Context, sanitizedNumber.toString())
            }
            else -> {

                // The fields are left filled here because onProgressDialogInitialized reads the
                // number from the field once the dialog is ready.
                DialProgressHandler.displayDialProgressDialog(requireActivity(), parentFragmentManager, this)
            }
        }
    }

    /**
     * Fills the fields from a contact picked in the picker. It needs contact-read permission, uses
     * only the first row, and swallows any failure.
     */
    private fun loadContactInfoFromContactBook(contactUri: Uri?) {

        contactUri?.let {
            if (!PermissionUtils.allowsContactRead(requireContext())) {
                return
            }

            try {
                // query the uri :)
                requireActivity().contentResolver.query(
                    contactUri, arrayOf(
                        CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.DISPLAY_NAME,
                        CommonDataKinds.Phone.TYPE), null, null, null
                )?.use { cursor ->

                    with(cursor) {
                        if (moveToFirst()) {
                            // Extract phone number.
                            var colIndex = getColumnIndex(CommonDataKinds.Phone.NUMBER)
                            var phoneNumber = -1
                            // All three indexes are read only when the number column exists, and
                            // the fields are set only when all three are found.
                            if (colIndex > -1) phoneNumber = getColumnIndex(CommonDataKinds.Phone.NUMBER)
                            var fullName = -1
                            if (colIndex > -1) fullName = getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)
                            var type = -1
                            if (colIndex > -1) type = getColumnIndex(CommonDataKinds.Phone.TYPE)
                            if (phoneNumber > -1 && fullName > -1 && type > -1) {
                                val number = getString(phoneNumber)
                                var name = getString(fullName)
                                val resType = getInt(type)
                                // A non-empty name gets the phone type label appended after a
                                // comma, for example "Ann" with a mobile type becomes "Ann, " plus
                                // that label.
                                if (name.isNotEmpty()) {
                                    name +=
                                        ", " + this@DialerFragment.getString(Phone.getTypeLabelResource(resType))
                                }
                                // Also moves the cursor to the end, so the next keypad tap
                                // appends.
                                setCallInformation(number, name)
                            }
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Looks up a typed or restored number in the contacts and shows the matching name. It does
     * nothing for an empty number or without contact-read permission.
     */
    private fun loadContactInfoFromContactBook(destination: String) {

        if (destination.isNotEmpty()) {
            if (!PermissionUtils.allowsContactRead(requireContext())) {
                return
            }

            // Starts with the typed number and no name, so a lookup with no match still rewrites
            // the number and clears the name.
            var phoneNumber: String = destination
            var subscriber = ""

            // When reading contacts has failed before, the query is skipped, and the number is
            // shown with an empty name.
            if (canReadContacts) {
                try {
                    // Encoding keeps characters such as the hash sign or a plus sign from breaking
                    // the filter path.
                    val filter = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(destination)
                    )

                    requireActivity().contentResolver.query(
                        filter, arrayOf(
                            ContactsContract.PhoneLookup.NUMBER,
                            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE
                        ), null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val colIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER)
                            var colIndexName = -1
                            if (colIndex > -1) colIndexName = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                            var colIndexType = -1
                            if (colIndex > -1) colIndexType = cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE)
                            if (colIndex > -1 && colIndexName > -1 && colIndexType > -1) {
                                phoneNumber = cursor.getString(colIndex)
                                subscriber = cursor.getString(colIndexName)
                                val type = cursor.getInt(colIndexType)
                                // The type label is appended in parentheses only when both the
                                // number and the name are non-empty, which differs from the
                                // picker's comma format.
                                if (phoneNumber.isNotEmpty() && subscriber.isNotEmpty()) {
                                    subscriber += (" ("
                                            + getString(Phone.getTypeLabelResource(type)) + ")")
                                }
                            }
                        }
                    }
                } catch (e: SecurityException) {
                    // The flag stops future queries for the life of the fragment and is also
                    // carried through saved state.
                    canReadContacts = false
                } catch (ex: Exception) {
                    // Other failures put the original number back in the field, and
                    // setCallInformation below then shows it with an empty name.
                    _binding.phoneNumber.text = destination
                }
            }

            // Reached after a match, a miss or a failure, so every lookup overwrites both fields.
            setCallInformation(phoneNumber, subscriber)
        }
    }

    /**
     * Overwrites both fields and moves the cursor to the end of the number.
     */
    private fun setCallInformation(phoneNumber: String, contact: String) {

        val callNumber = phoneNumber.ifEmpty { "" }
        val contactName = contact.ifEmpty { "" }

        _binding.phoneNumber.text      = callNumber
        _binding.calledName.text       = contactName

        // Keeps keypad inserts at the end after the field is replaced programmatically.
        TextViewHelper.moveCursorLast(_binding.phoneNumber)
    }

    /**
     * Empties both fields; initCall, the transfer handler and MEX status 0 call this after taking
     * the number they need.
     */
    private fun clearCallInformation() {

        _binding.phoneNumber.text      = ""
        _binding.calledName.text       = ""
    }

}
