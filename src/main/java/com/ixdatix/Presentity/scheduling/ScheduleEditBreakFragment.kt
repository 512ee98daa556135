/*
 * Edits one scheduled break held in the activity-scoped SchedulingViewModel, whose
 * currentBreakViewModel LiveData fields are the single store for the form. Observers push each
 * field into its widget, and listeners and text watchers write user changes back, so many updates
 * make a round trip through the view model. Three spinners (codes, destination types, call
 * profiles) are filled from view-model lists, and picking a code cascades into device toggles and
 * the linked call profile. Start and end times are chosen through PickTimeDialog. The Up action
 * copies the description and any typed number into the view model, validates, saves and pops the
 * back stack, while the remove menu item deletes the break.
 */
package com.ixdatix.Presentity.scheduling

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionInflater

import com.ixdatix.Presentity.DestinationDynamicFieldView
import com.ixdatix.Presentity.DestinationTypeStaticFieldView
import com.ixdatix.Presentity.DestinationTypeView
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.LeftAlignedSpinnerAdapter
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.helpers.PhoneNumberUtils
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.databinding.EditScheduledBreakFragmentBinding
import com.ixdatix.Presentity.dialogs.PickTimeDialog
import com.ixdatix.Presentity.diversion.HvdCodeInfo
import com.ixdatix.Presentity.diversion.ReturnTime
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.livedata.reObserve
import com.ixdatix.Presentity.telephony.dialing.CallProfile

import org.joda.time.DateTime

/**
 * Needs a host that is an AppCompatActivity holding the scheduling view model, because the break
 * being edited is read from and written to that shared model.
 */
class ScheduleEditBreakFragment : Fragment()  {

    companion object {
        /**
         * Takes no arguments, because the break to edit is already held by the activity-scoped
         * view model.
         */
        fun newInstance(): ScheduleEditBreakFragment {
            return ScheduleEditBreakFragment()
        }
    }

