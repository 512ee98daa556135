/*
 * Shows a form for creating or editing one diversion, filled from a view model whose ViewInfo
 * carries the code's allowed fields and defaults, the existing diversion, destination dynamic
 * fields and call profiles. The arguments choose create or edit mode; onViewCreated wires the
 * widget listeners, observes the view model's viewData and completed streams, and only then calls
 * init, so updateViews fills the widgets once data arrives. The from and to DateTime fields are
 * shared state that the pickers, the clamping helpers, the display code and the submit path all
 * read and write, and they stay null until updateViews sets them. User changes go through
 * setModified, which rebuilds the options menu; its divert, update and remove items call
 * createDiversion or deleteDiversion, which send the request through IntentUtils.Diversions and
 * set a pending flag. When the view model reports completion the activity finishes with RESULT_OK.
 */
package com.ixdatix.Presentity.diversion

import android.app.Activity
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.ixdatix.Presentity.DestinationDynamicFieldView
import com.ixdatix.Presentity.DestinationTypeStaticFieldView
import com.ixdatix.Presentity.DestinationTypeView
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.LeftAlignedSpinnerAdapter
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.helpers.PhoneNumberUtils
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.databinding.DateTimeBinding
import com.ixdatix.Presentity.dialogs.OneTextInputFragmentDialog
import com.ixdatix.Presentity.dialogs.PickDateDialog
import com.ixdatix.Presentity.dialogs.PickTimeDialog
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.livedata.reObserve
import com.ixdatix.Presentity.telephony.dialing.CallProfile
import java.util.Locale
import org.joda.time.DateTime

class DiversionEditFragment : Fragment() {

    companion object {
        /**
         * Argument bundle keys, used only inside this class. KEY_HVD_CODE_ID is read only in
         * create mode, and KEY_DIVERSION_ID only in edit mode when no DiversionInfo parcel was
         * given.
         */
        private const val KEY_HVD_CODE_ID = "1"
        private const val KEY_DIVERSION_ID = "2"
        private const val KEY_MODE = "3"
        private const val KEY_DIVERSION_INFO = "4"

        // mode constants
        private const val MODE_CREATE = 1
        /**
         * Values stored under KEY_MODE. Any other value makes onCreateOptionsMenu inflate no menu
         * and makes updateViews skip both mode branches, which leaves the from and to times null.
         */
        private const val MODE_EDIT = 2

        /**
         * Saved-state key for _modified, so a recreated fragment still shows the update item for a
         * form that had unsaved changes.
         */
        private const val KEY_MODIFIED = "MODIFIED"

        /**
         * Stores all three ints whatever the mode; onCreate then picks the code id or the
         * diversion id according to the mode. The mode constants are private, so callers outside
         * the class must pass their raw values.
         */
        fun newInstance(hvdCodeId: Int, diversionId: Int, mode: Int) : DiversionEditFragment {
            val frag = DiversionEditFragment()
            val args = Bundle()
            args.putInt(KEY_HVD_CODE_ID, hvdCodeId)
            args.putInt(KEY_DIVERSION_ID, diversionId)
            args.putInt(KEY_MODE, mode)
            frag.arguments = args
            return frag
        }

        /**
         * Edit-mode factory that carries the whole DiversionInfo. onCreate then leaves
         * _diversionId at 0 and hands the parcel to the view model's init.
         */
        fun newInstance(divInfo: DiversionInfo) : DiversionEditFragment {
            val frag = DiversionEditFragment()
            val args = Bundle()
            args.putParcelable(KEY_DIVERSION_INFO, divInfo)
            args.putInt(KEY_MODE, MODE_EDIT)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Assigned in onCreateView. Every helper below reads it directly, so none of them may run
     * before the view exists.
     */
    private lateinit var _binding: DateTimeBinding
    /**
     * Scoped to this fragment by viewModels(), so it survives configuration changes together with
     * the fragment.
     */
    private val _viewModel: DiversionEditViewModel by viewModels()
    private var _hvdCodeId = 0
    private var _diversionId = 0
    private var _currentMode = 0
    /**
     * Non-null only in edit mode, when the parcelable factory was used.
     */
    private var _diversionInfoIn: DiversionInfo? = null
    /**
     * Local times for the diversion window. In create mode they come from the code's defaults and
     * in edit mode from the diversion's server times. The picker dialogs and the update helpers
     * dereference them with !!, relying on updateViews having run first.
     */
    private var _fromDateTime: DateTime? = null
    private var _toDateTime: DateTime? = null
    /**
     * Latest data from the view model. Menu preparation, the checkbox and spinner listeners and
     * the submit path all read it.
     */
    private var _viewData: ViewInfo? = null
    /**
     * True once the user has changed the form. It controls whether the update menu item is visible
     * and whether createDiversion proceeds in edit mode.
     */
    private var _modified = false
    private var _destinationTypeAdapter: ArrayAdapter<DestinationTypeView?>? = null
    /**
     * Created once and reused on later fills, so the destination type listener can compare the
     * selected item against these exact entries.
     */
    private var _destinationTypeVoicemail: DestinationTypeStaticFieldView? = null
    private var _destinationTypeOther: DestinationTypeStaticFieldView? = null
    /**
     * Holds CallProfile objects; addDiversion reads the choice back by casting the spinner's
     * selectedItem.
     */
    private var _callProfilesAdapter: ArrayAdapter<Any>? = null
    /**
     * Set just before a remove, add or update request is sent, and from then on it blocks repeat
     * submissions. Within this class it is cleared only when sending throws.
     */
    private var _hasPendingTransaction = false
    /**
     * Stays true until the first onItemSelected callback, which is the selection made in code
     * while the spinner is filled.
     */
    private var _destinationTypeFirstSelect = true
    private var _callProfileFirstSelect = true
    /**
     * -1 means no position has been reported yet, so the first report can never count as a repeat.
     */
    private var _destinationTypeLastPosition = -1
    private var _callProfileLastPosition = -1
    /**
     * Both are read from the activity's intent in onCreate. The extension defaults to an empty
     * string and the id to -1; addDiversion treats only ids above 0 as another user.
     */
    private var _userExtension = ""
    private var _userId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val act = requireActivity()

        // Restored from saved state. getBoolean returns false when the key is absent, so a fresh
        // start begins unmodified.
        _modified =
            savedInstanceState != null && savedInstanceState.getBoolean(KEY_MODIFIED)

        // The mode decides which id is read. In create mode the diversion id and info stay at 0
        // and null; in edit mode the code id stays at 0.
        arguments?.let {
            _currentMode = it.getInt(KEY_MODE)
            if (_currentMode == MODE_CREATE) {
                _hvdCodeId = it.getInt(KEY_HVD_CODE_ID)
            } else if (_currentMode == MODE_EDIT) {
                _diversionInfoIn = it.getParcelable(KEY_DIVERSION_INFO)
                // Falls back to looking up the diversion by id only when no parcel was supplied.
                if (_diversionInfoIn == null) {
                    _diversionId = it.getInt(KEY_DIVERSION_ID)
                }
            }
        }

        activity?.setTitle(R.string.diversion_info_title)

        // Created here, but attached to the spinner in onViewCreated only when the call-profile
        // feature is supported.
        _callProfilesAdapter = LeftAlignedSpinnerAdapter(
            act, android.R.layout.simple_spinner_item, android.R.id.text1)
        _callProfilesAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Identifies whose diversions are edited. These values are passed to the view model's init
        // and to every add or update request.
        val intent = requireActivity().intent
        _userExtension = intent.getStringExtra(
            "extra.user_extension", "")
        _userId = intent.getIntExtra(
            "extra.user_id", -1)

        // Enables the mode-specific options menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DateTimeBinding.inflate(
            inflater, container, false)
        return _binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = _binding

        // The code row only shows the code name. setAllowEditDiversion later toggles its enabled
        // state but never makes it clickable.
        binding.codeLayout.isClickable = false

        // The four date and time pickers read _fromDateTime and _toDateTime, which updateViews
        // sets once view data arrives.
        binding.fromDateLayout.setOnClickListener {
            displayFromDateDialog()
        }
        binding.fromTimeLayout.setOnClickListener {
            displayFromTimeDialog()
        }

        binding.toDateLayout.setOnClickListener {
            displayToDateDialog()
        }
        binding.toTimeLayout.setOnClickListener {
            displayToTimeDialog()
        }

        // The row and the text both open the same message dialog, so a tap on either one edits the
        // message.
        binding.messageLayout.setOnClickListener { displayMessageDialog() }
        binding.txtMessage.setOnClickListener { displayMessageDialog() }

        // Starts empty. populateDestinationTypeSpinner fills it when view data arrives, and its
        // first programmatic selection is ignored by the listener.
        _destinationTypeAdapter = ArrayAdapter(requireContext().applicationContext,
            android.R.layout.simple_spinner_item, android.R.id.text1)
        _destinationTypeAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        binding.destinationType.adapter = _destinationTypeAdapter
        binding.destinationType.onItemSelectedListener = _destinationTypeOnItemSelectedListener

        val app = PresentityApplication.instance()
        // Without the feature the profile spinner never gets an adapter. Its selectedItem is then
        // null, and addDiversion sends a null profile id.
        if (app.supportsFeatureDivertWithCallProfile()) {
            binding.callProfileSpinner.adapter = _callProfilesAdapter
            binding.callProfileSpinner.onItemSelectedListener = _callProfileSelectionChangedListener
        } else {
            binding.callProfileLayout.visibility = View.GONE
        }

        // Checking open phone hides the destination type row, hides the destination row and clears
        // its text. Unchecking shows the type row again but leaves the destination row hidden
        // until the type listener shows it for Other.
        binding.chkOpenPhone.setOnCheckedChangeListener { _, isChecked ->
            binding.destinationTypeLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
            if (isChecked)
                binding.destinationLayout.visibility = View.GONE

            if (isChecked) // reset destination
                binding.txtDestination.text = ""

            setModified(true)
        }

        binding.divertMobileDevice.setOnCheckedChangeListener { _, _ ->
            setModified(true)
        }

        binding.divertDirectDevice.setOnCheckedChangeListener { _, _ ->
            setModified(true)
        }

        // If the current text equals the default voicemail label (ignoring case), the dialog opens
        // empty instead of prefilled with that label.
        binding.destinationLayout.setOnClickListener {
            var curValue : String? = binding.txtDestination.text.toString()
            if (curValue!!.equals(getString(R.string.date_time_destination_default_voicemail), true))
                curValue = null

            val dialog = OneTextInputFragmentDialog.newInstance(
                R.string.date_time_destination,
                R.string.date_time_destination_dialog_caption, curValue)

            dialog.setOneTextDialogButtonClickListener(object : OneTextInputFragmentDialog.OneTextDialogButtonClickListener {
                override fun onSubmitClicked(text: String) {
                    binding.txtDestination.text = text
                    setModified(true)
                }
            })
            dialog.show(this.parentFragmentManager, "otherPartyNumber")
        }

        binding.openPhoneLayout.setOnClickListener {
            binding.chkOpenPhone.toggle()
        }

        binding.continuosLayout.setOnClickListener {
            binding.chkContinuos.toggle()
        }

        // Set here from the setting; updateViews repeats the same decision in both modes.
        binding.devicesLayout.visibility =
            if (app.settings.allowDivertSpecificDevices) View.VISIBLE else View.GONE

        // Continuous and next working day are handled as exclusive choices. Checking one hides the
        // end date and time rows and unchecks the other. Unchecking restores those rows only if
        // the code allows them, and does so only once code info is loaded.
        binding.chkContinuos.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.toDateLayout.visibility = View.GONE
                binding.toTimeLayout.visibility = View.GONE
                binding.chkNextWorkingDay.isChecked = false
            } else {
                if (_viewData?.hvdCodeInfo != null) {
                    val code = _viewData?.hvdCodeInfo
                    binding.toDateLayout.visibility = if (code!!.allowToDate) View.VISIBLE else View.GONE
                    binding.toTimeLayout.visibility = if (code.allowToTime) View.VISIBLE else View.GONE
                }
            }
            setModified(true)
        }

        binding.nextWorkingDayLayout.setOnClickListener {
            binding.chkNextWorkingDay.toggle()
        }

        binding.chkNextWorkingDay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.toDateLayout.visibility = View.GONE
                binding.toTimeLayout.visibility = View.GONE
                binding.chkContinuos.isChecked = false
            } else {
                if (_viewData?.hvdCodeInfo != null) {
                    val code = _viewData?.hvdCodeInfo
                    binding.toDateLayout.visibility = if (code!!.allowToDate) View.VISIBLE else View.GONE
                    binding.toTimeLayout.visibility = if (code.allowToTime) View.VISIBLE else View.GONE
                }
            }
            setModified(true)
        }

        val act = requireActivity()

        // Each emission goes to updateViews, which stores the data and rebuilds the form from it.
        _viewModel.viewData.reObserve(viewLifecycleOwner) {
            updateViews(it)
        }

        // A true value means the request finished, so the activity closes with RESULT_OK, as the
        // home button also does.
        _viewModel.completed.reObserve(viewLifecycleOwner) {
            if (it) {
                act.setResult(Activity.RESULT_OK)
                act.finish()
            }
        }

        // Called after both observers are registered, so the first data the view model delivers is
        // handled. The ids that do not apply to the current mode are passed as 0 or null.
        _viewModel.init(
            _hvdCodeId, _diversionId, _diversionInfoIn, _userId, _userExtension)
    }

    private fun setPendingTransaction(pending: Boolean) {
        _hasPendingTransaction = pending
    }

    /**
     * Returns early when the state is unchanged, which avoids rebuilding the menu. Otherwise the
     * menu is invalidated, so onPrepareOptionsMenu recomputes the update item's visibility.
     */
    fun setModified(modified: Boolean) {
        if (_modified == modified)
            return

        _modified = modified

        requireActivity().invalidateOptionsMenu() // change in modified status need to refresh options menu
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Create mode shows the divert item, edit mode shows update and remove. Each item's
        // visibility is set later in onPrepareOptionsMenu.
        when (_currentMode) {
            MODE_CREATE -> inflater.inflate(R.menu.diversion_create_menu, menu)
            MODE_EDIT -> inflater.inflate(R.menu.diversion_edit_menu, menu)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Until the view model delivers a diversion, the items keep their inflated visibility. In
        // create mode this return is always taken once the diversion is null.
        val diversionInfo = _viewData?.diversionInfo ?: return

        val removeMenu = menu.findItem(R.id.remove)
        removeMenu?.isVisible = diversionInfo.isRemovable

        val updateMenu = menu.findItem(R.id.update)
        // Update is shown only for a modifiable diversion with unsaved changes. For example, after
        // loadDiversionForEdit resets _modified it stays hidden until the first user edit.
        updateMenu?.isVisible = diversionInfo.isModifiable && _modified
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Divert and update share createDiversion; addDiversion then picks add or update from
            // the mode. These items fall through to the superclass result, while home returns true
            // itself.
            R.id.divert, R.id.update -> createDiversion()
            R.id.remove -> deleteDiversion()
            android.R.id.home -> {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A null value is ignored. Data without code info is stored, so the menu and listeners can
     * read the diversion, but the form is left untouched. Otherwise it sets which rows the code
     * allows, applies the mode-specific values, and then shows the times and fills both spinners.
     */
    private fun updateViews(data: ViewInfo?) {
        if (data == null)
            return

        _viewData = data

        val hvdCodeInfo = data.hvdCodeInfo ?: return

        _binding.fromDateLayout.visibility = if (hvdCodeInfo.allowFromDate) View.VISIBLE else View.GONE
        _binding.fromTimeLayout.visibility = if (hvdCodeInfo.allowFromTime) View.VISIBLE else View.GONE

        _binding.toDateLayout.visibility = if (hvdCodeInfo.allowToDate) View.VISIBLE else View.GONE
        _binding.toTimeLayout.visibility = if (hvdCodeInfo.allowToTime) View.VISIBLE else View.GONE

        _binding.continuosLayout.visibility =
            if (hvdCodeInfo.allowContinuos) View.VISIBLE else View.GONE

        _binding.nextWorkingDayLayout.visibility =
            if (hvdCodeInfo.allowNextWorkingDay) View.VISIBLE else View.GONE

        _binding.openPhoneLayout.visibility =
            if (hvdCodeInfo.allowOpen) View.VISIBLE else View.GONE

        when (_currentMode) {
            MODE_CREATE -> {

                _binding.txtHvdCode.text = hvdCodeInfo.name
                _binding.chkContinuos.isChecked = hvdCodeInfo.isDefaultContinuos
                _binding.chkNextWorkingDay.isChecked = hvdCodeInfo.isDefaultNextWorkingDay
                // Setting the checkbox fires its listener only when the state actually changes, so
                // the end rows are hidden here directly as well.
                if (hvdCodeInfo.isDefaultNextWorkingDay) {
                    _binding.toDateLayout.visibility = View.GONE
                    _binding.toTimeLayout.visibility = View.GONE
                }
                _binding.chkOpenPhone.isChecked = hvdCodeInfo.isDefaultOpen

                val app = PresentityApplication.instance()
                if (app.settings.allowDivertSpecificDevices) {
                    _binding.divertDirectDevice.isChecked = hvdCodeInfo.defaultDivertFixedDevices
                    _binding.divertMobileDevice.isChecked = hvdCodeInfo.defaultDivertMobileDevices
                    _binding.devicesLayout.visibility = View.VISIBLE
                } else {
                    _binding.devicesLayout.visibility = View.GONE
                }

                try {
                    // From is now, and to is now plus the code's default days, hours and minutes,
                    // with seconds zeroed. For example, with defaults of 1 day, 2 hours and 0
                    // minutes at 09:15:42, to becomes 11:15:00 on the next day. A failure is
                    // logged and the times may stay null.
                    _fromDateTime = DateTime.now()
                    _toDateTime = DateTime.now().plusDays(hvdCodeInfo.defaultNumDays).plusHours(hvdCodeInfo.defaultNumHours)
                        .plusMinutes(hvdCodeInfo.defaultNumMinutes).withSecondOfMinute(0)
                } catch (e: Exception) {
                    Log.e("DiversionEditFragment", Log.getStackTraceString(e))
                }
            }
            MODE_EDIT -> loadDiversionForEdit()
        }

        // Runs for both modes after the times have been set.
        displayDiversionDates()
        populateCallProfilesSpinner(data.callProfiles)
        populateDestinationTypeSpinner(data.dynamicFields)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_MODIFIED, _modified)
        super.onSaveInstanceState(outState)
    }

    /**
     * Keeps the current end date and replaces only the hour and minute, with seconds zeroed.
     * Nothing is checked against now or the start here; createDiversion rejects a past end time at
     * submit.
     */
    private fun updateToTime(date: DateTime) {
        _toDateTime = DateTime(
            _toDateTime!!.year, _toDateTime!!.monthOfYear, _toDateTime!!.dayOfMonth,
            date.hourOfDay, date.minuteOfHour, 0)
        displayDiversionDates()
    }

    /**
     * Combines the picked date with the current end time. A date before now is moved to today with
     * the same clock time. For example, yesterday at 08:00 becomes today at 08:00, which may still
     * be in the past when the picker is used after 08:00.
     */
    private fun updateToDate(date: DateTime) {
        val newDate = DateTime(
            date.year, date.monthOfYear, date.dayOfMonth,
            _toDateTime!!.hourOfDay, _toDateTime!!.minuteOfHour, 0
        )

        val now = DateTime.now()

        // if newDate is before now, move it to today
        _toDateTime = if (newDate.isBefore(now))
            newDate.withDate(now.year, now.monthOfYear, now.dayOfMonth)
        else
            newDate

        displayDiversionDates()
    }

    /**
     * Replaces the start's hour and minute. If the start now falls after the end, the end becomes
     * start plus the code's default return seconds; with 3600 seconds, a start of 15:00 and an end
     * of 14:00 give an end of 16:00. The start is then clamped to now.
     */
    private fun updateFromTime(date: DateTime) {
        _fromDateTime = DateTime(
            _fromDateTime!!.year, _fromDateTime!!.monthOfYear,
            _fromDateTime!!.dayOfMonth, date.hourOfDay, date.minuteOfHour, 0)
        if (_fromDateTime!!.isAfter(_toDateTime)) {
            if (_viewData?.hvdCodeInfo != null) {
                _toDateTime = _fromDateTime!!.plusSeconds(_viewData!!.hvdCodeInfo!!.defaultReturnTimeInSeconds)
            }
        }
        ensureValidDiversionTimePeriod()
        displayDiversionDates()
    }

    /**
     * Replaces the start's date but keeps its time, then clamps it so it is neither in the past
     * nor after the end.
     */
    private fun updateFromDate(date: DateTime) {
        _fromDateTime = DateTime(
            date.year, date.monthOfYear, date.dayOfMonth,
            _fromDateTime!!.hourOfDay, _fromDateTime!!.minuteOfHour, 0)
        ensureValidDiversionTimePeriod()
        displayDiversionDates()
    }

    /**
     * Dates go through DateHelper relative to now. Times use a 12-hour or 24-hour pattern that
     * follows the device setting. A null time leaves its text unchanged.
     */
    private fun displayDiversionDates() {
        val date = _fromDateTime
        val act = requireActivity()
        val is24HourView = DateFormat.is24HourFormat(act)
        val timeFormat = DateHelper.getTimeFormat(is24HourView)
        val now = DateTime.now()
        if (date != null) {
            _binding.txtFromDate.text = DateHelper.getDateString(act, now, date)
            _binding.txtFromTime.text = date.toString(timeFormat)
        }

        val toDate = _toDateTime
        if (toDate != null) {
            _binding.txtToDate.text = DateHelper.getDateString(act, now, toDate)
            _binding.txtToTime.text = toDate.toString(timeFormat)
        }
    }

    /**
     * Does nothing until code info is loaded. A past start is moved to now, and an end before the
     * start becomes start plus the default return seconds. For example, a start of 08:00 with now
     * at 09:30 becomes 09:30, and an end of 09:00 then becomes 09:30 plus that offset.
     */
    private fun ensureValidDiversionTimePeriod() {
        if (_viewData?.hvdCodeInfo != null) {
            val code = _viewData?.hvdCodeInfo

            if (_fromDateTime!!.isBefore(DateTime.now())) {
                _fromDateTime = DateTime.now()
            }

            if (_fromDateTime!!.isAfter(_toDateTime)) {
                _toDateTime = _fromDateTime!!.plusSeconds(code!!.defaultReturnTimeInSeconds)
            }
        }
    }

    /**
     * Prefills the dialog with the current message. On submit the text is shown and the form is
     * marked modified.
     */
    private fun displayMessageDialog() {
        val otherPartyNumber: String = _binding.txtMessage.text.toString()
        val dialog = OneTextInputFragmentDialog.newInstance(R.string.diversion_message,
            R.string.message_dialog_caption, otherPartyNumber,
            2, 1)

        dialog.setOneTextDialogButtonClickListener(object: OneTextInputFragmentDialog.OneTextDialogButtonClickListener {
                override fun onSubmitClicked(text: String) {
                    _binding.txtMessage.text = text
                    setModified(true)
                }
            })

        dialog.show(parentFragmentManager, "message")
    }

    /**
     * The picker opens on the current start date. The chosen date goes through updateFromDate, so
     * the clamping runs before the form is marked modified.
     */
    private fun displayFromDateDialog() {
        val dialog = PickDateDialog.newInstance(
            _fromDateTime!!.year, _fromDateTime!!.monthOfYear, _fromDateTime!!.dayOfMonth)

        dialog.setDateSetListener(object : PickDateDialog.DateSetListener {
            override fun onDateSet(date: DateTime) {
                updateFromDate(date)
                setModified(true)
            }
        })

        dialog.show(this.parentFragmentManager, "fromDate")
    }

    /**
     * Opens on the current end date. The result passes through updateToDate, which moves a past
     * date to today.
     */
    private fun displayToDateDialog() {
        val dialog = PickDateDialog.newInstance(
            _toDateTime!!.year, _toDateTime!!.monthOfYear, _toDateTime!!.dayOfMonth)

        dialog.setDateSetListener(object : PickDateDialog.DateSetListener {
            override fun onDateSet(date: DateTime) {
                updateToDate(date)
                setModified(true)
            }
        })

        dialog.show(this.parentFragmentManager, "toDate")
    }

    /**
     * Opens on the end time, using the device's 12-hour or 24-hour style. createDiversion also
     * reopens this picker when the end time is rejected.
     */
    private fun displayToTimeDialog() {
        val is24HourView = DateFormat.is24HourFormat(requireContext())
        val dialog = PickTimeDialog.newInstance(
            _toDateTime!!.hourOfDay, _toDateTime!!.minuteOfHour, is24HourView)

        dialog.setTimeSetListener(object : PickTimeDialog.TimeSetListener {
            override fun onTimeSet(date: DateTime) {
                updateToTime(date)
                setModified(true)
            }
        })

        dialog.show(this.parentFragmentManager, "toTime")
    }

    private fun displayFromTimeDialog() {
        val is24HourView = DateFormat.is24HourFormat(requireContext())
        val dialog = PickTimeDialog.newInstance(
            _fromDateTime!!.hourOfDay, _fromDateTime!!.minuteOfHour, is24HourView)
        dialog.setTimeSetListener(object : PickTimeDialog.TimeSetListener {
            override fun onTimeSet(date: DateTime) {
                updateFromTime(date)
                setModified(true)
            }
        })
        dialog.show(this.parentFragmentManager, "fromTime")
    }

    /**
     * Ignored while a request is pending, and returns without setting the flag when no diversion
     * is loaded. This one-argument intent lookup gives null for a missing extension, unlike the
     * defaulted read in onCreate.
     */
    private fun deleteDiversion() {
        if (_hasPendingTransaction)
            return

        val extn = requireActivity().intent.getStringExtra("extra.user_extension")
        val diversionInfo = _viewData?.diversionInfo ?: return
        setPendingTransaction(true)
        IntentUtils.Diversions.remove(requireContext().applicationContext,
            diversionInfo.id, extn)
    }

    private fun createDiversion() {

        // Because && binds tighter than ||, this reads as: in edit mode without changes, or
        // whenever a request is already pending, do nothing.
        if (_currentMode == MODE_EDIT && !_modified || _hasPendingTransaction) {
            return
        }

        try {

            // End-time checks apply only when the diversion has an end. Continuous and next
            // working day send no end date or time.
            if (!_binding.chkContinuos.isChecked // if not set to 'indefinite', validate fields
                && !_binding.chkNextWorkingDay.isChecked) {

                // An end time in the past is rejected with a toast, and the end-time picker
                // reopens so the user can correct it.
                if (_toDateTime!!.isBeforeNow) {

                    Toast.makeText(activity,
                        getString(R.string.divert_error_invalid_to_time), Toast.LENGTH_LONG).show()

                    displayToTimeDialog()
                    return
                } else {
                    // make sure the end time is not the current time
                    if (DateHelper.representSameTime(DateTime.now(), _toDateTime, false)) {

                        Toast.makeText(activity,
                            getString(R.string.divert_error_invalid_to_time), Toast.LENGTH_LONG).show()

                        displayToTimeDialog()
                        return
                    }
                }
            }

            // Cleared before sending, so the update item hides and a second tap in edit mode
            // returns early. An exception caught below clears the pending flag but leaves
            // _modified false.
            setModified(false)

            addDiversion()
        } catch (e: Exception) {
            Log.e("DiversionEditFragment", Log.getStackTraceString(e))
            setPendingTransaction(false)
        }
    }

    /**
     * Formats each allowed field as digits: dates as %04d%02d%02d and times as %02d%02d, so 9:05
     * becomes 0905. A field the code does not allow is sent as an empty string.
     */
    private fun addDiversion() {

        setPendingTransaction(true)

        val hvdCode = _viewData?.hvdCodeInfo
        val diversionInfo = _viewData?.diversionInfo

        // Settings are loaded fresh here for the extension length, the dial prefix and the message
        // visibility rule.
        val settings = PresentitySettings.load(PresentityApplication.instance())
        val allowFrom = hvdCode!!.allowFromDate
        var fromDate = if (allowFrom) {
            String.format(
                Locale.getDefault(), "%04d%02d%02d",
                _fromDateTime!!.year, _fromDateTime!!.monthOfYear, _fromDateTime!!.dayOfMonth)
        } else {
            ""
        }

        var fromTime = if (hvdCode.allowFromTime) {
            String.format(
                Locale.getDefault(), "%02d%02d",
                _fromDateTime!!.hourOfDay, _fromDateTime!!.minuteOfHour)
        } else {
            ""
        }

        var toDate = if (hvdCode.allowToDate) {
            String.format(
                Locale.getDefault(), "%04d%02d%02d",
                _toDateTime!!.year, _toDateTime!!.monthOfYear, _toDateTime!!.dayOfMonth)
        } else {
            ""
        }

        var toTime = if (hvdCode.allowToTime) {
            String.format(
                Locale.getDefault(), "%02d%02d",
                _toDateTime!!.hourOfDay, _toDateTime!!.minuteOfHour)
        } else {
            ""
        }

        // Each option counts only when the code allows it and its checkbox is checked, so a hidden
        // but checked box sends false.
        val openPhone = hvdCode.allowOpen && _binding.chkOpenPhone.isChecked

        val nextWorkingDay = hvdCode.allowNextWorkingDay && _binding.chkNextWorkingDay.isChecked
        if (nextWorkingDay) { // end date/time not needed for next working day, remove it
            toDate = ""
            toTime = ""
        }

        val continuos = hvdCode.allowContinuos && _binding.chkContinuos.isChecked
        if (continuos) // end date/time not needed for indef, remove it
        {
            toDate = ""
            toTime = ""
        }

        var dest = ""
        // The typed destination is used only while its row is visible. It is sanitized and
        // prefixed when it is longer than an extension: with an extension length of 4, 1234 is
        // kept as it is and 0123456789 gets the external dial prefix. Otherwise the selected type
        // decides; voicemail and Other leave dest empty.
        if (_binding.destinationLayout.visibility != View.GONE) {
            dest = PhoneNumberUtils.sanitize(_binding.txtDestination.text).toString()
            if (dest.isNotEmpty()) {
                // if length greater than extension, then make dest a long form number
                if (dest.length > settings.extensionLength)
                    dest = settings.externalDialPrefix + dest
            }
        } else {
            val view = _binding.destinationType.selectedItem as DestinationTypeView
            if (view is DestinationDynamicFieldView) {
                dest = PhoneNumberUtils.sanitize(view.dynamicField.dialableNumber).toString()
            }
        }

        // For the user's own diversion, the message is sent only when non-empty. For another user
        // it is sent only when the setting allows, even if empty. In every other case it is null.
        val otherUser = _userId > 0
        var message: String? = null
        if (_binding.txtMessage.text.isNotEmpty() && !otherUser
                || otherUser && settings.allowSeeOthersInterceptionMessages) {
            message = _binding.txtMessage.text.toString()
        }

        // Stays 0 unless the devices setting is on. With both devices checked it becomes 0x30.
        var divertFlags = 0
        if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
            if (_binding.divertDirectDevice.isChecked) {
                divertFlags = divertFlags or 0x10
            }
            if (_binding.divertMobileDevice.isChecked) {
                divertFlags = divertFlags or 0x20
            }
        }

        // Null when the profile spinner has no adapter or no selection, so no profile id is sent.
        val callProfile: CallProfile? = _binding.callProfileSpinner.selectedItem as CallProfile?
        try {
            when (_currentMode) {
                MODE_CREATE -> IntentUtils.Diversions.add(requireContext().applicationContext,
                    _userExtension, _userId, hvdCode.hvdCodeId, fromDate, fromTime, toDate, toTime,
                    openPhone, dest, nextWorkingDay, continuos, message, divertFlags, callProfile?.profileId)
                MODE_EDIT -> {
                    IntentUtils.Diversions.update(requireContext().applicationContext,
                        _userExtension, _userId, diversionInfo!!.id, hvdCode.hvdCodeId,
                        fromDate, fromTime, toDate, toTime, openPhone, dest, nextWorkingDay,
                        continuos, message, divertFlags, callProfile?.profileId)
                }
            }
        } catch (e: Exception) {
            // A failed send clears the pending flag, so the user can submit again.
            setPendingTransaction(false)
        }
    }

    /**
     * Converts the diversion's server time strings to local times with the configured UTC offset,
     * then copies its flags, options and message into the form.
     */
    private fun loadDiversionForEdit() {
        val diversionInfo = _viewData?.diversionInfo ?: return

        val utcOffset = PresentitySettings.utcOffset
        _fromDateTime = DateHelper.convertFromServerTimeToLocalTime(
            diversionInfo.fromDateTimeString(), utcOffset)
        _toDateTime = DateHelper.convertFromServerTimeToLocalTime(
            diversionInfo.endDateTimeString(), utcOffset)

        if (!diversionInfo.isModifiable) { // means time details greyed out, hide continuos and next working day if not saved on this value
            if (!diversionInfo.isContinuos) {
                _binding.continuosLayout.visibility = View.GONE
                _binding.chkContinuos.visibility = View.GONE
            }
            if (!diversionInfo.isUntilNextWorkingDay) {
                _binding.chkNextWorkingDay.visibility = View.GONE
                _binding.nextWorkingDayLayout.visibility = View.GONE
            }
        }

        val app = PresentityApplication.instance()
        if (app.settings.allowDivertSpecificDevices) {
            // Device checkboxes are decoded from the diversion's flags by DiversionInfo's helpers.
            _binding.divertDirectDevice.isChecked = DiversionInfo.isFixedDiverted(diversionInfo.flags)
            _binding.divertMobileDevice.isChecked = DiversionInfo.isMobileDiverted(diversionInfo.flags)
            _binding.devicesLayout.visibility = View.VISIBLE
        } else {
            _binding.devicesLayout.visibility = View.GONE
        }

        // These assignments fire the checkbox listeners, which call setModified(true) whenever a
        // state changes; the flag is therefore reset at the end of this method.
        _binding.chkOpenPhone.isChecked = diversionInfo.isOpenPhone
        _binding.chkContinuos.isChecked = diversionInfo.isContinuos
        _binding.chkNextWorkingDay.isChecked = diversionInfo.isUntilNextWorkingDay
        _binding.txtHvdCode.text = _viewData?.hvdCodeInfo?.name.orEmpty()

        val allowEdit = diversionInfo.isModifiable // enable or disable edit functionality
        setAllowEditDiversion(allowEdit)

        _binding.txtMessage.text = diversionInfo.message

        _modified = false // reset modified flag to false
        requireActivity().invalidateOptionsMenu() // initially options menu was rendered before, to show/hide (remove/update) button
    }

    /**
     * Voicemail and dynamic-field types hide and clear the typed destination; a dynamic field
     * supplies its own number at submit. Other shows the row and, when a diversion is loaded,
     * restores its destination; in create mode the text stays unchanged.
     */
    private val _destinationTypeOnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>, view: View?, position: Int, id: Long
        ) {
            val destType =
                parent.getItemAtPosition(position) as DestinationTypeView
            if (destType == _destinationTypeVoicemail) {
                _binding.destinationLayout.visibility = View.GONE
                _binding.txtDestination.text = ""
            } else if (destType == _destinationTypeOther) {
                _binding.destinationLayout.visibility = View.VISIBLE
                _viewData?.diversionInfo?.let { diversionInfo ->
                    _binding.txtDestination.text = diversionInfo.destination
                }
            } else if (destType is DestinationDynamicFieldView) {
                _binding.destinationLayout.visibility = View.GONE
                _binding.txtDestination.text = ""
            }
            // The first selection is the one made in code by selectDestinationType while the
            // spinner is filled, so it is not counted as a user change. Later selections mark the
            // form modified; the spinner reporting the same position again is no change either.
            val repeated = position == _destinationTypeLastPosition
            _destinationTypeLastPosition = position
            if (_destinationTypeFirstSelect || repeated) {
                _destinationTypeFirstSelect = false
                return
            }
            setModified(true)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    /**
     * Clears the list and adds each profile. The entry whose id matches, ignoring case, is
     * selected: the code's default in create mode or the diversion's profile in edit mode. No
     * match leaves the spinner's default position.
     */
    private fun populateCallProfilesSpinner(profiles: List<CallProfile>) {

        _callProfilesAdapter?.clear()

        if (profiles.any()) {

            val currentProfileId = (if (_currentMode == MODE_CREATE)
                _viewData?.hvdCodeInfo?.callProfileId
            else
                _viewData?.diversionInfo?.callProfileId)

            for ((pos, profile) in profiles.withIndex()) {
                _callProfilesAdapter?.add(profile)
                if (currentProfileId?.equals(profile.profileId, true) == true)
                    _binding.callProfileSpinner.setSelection(pos, false)
            }
        }
    }

    /**
     * Voicemail is always added first, and Other second only when the setting allows it. Each
     * dynamic field then gets its own entry before the matching entry is selected.
     */
    private fun populateDestinationTypeSpinner(dynamicFields: List<DynamicField>?) {

        if (_destinationTypeVoicemail == null) {
            _destinationTypeVoicemail = DestinationTypeStaticFieldView(
                getString(R.string.destination_type_voicemail))
        }
        _destinationTypeAdapter?.add(_destinationTypeVoicemail)

        if (PresentityApplication.instance().settings.allowDivertToOtherDestination) {
            if (_destinationTypeOther == null) {
                _destinationTypeOther = DestinationTypeStaticFieldView(
                    getString(R.string.destination_type_other_specific))
            }

            _destinationTypeAdapter?.add(_destinationTypeOther)
        }

        if (dynamicFields != null) {
            for (field in dynamicFields) {
                _destinationTypeAdapter?.add(DestinationDynamicFieldView(field))
            }
        }

        selectDestinationType()
    }

    /**
     * Tries in order: an empty destination or the user's voicemail address (ignoring case) picks
     * voicemail; then a dynamic field whose number equals it exactly; then one whose number ends
     * with it; then Other if allowed; and finally voicemail. For example, a destination of 5678
     * matches a field numbered 0125678 in the second pass.
     */
    private fun selectDestinationType() {
        val destination = _viewData?.diversionInfo?.destination.orEmpty()
        val app = PresentityApplication.instance()
        if (destination.isEmpty() || destination.equals(app.myVoicemailAddress(), true)) {
            selectDestinationTypeView(_destinationTypeVoicemail)
            return
        }

        for (i in 0 until (_destinationTypeAdapter?.count ?: 0)) {
            val destType = _destinationTypeAdapter?.getItem(i)
            if (destType is DestinationDynamicFieldView) {
                val dynamicField = destType.dynamicField
                if (dynamicField.dialableNumber.isNotEmpty() && dynamicField.dialableNumber.equals(
                        destination, true)) {
                    _binding.destinationType.setSelection(i)
                    return
                }
            }
        }

        for (i in 0 until (_destinationTypeAdapter?.count ?: 0)) {
            val destType = _destinationTypeAdapter?.getItem(i)
            if (destType is DestinationDynamicFieldView) {
                val dynamicField = destType.dynamicField
                if (dynamicField.dialableNumber.isNotEmpty()
                    && dynamicField.dialableNumber.endsWith(destination, true)) {
                    _binding.destinationType.setSelection(i)
                    return
                }
            }
        }

        if (app.settings.allowDivertToOtherDestination) {
            val position = _destinationTypeAdapter!!.getPosition(_destinationTypeOther)
            _binding.destinationType.setSelection(position)
            return
        }

        selectDestinationTypeView(_destinationTypeVoicemail)
    }

    /**
     * Finds the position through the adapter's equality lookup and selects it, which fires the
     * destination type listener.
     */
    private fun selectDestinationTypeView(view: DestinationTypeView?) {
        val position = _destinationTypeAdapter!!.getPosition(view)
        _binding.destinationType.setSelection(position)
    }

    /**
     * The chosen profile is not stored here; addDiversion reads the spinner's selectedItem at
     * submit.
     */
    private val _callProfileSelectionChangedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            adapter: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long) {
            // As with the destination type, the first selection is the one the spinner makes when
            // it is filled, and a repeated position is no user change.
            val repeated = position == _callProfileLastPosition
            _callProfileLastPosition = position
            if (_callProfileFirstSelect || repeated) {
                _callProfileFirstSelect = false
                return
            }
            setModified(true)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    /**
     * Sets both the enabled and the clickable state on each row and on its inner control, so taps
     * on a row and on its child are both switched together. It changes no visibility. Only
     * loadDiversionForEdit calls it, using the diversion's isModifiable.
     */
    private fun setAllowEditDiversion(allowEdit: Boolean) {
        _binding.codeLayout.isEnabled = allowEdit
        _binding.fromDateLayout.isEnabled = allowEdit
        _binding.fromDateLayout.isClickable = allowEdit
        _binding.txtFromDate.isClickable = allowEdit
        _binding.fromTimeLayout.isEnabled = allowEdit
        _binding.fromTimeLayout.isClickable = allowEdit
        _binding.txtFromTime.isClickable = allowEdit

        _binding.toDateLayout.isEnabled = allowEdit
        _binding.toDateLayout.isClickable = allowEdit
        _binding.txtToDate.isClickable = allowEdit
        _binding.toTimeLayout.isEnabled = allowEdit
        _binding.toTimeLayout.isClickable = allowEdit
        _binding.txtToTime.isClickable = allowEdit

        _binding.openPhoneLayout.isEnabled = allowEdit
        _binding.openPhoneLayout.isClickable = allowEdit
        _binding.chkOpenPhone.isClickable = allowEdit
        _binding.chkOpenPhone.isEnabled = allowEdit

        _binding.nextWorkingDayLayout.isEnabled = allowEdit
        _binding.nextWorkingDayLayout.isClickable = allowEdit
        _binding.nextWorkingDayLayout.isEnabled = allowEdit
        _binding.chkNextWorkingDay.isClickable = allowEdit
        _binding.chkNextWorkingDay.isEnabled = allowEdit

        _binding.continuosLayout.isEnabled = allowEdit
        _binding.continuosLayout.isClickable = allowEdit
        _binding.chkContinuos.isClickable = allowEdit
        _binding.chkContinuos.isEnabled = allowEdit

        _binding.destinationTypeLayout.isEnabled = allowEdit
        _binding.destinationTypeLayout.isClickable = allowEdit
        _binding.destinationType.isEnabled = allowEdit
        _binding.destinationLayout.isClickable = allowEdit
        _binding.destinationLayout.isEnabled = allowEdit
        _binding.txtDestination.isClickable = allowEdit
        _binding.txtDestination.isEnabled = allowEdit

        _binding.messageLayout.isEnabled = allowEdit
        _binding.messageLayout.isClickable = allowEdit
        _binding.txtMessage.isClickable = allowEdit
        _binding.txtMessage.isEnabled = allowEdit

        // diversion specific devices
        _binding.devicesLayout.isEnabled = allowEdit
        _binding.deviceDirectLayout.isEnabled = allowEdit
        _binding.deviceDirectLayout.isClickable = allowEdit
        _binding.divertDirectDevice.isEnabled = allowEdit
        _binding.divertDirectDevice.isClickable = allowEdit

        _binding.deviceMobileLayout.isEnabled = allowEdit
        _binding.deviceMobileLayout.isClickable = allowEdit
        _binding.divertMobileDevice.isEnabled = allowEdit
        _binding.divertMobileDevice.isClickable = allowEdit

        // call profile
        _binding.callProfileLayout.isEnabled = allowEdit
        _binding.callProfileLayout.isClickable = allowEdit
        _binding.callProfileSpinner.isEnabled = allowEdit
        _binding.callProfileSpinner.isClickable = allowEdit
    }

    // view data
    class ViewInfo(
        val diversionInfo: DiversionInfo?,
        val hvdCodeInfo: HvdCodeInfo?,
        val dynamicFields: List<DynamicField>?,
        val callProfiles: List<CallProfile>) {
    }

}