    private lateinit var binding: EditScheduledBreakFragmentBinding
    private var _supportsDiversionMessage: Boolean = false
    /**
     * Set on the first hvdCodes emission so the stored code is pre-selected only once per fragment
     * instance, and later list refreshes do not override the user's choice.
     */
    private var isInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _supportsDiversionMessage = API.getVersionInfo().supportsDiversionMessage

        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)
        // The unchecked cast throws if the fragment is hosted by anything other than an
        // AppCompatActivity.
        val activity = this.activity as AppCompatActivity
        val ab = activity.supportActionBar
        if (ab != null){
            ab.setDisplayShowHomeEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
        }
        // The adapters are built here, before onViewCreated attaches them to the spinners and
        // before any observer can call loadHvdCodes, loadDestinations or loadCallProfiles.
        _hvdcodesAdapter = LeftAlignedSpinnerAdapter(activity, android.R.layout.simple_spinner_item, android.R.id.text1)
        _hvdcodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        _destinationTypesAdapter = LeftAlignedSpinnerAdapter(activity, android.R.layout.simple_spinner_item, android.R.id.text1)
        _destinationTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        _callProfilesAdapter = LeftAlignedSpinnerAdapter(activity, android.R.layout.simple_spinner_item, android.R.id.text1)
        _callProfilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Restores the return time under the same two keys that onSaveInstanceState writes, with
        // the data string defaulting to empty.
        savedInstanceState?.let{
            _previousReturnTime = ReturnTime.createFrom(it.getInt("previous_return_type"))
            _previousReturnTime?.value = it.getString("previous_return_time_data", "")
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called, so neither
        // remove nor the Up save would run.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = EditScheduledBreakFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the host activity rather than this fragment, so the edited break survives this
        // view being destroyed and recreated.
        viewModel = ViewModelProvider(requireActivity()).get(SchedulingViewModel::class.java)

        // Hide devices divert section
        val allowSettingSpecificDivertToDevices = PresentityApplication.instance().settings.allowDivertSpecificDevices
        // selectHvdCode reads the same setting again and shows or hides this layout whenever a
        // code is picked.
        if(!allowSettingSpecificDivertToDevices){
            binding.devicesLayout.visibility = View.GONE
        }

        // Every edit is written straight into redirectNumber, so setText calls elsewhere, such as
        // clearing the field, also overwrite the stored number through this watcher.
        binding.txtDestinationQb.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                viewModel.apply {
                    currentBreakViewModel.apply {
                        redirectNumber.value = editable.toString()
                    }
                }
            }
        })
        // Each spinner gets the adapter built in onCreate plus its listener, so later adapter
        // reloads and setSelection calls reach the view model through these listeners.
        binding.destinationTypeQb.apply {
            adapter = _destinationTypesAdapter
            onItemSelectedListener = _destinationTypeOnItemSelectedListener
        }

        binding.hvdCodes.apply {
            adapter = _hvdcodesAdapter
            onItemSelectedListener = _hvdCodeSelectedListener
        }
        binding.callProfileSpinnerQb.apply {
            adapter = _callProfilesAdapter
            onItemSelectedListener = _callProfileOnItemSelectedListener
        }

        viewModel.apply {
            currentBreakViewModel.apply {
                // The description only flows from the view model into the view here; typed text is
                // copied back only when Up is pressed.
                description.reObserve(viewLifecycleOwner) { newDesc ->
                    binding.description.setText(newDesc)
                }
                starts.reObserve(viewLifecycleOwner) { newStartTime ->
                    binding.startTimeText.setText(newStartTime)
                }
                binding.startTimeText.isClickable = true
                binding.startTimeText.setOnClickListener {
                    // A null start time is passed as an empty string, which opens the picker at
                    // 00:00; the picked text is then written into starts, and the observer above
                    // sets it on the field again.
                    displayTimeDialog(viewModel.currentBreakViewModel.starts.value ?: "", binding.startTimeLayout, binding.startTimeText){
                        viewModel.currentBreakViewModel.starts.value = it
                    }
                }

                // Mirrors the start-time handling, with the picked text stored in ends.
                ends.reObserve(viewLifecycleOwner) { newEndTime ->
                    binding.endtimeText.setText(newEndTime)
                }
                binding.endtimeText.isClickable = true
                binding.endtimeText.setOnClickListener {
                    displayTimeDialog(viewModel.currentBreakViewModel.ends.value ?: "", binding.titleEndtimeLayout, binding.endtimeText){
                        viewModel.currentBreakViewModel.ends.value = it
                    }
                }

                divertFixedDevices.reObserve(viewLifecycleOwner) { newFixedDivertDeviceSetting ->
                    binding.divertFixedDevice.isChecked = newFixedDivertDeviceSetting
                }

                divertMobileDevices.reObserve(viewLifecycleOwner) { newMobileDivertDeviceSetting ->
                    binding.divertMobileDevice.isChecked = newMobileDivertDeviceSetting
                }
                // Toggling a device switch writes it back, and the observers above set the switch
                // state from the model, so both directions stay in step.
                binding.divertMobileDevice.setOnCheckedChangeListener{ _, isChecked ->
                    viewModel.currentBreakViewModel.divertMobileDevices.value = isChecked
                }
                binding.divertFixedDevice.setOnCheckedChangeListener{ _, isChecked ->
                    viewModel.currentBreakViewModel.divertFixedDevices.value = isChecked
                }
                // isChecked is the negation of the checkbox state read inside the click handler,
                // and that value is what gets applied to the widget and to isOpenDiversion below.
                binding.chkOpenPhoneQb.setOnClickListener {
                    var isChecked = !binding.chkOpenPhoneQb.isChecked()

                    if (!isChecked) {
                        binding.destinationTypeLayoutQb.visibility = View.VISIBLE
                        val destinationType = binding.destinationTypeQb.selectedItem

                        // The free-text destination field is only shown again when the selected
                        // destination type is the Other instance.
                        if (destinationType != null && destinationType == _destinationTypeOther)
                            binding.destinationLayoutQb.visibility = View.VISIBLE
                    } else {
                        // Clearing the text fires the watcher, which sets redirectNumber to an
                        // empty string.
                        binding.txtDestinationQb.text.clear()
                        binding.destinationTypeLayoutQb.visibility = View.GONE
                        binding.destinationLayoutQb.visibility = View.GONE
                    }

                    binding.chkOpenPhoneQb.isChecked = isChecked
                    viewModel.currentBreakViewModel.isOpenDiversion.value = isChecked
                }

                isOpenDiversion.reObserve(viewLifecycleOwner) { openDivertAllowed ->
                    binding.chkOpenPhoneQb.isChecked = openDivertAllowed
                }

                // Index 0 is Monday through 6 for Sunday, matching setupDayButtonClickListeners;
                // arrays of any other size are ignored.
                workdays.reObserve(viewLifecycleOwner) { newDays ->
                    if (newDays.size == 7) {
                        binding.monday.isChecked = newDays[0]
                        binding.tuesday.isChecked = newDays[1]
                        binding.wednesday.isChecked = newDays[2]
                        binding.thursday.isChecked = newDays[3]
                        binding.friday.isChecked = newDays[4]
                        binding.saturday.isChecked = newDays[5]
                        binding.sunday.isChecked = newDays[6]
                    }
                }

            }
            // Reloads the code spinner on every emission, then on the first one only selects the
            // stored pabxCodeId by searching the application-wide code list, not the emitted list.
            hvdCodes.reObserve(viewLifecycleOwner) { hvdcodesList ->
                loadHvdCodes(hvdcodesList)
                if(!isInitialized){
                    // Initialize
                    isInitialized = true
                    val currentHvdCodeId = viewModel.currentBreakViewModel.pabxCodeId.value
                    // Ids of zero or below, or none at all, leave the spinner on its default none
                    // entry.
                    if(currentHvdCodeId != null && currentHvdCodeId > 0){
                        for((index, code) in PresentityApplication.instance().hvdCodes.clone().withIndex()){
                            if(code.hvdCodeId == currentHvdCodeId){
                                // The none item sits at spinner position 0, ahead of the codes.
                                binding.hvdCodes.setSelection(index + 1)
                                // Leaves the observer lambda at the first match, so later codes
                                // with the same id are never selected.
                                return@reObserve
                            }
                        }
                    }
                }
            }
            callProfiles.reObserve(viewLifecycleOwner) { list ->
                loadCallProfiles(list)
            }
            dynamicFields.reObserve(viewLifecycleOwner){
                loadDestinations(it)
            }
            // When pabxCodeId changes, the first adapter position whose code id matches is
            // selected; a null id leaves the current selection unchanged.
            currentBreakViewModel.pabxCodeId.reObserve(viewLifecycleOwner){
                if (it != null) {
                    // Search for it in the adapter
                    val count = _hvdcodesAdapter.count
                    for(i: Int in 0 until count) {
                        val currentHvdCode = _hvdcodesAdapter.getItem(i) as HvdCodeInfo?
                        if (currentHvdCode != null && currentHvdCode.hvdCodeId == it) {
                            binding.hvdCodes.setSelection(i)
                            break
                        }
                    }
                }
            }

            // Registers the start-time error observer and the weekday checkbox listeners alongside
            // the other observers on the view lifecycle.
            setupErrorListeners()
            setupDayButtonClickListeners()

            // Both error signals come from the view model, so its validation decides when the code
            // error icon and the end-before-start dialog appear.
            displayMissingHvdError.reObserve(viewLifecycleOwner){
                displaySelectHvdCodeError(it)
            }
            displayEndsBeforeStartingError.reObserve(viewLifecycleOwner){
                displayEndsBeforeStarts(it)
            }
        }
    }

    /**
     * A number typed into the Other field is saved even when the user leaves without pressing Up.
     */
    override fun onStop() {
        saveViewModelRedirectNumber()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        val activity = this.activity as AppCompatActivity
        // The action bar is dereferenced with !! here, so a host without one throws when the
        // fragment starts.
        activity.supportActionBar!!.title = getString(R.string.breaks)

        // A missing or null error value counts as false, which clears any earlier error on the
        // icon.
        displaySelectHvdCodeError(viewModel.displayMissingHvdError.value == true)
    }

    /**
     * Copies only when the Other field is visible and non-empty; an empty field leaves the
     * previous redirectNumber in place.
     */
    private fun saveViewModelRedirectNumber() {
        if (binding.destinationLayoutQb.visibility == View.VISIBLE) {
            if (binding.txtDestinationQb.text.toString().length > 0) {
                viewModel.currentBreakViewModel.redirectNumber.value = binding.txtDestinationQb.text.toString()
            }
        }
    }

    /**
     * Focus is requested first so that the error message set on the icon is shown, and passing
     * false removes the error.
     */
    private fun displaySelectHvdCodeError(display: Boolean){
        if(display)
            binding.hvdErrorIcon.requestFocus()
        binding.hvdErrorIcon.error = if(display) requireContext().getString(R.string.select_diversion_reason) else null
    }

    /**
     * Mutates the current array in place and sets it back so observers are notified; a null array
     * means the change is dropped.
     */
    private fun updateBreakWorkday(dayIndex: Int, isChecked: Boolean){
        val dayArray = viewModel.currentBreakViewModel.workdays.value
        if(dayArray != null){
            dayArray[dayIndex] = isChecked
            viewModel.currentBreakViewModel.workdays.value = dayArray
        }
    }

    /**
     * Each true value builds and shows a new dialog, and a false value dismisses nothing.
     */
    private fun displayEndsBeforeStarts(display: Boolean){
        if(display) {
            val dialogBuilder = AlertDialog.Builder(requireContext())
            dialogBuilder.setTitle(requireContext().getString(R.string.error))
            dialogBuilder.setMessage(requireContext().getString(R.string.divert_error_invalid_to_time))
            dialogBuilder.setPositiveButton(R.string.general_ok_text) { operation_dialog, _ ->
                operation_dialog.dismiss()
            }
            val dialog = dialogBuilder.create()
            dialog.show()
        }
    }

    /**
     * Each checkbox maps to its fixed index in the workdays array, from Monday at 0 to Sunday at
     * 6.
     */
    private fun setupDayButtonClickListeners(){
        binding.monday.setOnCheckedChangeListener{ _, isChecked -> updateBreakWorkday(0, isChecked)}
        binding.tuesday.setOnCheckedChangeListener{ _, isChecked -> updateBreakWorkday(1, isChecked)}
        binding.wednesday.setOnCheckedChangeListener{ _, isChecked -> updateBreakWorkday(2, isChecked)}
        binding.thursday.setOnCheckedChangeListener{ _, isChecked -> updateBreakWorkday(3, isChecked)}
        binding.friday.setOnCheckedChangeListener{ _, isChecked -> updateBreakWorkday(4, isChecked)}
        binding.saturday.setOnCheckedChangeListener{ _, isChecked -> updateBreakWorkday(5, isChecked)}
        binding.sunday.setOnCheckedChangeListener{ _, isChecked -> updateBreakWorkday(6, isChecked)}
    }

    private fun setupErrorListeners(){
        viewModel.displayMissingStartTimeError.reObserve(viewLifecycleOwner) {display ->
            binding.startTimeText.error = if(display) requireContext().getString(R.string.error_invalid_start_time) else null
        }
    }

    /**
     * Shows the given layout, parses the current time to preset the picker, and delivers the
     * picked time formatted for display both to targetTextView and to result; it always returns
     * true.
     */
    private fun displayTimeDialog(
            time: String?,
            timeDialogLayout: ViewGroup,
            targetTextView: TextView,
            result: (String) -> Unit
    ): Boolean{
        timeDialogLayout.visibility = View.VISIBLE
        var currHour = 0
        var currMinute = 0
        if (time != null) {
            // The display text is converted to server form and stripped of colons, so if
            // toServerTime gives "09:30" this becomes "0930", giving hour 9 and minute 30.
            val currentTime = viewModel.toServerTime(time).replace(":", "")
            val currentTimeLength = currentTime.length
            try {
                // Strings shorter than two characters leave the picker at 00:00.
                if (currentTimeLength >= 2)
                    currHour = currentTime.substring(0, 2).toInt()
                try {
                    if (currentTimeLength == 3)
                        currMinute = currentTime.substring(2, 3).toInt()
                    if (currentTime.length >= 4)
                        currMinute = currentTime.substring(2, 4).toInt()

                } catch (ex: StringIndexOutOfBoundsException) {
                    Log.e("ScheduleEditBreakFragment", Log.getStackTraceString(ex))
                }

            } catch (ex: StringIndexOutOfBoundsException) {
                Log.e("ScheduleEditBreakFragment", Log.getStackTraceString(ex))
            }
        }

        // The picker follows the device's 12/24-hour setting.
        val timePickerDialog = PickTimeDialog.newInstance(currHour, currMinute, DateFormat.is24HourFormat(activity))
        timePickerDialog.setTimeSetListener(object : PickTimeDialog.TimeSetListener{
            override fun onTimeSet(time: DateTime) {
                // The same formatted text goes into the view and into the callback, so the stored
                // value matches what the user sees.
                val timeText = time.toString(DateHelper.getTimeFormatter(activity!!))
                targetTextView.setText(timeText)
                result(timeText)
            }
        })
        val tag = "TAG_PICK_TIME"
        timePickerDialog.show(parentFragmentManager, tag)
        return true
    }

    /**
     * Returns false, after logging, when the view model throws, so the caller stays on this screen
     * instead of popping the back stack.
     */
    private fun removeBreak(): Boolean {
        try {
            viewModel.removeBreak()
            return true
        } catch (ex: Exception){
            Log.e("ScheduleEditBreakFragment", Log.getStackTraceString(ex))
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit_scheduled_break_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both the remove and Up branches consume the event; Up leaves the screen only if the
        // break is valid and saveBreak returns true.
        return if (item.itemId == R.id.remove) {
            if(removeBreak())
                requireActivity().supportFragmentManager.popBackStack()

            true
        }else if (item.itemId == android.R.id.home){
            // The description has no text watcher, so it must be copied into the view model here
            // before validation and saving.
            viewModel.currentBreakViewModel.description.value = binding.description.text.toString()
            saveViewModelRedirectNumber()

            if (viewModel.isValidBreak()) {
                if(viewModel.saveBreak())
                    requireActivity().supportFragmentManager.popBackStack()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Written under the keys that onCreate reads back; nothing is saved when there is no previous
     * return time.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        _previousReturnTime?.let {
            outState.putInt("previous_return_type", it.typeId)
            outState.putString("previous_return_time_data", it.value)
        }

        super.onSaveInstanceState(outState)
    }

    // Spinners
    private lateinit var _hvdcodesAdapter: ArrayAdapter<Any>
    private lateinit var _destinationTypesAdapter: ArrayAdapter<Any>
    private lateinit var _callProfilesAdapter: ArrayAdapter<Any>

    /**
     * Assigned in onViewCreated, so every method that uses it must run after the view is created.
     */
    private lateinit var viewModel: SchedulingViewModel

    private var _previousReturnTime: ReturnTime? = null
    /**
     * Created once in loadDestinations and re-added on every reload, so the == checks in the
     * destination listener and the click handler keep matching the adapter's items.
     */
    private var _destinationTypeVoicemail: DestinationTypeStaticFieldView? = null
    private var _destinationTypeOther: DestinationTypeStaticFieldView? = null

    /**
     * Puts the none item at position 0 and each code at index + 1; when a code matches the stored
     * id, that position is selected without animation, so for example a match on the second code
     * (index 1) selects position 2.
     */
    private fun loadHvdCodes(list: List<HvdCodeInfo>) {
        _hvdcodesAdapter.clear()
        val currentHvdCode = viewModel.currentBreakViewModel.pabxCodeId.value

        _hvdcodesAdapter.add(viewModel.hvdCodeNoneItem)

        for ((index, hvdCodeItem) in list.withIndex()) {
            _hvdcodesAdapter.add(hvdCodeItem)

            if(currentHvdCode == null || currentHvdCode < 0)
                continue

            if (currentHvdCode == hvdCodeItem.hvdCodeId) {
                binding.hvdCodes.setSelection(index + 1,  false)

                // Only when editing an existing break does the matching code also preselect its
                // linked call profile, compared here case-sensitively.
                if (viewModel.isModeCreateBreak.value == false) {
                    if (hvdCodeItem.callProfileId.length > 0){
                        // Search for it in the adapter
                        val count = _callProfilesAdapter.count
                        for(i: Int in 0 until  count) {
                            val currentCallProfile = _callProfilesAdapter.getItem(i) as CallProfile
                            if (currentCallProfile.profileId == hvdCodeItem.callProfileId) {
                                binding.callProfileSpinnerQb.setSelection(i, false)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears and refills the call-profile spinner, selecting the profile whose id equals the
     * stored callProfileId; an empty list leaves the adapter empty.
     */
    private fun loadCallProfiles(list: List<CallProfile>) {
        _callProfilesAdapter.clear()

        if (list.any()) {
            val currentCallProfileId = viewModel.currentBreakViewModel.callProfileId.value

            var selectionChanged = false
            for ((iteration, callProfileItem) in list.withIndex()) {
                _callProfilesAdapter.add(callProfileItem)

                // Recomputed for every item, so only a profile whose id matches a non-empty stored
                // id triggers a selection.
                selectionChanged = !currentCallProfileId.isNullOrEmpty()
                        && currentCallProfileId == callProfileItem.profileId
                if (selectionChanged) {
                    binding.callProfileSpinnerQb.setSelection(iteration, false)
                }
            }
        }
    }

    /**
     * Every position is cast to HvdCodeInfo, including the none item at position 0, and handed to
     * selectHvdCode.
     */
    private val _hvdCodeSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            adapterView: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long
        ) {
            val hvdCodeInfo = adapterView.getItemAtPosition(position) as HvdCodeInfo
            selectHvdCode(hvdCodeInfo)
        }

        override fun onNothingSelected(arg0: AdapterView<*>) {
            // Do nothing
        }
    }

    /**
     * Stores the picked profile's id only when it is non-empty, so an empty id leaves the stored
     * value unchanged.
     */
    private val _callProfileOnItemSelectedListener = object: AdapterView.OnItemSelectedListener{
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            val callProfile = adapterView.getItemAtPosition(position) as CallProfile
            val selectedId = callProfile.profileId
            if (!selectedId.isNullOrEmpty()) {
                viewModel.currentBreakViewModel.callProfileId.value = selectedId
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {

        }
    }


    /**
     * Records the code in the view model, shows the open-phone section only when the code allows
     * it, and applies the code's default device settings; the check listeners then copy those
     * defaults into the view model.
     */
    private fun selectHvdCode(hvdcodeinfo: HvdCodeInfo?) {
        hvdcodeinfo?.let{
            viewModel.setPabxCodeForBreak(viewModel.currentBreakViewModel, it.hvdCodeId)

            binding.openPhoneLayoutQb.visibility = if (it.allowOpen) View.VISIBLE else View.GONE

            val setSpecificDivertDeviceAllowed = PresentityApplication.instance().settings.allowDivertSpecificDevices
            if(setSpecificDivertDeviceAllowed){
                binding.devicesLayout.visibility = View.VISIBLE
                binding.divertFixedDevice.isChecked = it.defaultDivertFixedDevices
                binding.divertMobileDevice.isChecked = it.defaultDivertMobileDevices
            }else {
                binding.devicesLayout.visibility = View.GONE
            }

            // Select the call profile linked to the HVD code too
            val hvdCodeProfileId = it.callProfileId
            // The linked profile is matched ignoring case, and when the selection changes the
            // call-profile listener stores its id.
            if(!hvdCodeProfileId.isNullOrEmpty()){
                // Search for it in the adapter
                val count = _callProfilesAdapter.count
                for(i: Int in 0 until  count) {
                    val currentCallProfile = _callProfilesAdapter.getItem(i) as CallProfile?
                    if (currentCallProfile != null && currentCallProfile.profileId.equals(hvdCodeProfileId, true)) {
                        binding.callProfileSpinnerQb.setSelection(i, false)
                        break
                    }
                }
            }
        }

    }

    /**
     * Rebuilds the destination list in a fixed order: voicemail at position 0, Other at 1 when
     * allowed, then one entry per dynamic field (none when the list is null), and finally
     * reselects from redirectNumber.
     */
    private fun loadDestinations(dynamicFields: List<DynamicField>?) {
        _destinationTypesAdapter.clear()
        if (_destinationTypeVoicemail == null)
            _destinationTypeVoicemail = DestinationTypeStaticFieldView(getString(R.string.destination_type_voicemail))
        _destinationTypesAdapter.add(_destinationTypeVoicemail)

        if (PresentityApplication.instance().settings.allowDivertToOtherDestination) {
            if (_destinationTypeOther == null)
                _destinationTypeOther = DestinationTypeStaticFieldView(getString(com.ixdatix.Presentity.R.string.destination_type_other_specific))
            _destinationTypesAdapter.add(_destinationTypeOther)
        }

        dynamicFields?.let {
            for (field in it) {
                _destinationTypesAdapter.add(DestinationDynamicFieldView(field))
            }
        }
        selectDestination()
    }

    /**
     * Chooses in order: voicemail for a null, empty or voicemail-address number, then an exact
     * number match, then a suffix match, then Other if allowed, else voicemail.
     */
    private fun selectDestination() {
        val scheduledBreak = viewModel.currentBreakViewModel
        val redirectNumber = scheduledBreak.redirectNumber.value
        if (redirectNumber == null || redirectNumber.isEmpty()
                || redirectNumber.equals(PresentityApplication.instance().myVoicemailAddress(), true))
            selectDestinationTypeView(_destinationTypeVoicemail)
        else {
            // look for an exact match
            var index = run {
                val count = _destinationTypesAdapter.count
                var i = 0
                while (i < count) {
                    val current = _destinationTypesAdapter.getItem(i)
                    if (current is DestinationDynamicFieldView) {
                        val destination = current.dynamicField
                        // An exact match ignoring case wins, and fields with an empty dialable
                        // number are skipped.
                        if (destination.dialableNumber.isNotEmpty() && destination.dialableNumber.equals(redirectNumber, true))
                            return@run i
                    }
                    i++
                }
                return@run -1
            }
            if (index >= 0) {
                binding.destinationTypeQb.setSelection(index)
                return
            }
            // look for a number ending with the redirect number
            index = run {
                val count = _destinationTypesAdapter.count
                var i = 0
                while (i < count) {
                    val current = _destinationTypesAdapter.getItem(i)
                    if (current is DestinationDynamicFieldView) {
                        val destination = current.dynamicField
                        // As a fallback, a field whose number ends with the redirect number
                        // matches, so a redirect of "1234" selects a field dialing "0201234".
                        if (destination.dialableNumber.isNotEmpty() && destination.dialableNumber.endsWith(redirectNumber, true))
                            return@run i
                    }
                    i++
                }
                return@run -1
            }
            if (index >= 0) {
                binding.destinationTypeQb.setSelection(index)
                return
            }
            // No match: use Other when allowed, otherwise voicemail
            if (PresentityApplication.instance().settings.allowDivertToOtherDestination) {
                // Other is in the adapter whenever this setting is on, because loadDestinations
                // added it under the same check.
                index = _destinationTypesAdapter.getPosition(_destinationTypeOther)
                binding.destinationTypeQb.setSelection(index)
            } else
                selectDestinationTypeView(_destinationTypeVoicemail)
        }
    }

    private fun selectDestinationTypeView(view: DestinationTypeView?) {
        val index = _destinationTypesAdapter.getPosition(view)
        binding.destinationTypeQb.setSelection(index)
    }

    /**
     * Each branch also sets redirectNumberName, and any setText on the destination field runs the
     * text watcher, which overwrites redirectNumber.
     */
    private val _destinationTypeOnItemSelectedListener = object:AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            val destinationType = adapterView.getItemAtPosition(position) as DestinationTypeView
            if (destinationType == _destinationTypeVoicemail) {
                binding.destinationLayoutQb.visibility = View.GONE
                // Clearing the field through the watcher leaves redirectNumber empty for
                // voicemail.
                binding.txtDestinationQb.setText("")
                val name = destinationType.toString()
                viewModel.currentBreakViewModel.apply {
                    redirectNumberName.value = name
                }

            } else if (destinationType == _destinationTypeOther) {
                binding.destinationLayoutQb.visibility = View.VISIBLE
                // Refills the field from the stored number; the watcher writes the same value
                // back.
                binding.txtDestinationQb.setText(viewModel.currentBreakViewModel.redirectNumber.value ?: "")
                viewModel.currentBreakViewModel.apply {
                    val newNameValue = viewModel.currentBreakViewModel.redirectNumber.value
                    if(!newNameValue.isNullOrEmpty()) {
                        redirectNumberName.value = newNameValue
                    } else {
                        redirectNumberName.value = ""
                    }
                }
            } else if (destinationType is DestinationDynamicFieldView) {
                binding.destinationLayoutQb.visibility = View.GONE
                // The field is cleared before redirectNumber is set, so the watcher's empty string
                // is then replaced by the sanitized dialable number; in the reverse order the
                // number would be wiped.
                binding.txtDestinationQb.setText("")
                viewModel.currentBreakViewModel.apply {
                    redirectNumberName.value = destinationType.dynamicField.title
                    redirectNumber.value = PhoneNumberUtils.sanitize(destinationType.dynamicField.dialableNumber).toString()
                }
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>) {

        }

    }
}
