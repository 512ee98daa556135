/*
 * Shows an editing screen for one quickbutton, in add mode or in edit mode depending on whether an
 * id was passed in the arguments. A background loader gathers the button, the hvd codes, the
 * dialable dynamic fields and the call profiles. onLoadFinished copies the button into the shared
 * QuickbuttonInfo.Builder, fills the four spinners and only then attaches their selection
 * listeners. From then on the listeners, the text watcher and the duration and time dialogs write
 * each user change into that same builder, and the return-time helpers convert the stored value
 * whenever the return type changes. Saving or removing sends a request through IntentUtils, and
 * the screen closes only when a matching success broadcast comes back to the registered receiver.
 */
package com.ixdatix.Presentity.quickbuttons

import android.content.Context
import android.content.IntentFilter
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
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.DestinationDynamicFieldView
import com.ixdatix.Presentity.DestinationTypeStaticFieldView
import com.ixdatix.Presentity.DestinationTypeView
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.LeftAlignedSpinnerAdapter
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.helpers.PhoneNumberUtils
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.data.DynamicFieldFilter
import com.ixdatix.Presentity.databinding.QuickbuttonEditBinding
import com.ixdatix.Presentity.dialogs.PickDurationDialog
import com.ixdatix.Presentity.dialogs.PickTimeDialog
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.diversion.HvdCodeInfo
import com.ixdatix.Presentity.diversion.ReturnTime
import com.ixdatix.Presentity.diversion.ReturnTimeAddTime
import com.ixdatix.Presentity.processor.receivers.ProcessorActionStatusReceiverBase
import com.ixdatix.Presentity.processor.receivers.QuickbuttonEventReceiver
import com.ixdatix.Presentity.telephony.dialing.CallProfile
import com.ixdatix.Presentity.telephony.dialing.CallProfileProvider

import java.util.Calendar

import org.joda.time.DateTime

/**
 * Acts as its own loader callback, so the loader created in onCreateLoader hands its ViewData
 * straight to onLoadFinished on this fragment.
 */
class QuickbuttonEditFragment : Fragment(), LoaderManager.LoaderCallbacks<QuickbuttonEditFragment.ViewData> {
    /**
     * Result of one background load. quickbutton stays null when the requested id is not found or,
     * in add mode, when there are no hvd codes, and the lists default to empty.
     */
    class ViewData(var quickbutton: QuickbuttonInfo? = null, var hvdCodes: List<HvdCodeInfo> = emptyList(), val dynamicFields: List<DynamicField> = emptyList(), var callProfiles: List<CallProfile> = emptyList())
    /**
     * Builds ViewData off the main thread and keeps the last result, so a restarted loader
     * redelivers it instead of querying again. A null quickbuttonId means add mode.
     */
    private class ViewDataLoader(context : Context, quickbuttonId: Int?) : AsyncTaskLoader<ViewData>(context) {

        private var _viewData : ViewData? = null
        private val _quickbuttonId = quickbuttonId

        /**
         * Only fields flagged dialable that also have a non-empty dialable number become
         * destination choices in the spinner.
         */
        private val _callableDynamicFieldsFilter = object : DynamicFieldFilter {
            override fun matches(field: DynamicField): Boolean {
                return field.isDialable && field.dialableNumber.any()
            }
        }

        /**
         * Collects the button, the hvd codes, the filtered dynamic fields and the call profiles
         * from the application instance into one ViewData, then caches that ViewData for
         * onStartLoading.
         */
        override fun loadInBackground() : ViewData {
            val app = PresentityApplication.instance()
            val viewData = ViewData(null, emptyList(), app.dynamicFields(_callableDynamicFieldsFilter), emptyList())

            // Edit mode does a linear search by buttonId. If no button matches, quickbutton stays
            // null and the form keeps the builder's defaults.
            if(_quickbuttonId != null){

                // request specific quickbutton
                val quickbuttons = app.quickbuttons
                for (button in quickbuttons) {
                    if (button.buttonId == _quickbuttonId) {
                        viewData.quickbutton = button
                        break
                    }
                }
            }
            else { // use first hvdcode as default
                // Add mode prefills a new button only when at least one hvd code exists: it uses
                // the first code with an add-time return. With no codes, quickbutton stays null.
                val quickbuttonInfoBuilder = QuickbuttonInfo.Builder()

                val hvdCodes = app.hvdCodes
                if(hvdCodes.any())
                {
                    val hvdCode = hvdCodes.elementAt(0)
                    quickbuttonInfoBuilder.hvdCode = hvdCode
                    // Add time by default
                    quickbuttonInfoBuilder.returnTime = ReturnTimeAddTime(hvdCode)
                    // Create button
                    viewData.quickbutton = quickbuttonInfoBuilder.build()
                }
            }

            // Get Hvd codes
            val hvdCodes = app.hvdCodes
            // An empty code list leaves the default emptyList in place, so the hvd code spinner
            // ends up empty.
            if (hvdCodes.any()) {
                viewData.hvdCodes = hvdCodes
            }

            // Get Call profiles, the standard profile first
            val callProfiles: List<CallProfile> = if (app.supportsFeatureDivertWithCallProfile()) {
                // The standard profile is inserted at index 0 of a mutable copy, so it is always
                // the first spinner entry. Without the call-profile feature the list stays empty.
                val profiles = app.callProfileProvider.callProfiles.toMutableList()
                profiles.add(0, CallProfileProvider.standardCallProfile)
                profiles
            } else {
                emptyList()
            }

            viewData.callProfiles = callProfiles

            // Caching here lets onStartLoading deliver the same data again after a restart without
            // another background load.
            _viewData = viewData
            return viewData
        }

        /**
         * Delivers the cached result if there is one; otherwise starts the first background load.
         */
        override fun onStartLoading() {
            if(_viewData != null){
                deliverResult(_viewData)
            }
            else{
                forceLoad()
            }
        }
    }

    companion object {
        /**
         * Id 0 stores no argument, so onCreate sees no extra_id and opens add mode. Any other id
         * is stored under extra_id and opens edit mode.
         */
        fun newInstance(id: Int) : QuickbuttonEditFragment {
            val fragment = QuickbuttonEditFragment()
            val args = Bundle()
            if(id != 0) args.putInt("extra_id", id)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Its listener is
     * quickbuttonStatusListener, which receives the update and removal results.
     */
    private val _receiver = QuickbuttonEventReceiver()
    private lateinit var _binding: QuickbuttonEditBinding

    /**
     * Set in onCreate from whether extra_id is present. It decides which menu group is hidden,
     * which id the loader gets, and whether saved device flags and the open-phone layout are
     * restored.
     */
    private var _isEditMode:Boolean = false

    // hvd codes adapters and named object
    private lateinit var _hvdcodesAdapter: ArrayAdapter<Any>

    // return time type adapter and named objects
    private lateinit var _returnTimeTypesAdapter: ArrayAdapter<Any>
    /**
     * The return time as it was just before the last return-type change. This is the only value
     * written to, and read back from, the saved instance state.
     */
    private var _previousReturnTime: ReturnTime? = null

    // destination type adapter and named objects
    private lateinit var _destinationTypesAdapter: ArrayAdapter<Any>
    /**
     * Created once and reused, so the == checks in the destination listener and getPosition keep
     * finding the same entries when destinations are reloaded.
     */
    private var _destinationTypeVoicemail: DestinationTypeStaticFieldView? = null
    /**
     * Stays null unless allowDivertToOtherDestination is set when loadDestinationTypes runs.
     */
    private var _destinationTypeOther: DestinationTypeStaticFieldView? = null // optional

    private lateinit var _callProfilesAdapter: ArrayAdapter<Any>

    /**
     * Read from the API version info in onCreate. When false, onViewCreated hides the message
     * layout.
     */
    private var _supportsDiversionMessage = false

    // Button default type
    private val _quickbuttonBuilder = QuickbuttonInfo.Builder()

    // hvd code changed
    private val _hvdCodeSelectionChangedListener: OnItemSelectedListener = object : OnItemSelectedListener {
        // Choosing a code replaces the return time with that code's defaults before selectHvdCode
        // rebuilds the return-type spinner, so the restore inside selectHvdCode shows the new
        // default rather than the previous value.
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            val selectedItem = parent.getItemAtPosition(position) as HvdCodeInfo

            // apply the hvd code
            _quickbuttonBuilder.hvdCode = selectedItem
            //A change on hvd code implies a change on return time
            _quickbuttonBuilder.returnTime = selectedItem.defaultReturnTimeValues

            // check if the open option is allowed
            _binding.openPhoneLayoutQb.visibility = if (selectedItem.allowOpen) VISIBLE else GONE

            // reload the return time types allowed by this hvd code
            selectHvdCode(selectedItem)

            // Device checkboxes are reset to the new code's defaults only when the setting allows
            // specific devices; otherwise the whole block is hidden.
            if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
                _binding.devicesLayout.visibility = VISIBLE
                _binding.divertDirectDevice.isChecked = selectedItem.defaultDivertFixedDevices
                _binding.divertMobileDevice.isChecked = selectedItem.defaultDivertMobileDevices
            }
            else {
                _binding.devicesLayout.visibility = GONE
            }
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
            // do nothing
        }
    }

    // call profile changed
    private val _callProfileSelectionChangedListener: OnItemSelectedListener = object : OnItemSelectedListener {
        // Only the profile id is kept here. saveQuickbutton reads the selected spinner item again
        // when it builds the request.
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            val selectedItem = parent.getItemAtPosition(position) as CallProfile
            _quickbuttonBuilder.callProfileId = selectedItem.profileId
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
            // do nothing
        }
    }

    // return time type changed
    private val _returnTimeTypeOnItemSelectedListener: OnItemSelectedListener = object : OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // The old return time is kept both locally, for the conversion, and in
            // _previousReturnTime, for the saved instance state.
            val previousReturnTime = _quickbuttonBuilder.returnTime
            _previousReturnTime = previousReturnTime

            // translate value
            val returnTimeTypeStr = parent.getItemAtPosition(position) as String //Get the value from the adapter

            // The spinner holds localized strings, so the type is recovered by matching the
            // selected string back through ReturnTime.
            val returnTimeType = ReturnTime.fromLocalizedString(requireContext(), returnTimeTypeStr)

            //Clear some data that will not be used
            val newReturnTime = ReturnTime.createFrom(returnTimeType)

            // apply new return time
            _quickbuttonBuilder.returnTime = newReturnTime
            // Converts the old value into the new type's format. For example, going from add time
            // "90" to specific time gives the current time plus 90 minutes, rounded up to a
            // multiple of five.
            setReturnTime(previousReturnTime, newReturnTime)
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
            //do nothing
        }
    }

    // Destination type changed
    private val _destinationTypeOnItemSelectedListener: OnItemSelectedListener = object : OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            val selectedItem = parent.getItemAtPosition(position) as DestinationTypeView
            // Identity with the cached static views decides which of the three branches runs.
            val isVoicemail = (selectedItem == _destinationTypeVoicemail)
            if(isVoicemail)
            {
                // hide number layout
                _binding.destinationLayoutQb.visibility = View.GONE
                // setText runs the TextWatcher added in onViewCreated, so redirectNumber is
                // emptied too. An empty number is what selectDestinationType and saving treat as
                // voicemail.
                _binding.txtDestinationQb.setText("") // clear destination value
            }
            else if(selectedItem == _destinationTypeOther)
            {
                // show number layout
                _binding.destinationLayoutQb.visibility = View.VISIBLE
                // Puts the number kept in the builder back into the visible field; the watcher
                // writes the same value back.
                _binding.txtDestinationQb.setText(_quickbuttonBuilder.redirectNumber)
            }
            else
            {
                val dynamicField = selectedItem as? DestinationDynamicFieldView
                if(dynamicField != null)
                {
                    // The number is stored first, but clearing the field below runs the watcher
                    // and empties redirectNumber again. saveQuickbutton then rebuilds the number
                    // from the selected dynamic field.
                    _quickbuttonBuilder.redirectNumber = PhoneNumberUtils.sanitize(dynamicField.dynamicField.dialableNumber).toString()
                    _binding.destinationLayoutQb.visibility = View.GONE
                    _binding.txtDestinationQb.setText("")
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            //do nothing
        }

    }

    /**
     * Splits seconds into days, hours and minutes; leftover seconds are dropped. For example,
     * 93720 gives 1 day, 2 hours and 2 minutes, each followed by its short unit string, and zero
     * parts are skipped.
     */
    private fun formatDateTimeDuration(seconds: Int): String {
        val minutes = seconds / 60 % 60
        val hours = seconds / 3600 % 24
        val days = seconds / 86400

        val formattedTime = StringBuilder()
        if (days > 0) {
            formattedTime.append(days)
            formattedTime.append(" ")
            formattedTime.append(getString(R.string.short_days))
            formattedTime.append(" ")
        }

        if (hours > 0) {
            formattedTime.append(hours)
            formattedTime.append(" ")
            formattedTime.append(getString(R.string.short_hour))
            formattedTime.append(" ")
        }

        if (minutes > 0) {
            formattedTime.append(" ")
            formattedTime.append(minutes)
            formattedTime.append(" ")
            formattedTime.append(getString(R.string.short_minutes))
        }
        // Trimming removes the leading space of a minutes-only result and the trailing space after
        // days or hours. Zero, or anything under 60 seconds, gives an empty string.
        return formattedTime.toString().trim { it <= ' ' }
    }


    /**
     * Sets up the adapters before any view exists, decides the mode from the arguments, restores
     * the previous return time and registers the broadcast receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Does the api support diversion messages?
        _supportsDiversionMessage = API.getVersionInfo().getSupportsDiversionMessage()

        val parentActivity = requireActivity()

        _hvdcodesAdapter = LeftAlignedSpinnerAdapter(parentActivity, android.R.layout.simple_spinner_item, android.R.id.text1)
        _hvdcodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        _returnTimeTypesAdapter = LeftAlignedSpinnerAdapter(parentActivity, android.R.layout.simple_spinner_item, android.R.id.text1)
        _returnTimeTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        _destinationTypesAdapter = LeftAlignedSpinnerAdapter(parentActivity, android.R.layout.simple_spinner_item, android.R.id.text1)
        _destinationTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        _callProfilesAdapter = LeftAlignedSpinnerAdapter(parentActivity, android.R.layout.simple_spinner_item, android.R.id.text1)
        _callProfilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val args = requireArguments()
        // Only newInstance with a non-zero id stores this key, so its presence alone selects edit
        // mode.
        if (args.containsKey("extra_id")) {
            parentActivity.setTitle(R.string.edit_quickbutton)
            // The stored id becomes the builder's buttonId; onCreateLoader passes it to the loader
            // and saving or removing uses it.
            val buttonId = args.getInt("extra_id", 0)
            _quickbuttonBuilder.buttonId = buttonId

            _isEditMode = true
        } else {
            parentActivity.setTitle(R.string.add_quickbutton)
            _isEditMode = false
        }
        if (savedInstanceState != null) {
            // If the keys were not saved, the type defaults to 0 and the value to an empty string.
            val returnTimeType = savedInstanceState.getInt("previous_return_type", 0)
            val returnTimeData = savedInstanceState.getString("previous_return_time_data")
            val previousReturnTime = ReturnTime.createFrom(returnTimeType)
            previousReturnTime.value = returnTimeData?: ""
            _previousReturnTime = previousReturnTime
        }
        setHasOptionsMenu(true)

        // Register for buttons status updates
        _receiver.setListener(quickbuttonStatusListener)

        // Only removal and update broadcasts reach the listener. The listener is a property
        // initialized at construction, so it already exists here even though it is declared
        // further down.
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        val intentFilter = IntentFilter("com.ixdatix.presentity.ACTION_QUICKBUTTON_REMOVED")
        intentFilter.addAction("com.ixdatix.presentity.ACTION_QUICKBUTTON_UPDATED")
        localBroadcastManager.registerReceiver(_receiver, intentFilter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = QuickbuttonEditBinding.inflate(inflater, container, false)
        return _binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Keeps redirectNumber equal to the destination text after every edit, including each
        // programmatic setText.
        _binding.txtDestinationQb.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                _quickbuttonBuilder.redirectNumber = s.toString()
            }
        })

        // explicitly define the adapters
        _binding.destinationTypeQb.setAdapter(_destinationTypesAdapter)
        _binding.returnTimeTypeSpinnerQb.setAdapter(_returnTimeTypesAdapter)
        _binding.hvdCodes.setAdapter(_hvdcodesAdapter)
        _binding.callProfileSpinnerQb.adapter = _callProfilesAdapter

        // Displays return time dialog when click
        _binding.txtReturnTimeQb.setClickable(true)
        // The dialog shown depends on the builder's current return type. The Boolean result is
        // ignored here.
        _binding.txtReturnTimeQb.setOnClickListener { displayReturnTimeDialog() }

        // If the version is not supported, message cant be set.
        if (!_supportsDiversionMessage) {
            _binding.messageLayoutQb.visibility = GONE
        }

        //On click listener for openPhone
        _binding.chkOpenPhoneQb.setOnClickListener {
            // The state read here is whatever isChecked reports when the click listener runs, and
            // the inverse of it is written back at the end.
            val previousState = _binding.chkOpenPhoneQb.isChecked
            val currentState = !previousState

            //If previous state is false, then it should clean current number field, change the layout.
            if(!previousState) {
                // Clearing the text also empties redirectNumber through the watcher, and both
                // destination layouts are hidden.
                _binding.txtDestinationQb.text.clear()
                _binding.destinationTypeLayoutQb.visibility = GONE
                _binding.destinationLayoutQb.visibility = GONE
            }
            else {
                //Show the destination type layout.
                _binding.destinationTypeLayoutQb.visibility = View.VISIBLE
                // The number field comes back only when the Other destination is selected; the
                // voicemail and dynamic-field choices keep it hidden.
                if(isDestinationTypeOther()) {
                    _binding.destinationLayoutQb.visibility = View.VISIBLE
                }
            }
            _binding.chkOpenPhoneQb.isChecked = currentState
        }

        // Uses loader id 0. After a configuration change the existing loader delivers its cached
        // ViewData through onStartLoading.
        loaderManager.initLoader(0, Bundle(), this)
    }

    // Checks if destination type is OTHER
    private fun isDestinationTypeOther() : Boolean {
        val selectedItem = _binding.destinationTypeQb.selectedItem

        // Returns false when nothing is selected, and also when the Other option was never created
        // because it is disabled.
        return selectedItem != null && selectedItem == _destinationTypeOther
    }

    /**
     * Opens the editor that fits the builder's return type and writes the picked value straight
     * back into the builder's ReturnTime.
     */
    private fun displayReturnTimeDialog() : Boolean {
        val returnType = _quickbuttonBuilder.returnTime.typeId
        when(returnType)
        {
            // Continuous and next working day have no value to edit, so they only hide the extra
            // inputs.
            ReturnTime.RETURN_TYPE_CONTINUOS -> {
                // disable additional inputs
                _binding.returnTimeLayout.visibility = GONE
                return true
            }
            ReturnTime.RETURN_TYPE_SPECIFIC_TIME -> {
                // show specific time inputs
                _binding.returnTimeLayout.visibility = VISIBLE
                val value = _quickbuttonBuilder.returnTime.value

                var hour = 0
                var minutes = 0
                if(value != null)
                {
                    // Accepts "HH:mm" or "HHmm". For example, "09:30" becomes "0930", giving hour
                    // 9 and minutes 30; "093" gives minutes 3; a single digit leaves hour 0.
                    val fullTime = value.replace(":", "")
                    try {
                        if (fullTime.length >= 2)
                            hour = fullTime.substring(0,2).toInt()

                        try {
                            if (fullTime.length == 3)
                                minutes = fullTime.substring(2,3).toInt()
                            if (fullTime.length >= 4)
                                minutes = fullTime.substring(2,4).toInt()
                        }
                        catch (sIoobe: StringIndexOutOfBoundsException) {
                            Log.e("QuickbuttonEditFragment", Log.getStackTraceString(sIoobe))
                        }
                    }
                    catch (ioobe: StringIndexOutOfBoundsException) {
                        Log.e("QuickbuttonEditFragment", Log.getStackTraceString(ioobe))
                    }
                }

                // Show a picker
                val pickTimeDialog = PickTimeDialog.newInstance(hour, minutes, DateFormat.is24HourFormat(activity))
                pickTimeDialog.setTimeSetListener(object : PickTimeDialog.TimeSetListener {
                    override fun onTimeSet(time: DateTime) {
                        // rebuild internal format
                        val formattedTime = time.toString(DateHelper.getTimeFormatter(requireActivity()))
                        val returnTime = _quickbuttonBuilder.returnTime
                        returnTime.value = time.toString("HH:mm")
                        _binding.txtReturnTimeQb.text = formattedTime
                    }

                })
                pickTimeDialog.show(getParentFragmentManager(), "TAG_PICK_TIME")
                return true
            }

            ReturnTime.RETURN_TYPE_ADD_TIME -> {

                // show add time inputs
                _binding.returnTimeLayout.visibility = VISIBLE
                // The stored value is whole minutes; an empty or non-numeric value counts as 0.
                val minutes = _quickbuttonBuilder.returnTime.value?.toIntOrNull() ?: 0
                // For example, 1565 minutes gives 1 day, 2 hours and 5 minutes as the dialog's
                // starting values.
                val initialValues = parseTimeParts(minutes)
                val initialDays = initialValues.first
                val initialHour = initialValues.second
                val initialMinute = initialValues.third

                val title = getString(R.string.set_length)
                val pickDurationDialog =
                    PickDurationDialog.newInstance(title, initialDays, initialHour, initialMinute)
                pickDurationDialog.setDurationSetListener(object : PickDurationDialog.DurationSetListener {
                    override fun onDurationSet(selectedDays: Int, selectedHours: Int, selectedMinutes: Int) {
                        // The duration is stored back as total minutes, and the label is formatted
                        // from the same total converted to seconds.
                        val totalMinutes = getTotalMinutes(selectedDays, selectedHours, selectedMinutes)
                        _quickbuttonBuilder.returnTime.value = totalMinutes.toString()
                        _binding.txtReturnTimeQb.text = formatDateTimeDuration(totalMinutes * 60)
                    }
                })
                pickDurationDialog.show(parentFragmentManager, "TAG_ADD_TIME")
                return true
            }

            ReturnTime.RETURN_TYPE_NEXT_WORKING_DAY -> {
                // disable additional inputs
                _binding.returnTimeLayout.visibility = GONE
                return true
            }

        }
        // Unknown type ids return false.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val menuInflater = inflater
        menuInflater.inflate(R.menu.quickbutton_edit_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides the group that does not fit the mode: the add group in edit mode, and the edit
        // group in add mode.
        val menuGroup = if (_isEditMode) R.id.quickbutton_add_menu_group else R.id.quickbutton_edit_menu_group
        menu.setGroupVisible(menuGroup, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val isHandled = when(item.itemId){
            // Add and update both save. The item counts as handled even when saveQuickbutton
            // returns false, for example when the name is missing.
            R.id.add, R.id.update -> {
                saveQuickbutton()
                true
            }
            R.id.remove -> {
                removeQuickbutton()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

        return isHandled
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved until the return type has been changed at least once, so a restore then
        // finds no keys.
        val returnTime  = _previousReturnTime
        if(returnTime != null)
        {
            outState.putInt("previous_return_type", returnTime.typeId)
            outState.putString("previous_return_time_data", returnTime.value)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Refills the hvd code spinner and preselects the code held by the builder, matched by
     * hvdCodeId. Every code is added; the match only sets the selection.
     */
    private fun loadHvdCodes(hvdCodes: List<HvdCodeInfo>)
    {
        _hvdcodesAdapter.clear()
        val selectedHvdCodeInfo = _quickbuttonBuilder.hvdCode

        for ((index, hvdCode) in hvdCodes.withIndex())
        {
            _hvdcodesAdapter.add(hvdCode)

            if(selectedHvdCodeInfo != null && selectedHvdCodeInfo.hvdCodeId == hvdCode.hvdCodeId)
            {
                // Passing false selects the item without an animation.
                _binding.hvdCodes.setSelection(index, false)

                // Depends on loadCallProfile having filled the call-profile adapter first;
                // onLoadFinished calls it in that order. An empty call profile id on the code
                // leaves the profile selection untouched.
                if (_isEditMode && hvdCode.callProfileId.isNotEmpty()) {
                    // prefetch call profile
                    for (i in 0 until _callProfilesAdapter.count) {
                        val callProfile = _callProfilesAdapter.getItem(i) as CallProfile
                        if (callProfile.profileId == hvdCode.callProfileId) {
                            _binding.callProfileSpinnerQb.setSelection(i, false)
                            break
                        }
                    }
                }
            }
        }
    }

    private fun loadCallProfile(callProfiles: List<CallProfile>) {
        // load call profiles
        _callProfilesAdapter.clear()

        // An empty list leaves the adapter empty, so the spinner has no selected item.
        if (callProfiles.any()) {
            val selectedCallProviderInfo = _quickbuttonBuilder.callProfileId
            for ((index, callProvider) in callProfiles.withIndex()) {
                _callProfilesAdapter.add(callProvider)
                // Selects the profile whose id equals the builder's callProfileId; a null id
                // selects nothing.
                if (selectedCallProviderInfo != null && selectedCallProviderInfo == callProvider.profileId) {
                    _binding.callProfileSpinnerQb.setSelection(index, false)
                }
            }
        }
    }

    /**
     * Rebuilds the return-type spinner from what the given code allows, reselects the builder's
     * current type and reformats its value. It also resets the device checkboxes and the call
     * profile to the code's defaults. A null code only empties the spinner.
     */
    private fun selectHvdCode(hvdCode: HvdCodeInfo?)
    {
        val returnTimeTypeSpinner = _binding.returnTimeTypeSpinnerQb

        // add available return types based on the hvd code options
        _returnTimeTypesAdapter.clear()

        if (hvdCode != null) {
            val allowToTime = hvdCode.allowToTime
            val allowNextWorkingDay = hvdCode.allowNextWorkingDay
            val allowContinuos = hvdCode.allowContinuos
            var index = -1

            val returnTypeLocalizedMap = mutableMapOf<String, Int>()

            // index is also used by spinner to sort items. do not change the initialization index
            val returnTypeLocalized = resources.getStringArray(R.array.return_type)
            if(returnTypeLocalized.size >= 4)
            {
                val toTime = returnTypeLocalized[0]
                val next = returnTypeLocalized[1]
                val continuos = returnTypeLocalized[2]
                val nextWorkingDay = returnTypeLocalized[3]

                // Each kept string maps to its adapter position. For example, with only continuous
                // allowed, the adapter holds next and continuous at positions 0 and 1.
                for (elementStr in returnTypeLocalized)
                {
                    // always display next item
                    if( elementStr.equals(next, true) ||
                        (allowNextWorkingDay && elementStr.equals(nextWorkingDay, true)) ||
                        (allowContinuos && elementStr.equals(continuos, true)) ||
                        (allowToTime && elementStr.equals(toTime, true)) )
                    {
                        _returnTimeTypesAdapter.add(elementStr)
                        returnTypeLocalizedMap[elementStr] = ++index
                    }
                }
            }

            // restore selected return time types
            try {
                val returnTime = _quickbuttonBuilder.returnTime
                // Maps the builder's type to its array entry and then to its adapter position. The
                // entry at index 1 stands for the add-time type. A type whose entry was filtered
                // out yields null and leaves the spinner as it was.
                val selectedIndex: Int? = when (returnTime.typeId) {
                    ReturnTime.RETURN_TYPE_CONTINUOS -> returnTypeLocalizedMap[returnTypeLocalized[2]]
                    ReturnTime.RETURN_TYPE_NEXT_WORKING_DAY -> returnTypeLocalizedMap[returnTypeLocalized[3]]
                    ReturnTime.RETURN_TYPE_SPECIFIC_TIME -> returnTypeLocalizedMap[returnTypeLocalized[0]]
                    ReturnTime.RETURN_TYPE_ADD_TIME -> returnTypeLocalizedMap[returnTypeLocalized[1]]
                    else -> null
                }

                if (selectedIndex != null) {
                    // restore the index
                    returnTimeTypeSpinner.setSelection(selectedIndex, false)

                    val previousReturnTime = _quickbuttonBuilder.returnTime
                    // A null previous value makes the converters keep and reformat the current
                    // value instead of converting from another type.
                    setReturnTime(null, previousReturnTime)
                }
            }
            catch (npe:NullPointerException)
            {
                Log.e("QuickbuttonEditFragment", Log.getStackTraceString(npe))
            }

            // Devices
            if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
                _binding.devicesLayout.visibility = VISIBLE
                _binding.divertDirectDevice.isChecked = hvdCode.defaultDivertFixedDevices
                _binding.divertMobileDevice.isChecked = hvdCode.defaultDivertMobileDevices
            }
            else {
                _binding.devicesLayout.visibility = GONE
            }

            // call provider default behavior
            // fetch callProviderId
            val callProviderId = hvdCode.callProfileId
            // Preselects the code's call profile by case-insensitive id; an empty id leaves the
            // current selection.
            if (callProviderId.isNotEmpty()) {
                for (i in 0 until _callProfilesAdapter.count) {
                    val callProvider = _callProfilesAdapter.getItem(i) as CallProfile?
                    if (callProvider != null && callProviderId.equals(callProvider.profileId, ignoreCase = true)) {
                        _binding.callProfileSpinnerQb.setSelection(i, false)
                        break
                    }
                }
            }
        }
    }
    // user interface, clear and set dates
    private fun setReturnTime(previousReturnTime: ReturnTime?, newReturnTime: ReturnTime) {
        // Clears the label, then dispatches on the new type. Without an hvd code, or with an
        // unknown type id, the method ends after the clearing.
        _binding.txtReturnTimeQb.text = "" // clear first
        val hvdCode = _quickbuttonBuilder.hvdCode
        if(hvdCode != null)
        {
            when(newReturnTime.typeId)
            {
                ReturnTime.RETURN_TYPE_CONTINUOS-> convertToContinuos()
                ReturnTime.RETURN_TYPE_NEXT_WORKING_DAY-> convertToNwd()
                ReturnTime.RETURN_TYPE_SPECIFIC_TIME-> convertToSpecificTime(hvdCode, previousReturnTime, newReturnTime)
                ReturnTime.RETURN_TYPE_ADD_TIME-> convertToAddTime(hvdCode, previousReturnTime, newReturnTime)
            }
        }
    }

    /**
     * Works out the minute value for the add-time type from whatever type came before, stores it
     * in the builder and shows it as a duration.
     */
    private fun convertToAddTime(hvdCode: HvdCodeInfo, previousReturnTime: ReturnTime?, newReturnTime: ReturnTime) {
        _binding.txtReturnTimeTypeQb.setText(R.string.returning_in)
        val returnValue = if (previousReturnTime != null) {
            when(previousReturnTime.typeId) {
                ReturnTime.RETURN_TYPE_CONTINUOS -> {
                    // From continuous, the code's default in seconds becomes whole minutes: 5400 s
                    // gives "90". A zero default gives "0".
                    if(hvdCode.defaultReturnTimeInSeconds != 0) {
                        val defaultReturnInMinutes = hvdCode.defaultReturnTimeInSeconds / 60
                        defaultReturnInMinutes.toString()
                    }
                    else
                        "0"
                }
                ReturnTime.RETURN_TYPE_NEXT_WORKING_DAY -> {
                    // From next working day, the code's defaultReturnTime string is taken as it
                    // is.
                    hvdCode.defaultReturnTime
                }
                ReturnTime.RETURN_TYPE_SPECIFIC_TIME-> {
                    if(hvdCode.defaultReturnTimeInSeconds != 0) {
                        val defaultReturnInMinutes = hvdCode.defaultReturnTimeInSeconds / 60
                        defaultReturnInMinutes.toString()
                    }
                    else
                        "0"
                }
                ReturnTime.RETURN_TYPE_ADD_TIME-> {
                    // Switching from add time to add time keeps the existing minute value.
                    previousReturnTime.value
                }
                else -> ""
            }
        }
        else{
            // With no previous type, as during loading, the value already on the new ReturnTime is
            // kept.
            newReturnTime.value
        }

        _quickbuttonBuilder.returnTime.value = returnValue

        _binding.returnTimeLayout.visibility = VISIBLE
        var returnTimeToDisplay = returnValue
        val currentReturnType = _quickbuttonBuilder.returnTime.typeId
        // Minutes are shown as a duration: "90" displays through formatDateTimeDuration(5400) as 1
        // hour 30 minutes. A non-numeric value counts as 0 and shows an empty label.
        if (currentReturnType == ReturnTime.RETURN_TYPE_CONTINUOS || currentReturnType == ReturnTime.RETURN_TYPE_ADD_TIME) {
            val returnInMinutes = returnValue.toIntOrNull() ?: 0
            returnTimeToDisplay = formatDateTimeDuration(returnInMinutes * 60)
        }
        _binding.txtReturnTimeQb.text = returnTimeToDisplay
    }

    private fun convertToContinuos() {
        _binding.txtReturnTimeQb.setText(R.string.date_time2_continuos)
        _binding.returnTimeLayout.visibility = GONE
    }

    private fun convertToNwd() {
        _binding.txtReturnTimeQb.setText(R.string.date_time2_next_working_day)
        _binding.returnTimeLayout.visibility = GONE
    }

    /**
     * Works out the clock time for the specific-time type from the previous type, stores it
     * without a colon and shows it with one.
     */
    private fun convertToSpecificTime(hvdCode: HvdCodeInfo, previousReturnTime: ReturnTime?, newReturnTime: ReturnTime) {
        _binding.txtReturnTimeTypeQb.setText(R.string.returning_at)
        val returnValue = if (previousReturnTime!= null)
        {
            when(previousReturnTime.typeId)
            {
                // From continuous, the code's defaultReturnTime is used; from next working day the
                // value is empty.
                ReturnTime.RETURN_TYPE_CONTINUOS -> hvdCode.defaultReturnTime
                ReturnTime.RETURN_TYPE_NEXT_WORKING_DAY -> ""
                ReturnTime.RETURN_TYPE_SPECIFIC_TIME-> {
                    formatTimeData(previousReturnTime.value)
                }
                ReturnTime.RETURN_TYPE_ADD_TIME-> {
                    // add minutes to current time and round to 5
                    val calendar = Calendar.getInstance()
                    val newReturnTimeInMinutes = previousReturnTime.value.replace(":", "").toIntOrNull() ?: 0
                    calendar.add(Calendar.MINUTE, newReturnTimeInMinutes)
                    roundUpToNearest5Minutes(calendar)
                    val calendarTime = calendar.getTime()
                    DateFormat.format("kk:mm", calendarTime).toString()
                }
                else -> ""
            }

        }
        else{
            // new object has loaded string before migrating from previous object
            formatTimeData(newReturnTime.value)
        }

        // "10:50" is stored as "1050"; the label keeps the colon.
        _quickbuttonBuilder.returnTime.value = returnValue.replace(":", "")
        _binding.returnTimeLayout.visibility = VISIBLE
        _binding.txtReturnTimeQb.text = returnValue
    }

    private fun parseTimeParts(minutes:Int): Triple<Int,Int,Int> {
        // Converts minutes to seconds and then splits them. For example, 1565 minutes is 93900
        // seconds, giving days 1, hour 2 and minute 5.
        val totalMinutes = minutes * 60
        val minute = totalMinutes / 60 % 60
        val hour = totalMinutes / 3600 % 24
        val days = totalMinutes / 86400
        return Triple(days, hour, minute)
    }
    /**
     * Inserts a colon after the first two characters when there is none: "0930" becomes "09:30". A
     * value without a colon must have at least two characters, otherwise substring throws.
     */
    private fun formatTimeData(returnValue:String): String {
        var formattedReturnValue = returnValue
        if(!formattedReturnValue.contains(":")){
            val hours = formattedReturnValue.substring(0,2)
            val min = formattedReturnValue.substring(2, formattedReturnValue.length)
            formattedReturnValue = "$hours:$min"
        }
        return formattedReturnValue
    }

    private fun roundUpToNearest5Minutes(calendar:Calendar){
        // Only minutes are rounded; seconds are left as they are. For example, 10:47 has remainder
        // 2, so 3 minutes are added, and 10:58 carries over to 11:00 through Calendar.add.
        val remainder = calendar[Calendar.MINUTE] % 5
        if (remainder != 0) {
            val delta = 5 - remainder
            calendar.add(Calendar.MINUTE, delta)
        }
    }

    /**
     * Fills the destination spinner in a fixed order: voicemail at position 0, then Other when
     * allowed, then one entry per dynamic field. It then selects the entry that matches the
     * builder's redirectNumber.
     */
    private fun loadDestinationTypes(dynamicFields: List<DynamicField>?) {
        _destinationTypesAdapter.clear()
        // create the static item
        if(_destinationTypeVoicemail == null)
        {
            val voicemailLabel = getString(R.string.destination_type_voicemail)
            _destinationTypeVoicemail = DestinationTypeStaticFieldView(voicemailLabel)
        }
        _destinationTypesAdapter.add(_destinationTypeVoicemail)

        if(PresentityApplication.instance().settings.allowDivertToOtherDestination) {

            if(_destinationTypeOther == null)
            {
                val otherDestinationLabel = getString(R.string.destination_type_other_specific)
                _destinationTypeOther = DestinationTypeStaticFieldView(otherDestinationLabel)
            }
            _destinationTypesAdapter.add(_destinationTypeOther)
        }

        if(dynamicFields != null) {
            // Each dynamic field gets a fresh wrapper view, so these entries are matched by their
            // dialable number rather than by identity.
            dynamicFields.forEach { el -> _destinationTypesAdapter.add(DestinationDynamicFieldView(el)) }
        }

        // select first value
        selectDestinationType()
    }

    // set correct values, select value
    private fun selectDestinationType() {
        // An empty number, or one equal to the user's voicemail address ignoring case, selects
        // voicemail.
        val destinationValue = _quickbuttonBuilder.redirectNumber
        // Empty means that is not being used. Get Destination default, in quickbuttonInfo need to put the default destination, or empty in case of vm.
        if (destinationValue.isEmpty() || destinationValue.equals(PresentityApplication.instance().myVoicemailAddress(), ignoreCase = true)) {
            selectDestinationTypeView(_destinationTypeVoicemail)
        }
        else {
            // try full match
            for (i in 0 until _destinationTypesAdapter.count) {
                // The first pass looks for a dynamic field whose dialable number equals the stored
                // number, ignoring case.
                val widget = _destinationTypesAdapter.getItem(i) as DestinationTypeView
                if (widget is DestinationDynamicFieldView) {
                    val dynamicField = widget.dynamicField
                    if (dynamicField.dialableNumber.any() && dynamicField.dialableNumber.equals(destinationValue, true)) {
                        _binding.destinationTypeQb.setSelection(i)
                        return
                    }
                }
            }
            // try suffix match
            for (i in 0 until _destinationTypesAdapter.count) {
                val widget = _destinationTypesAdapter.getItem(i) as DestinationTypeView
                if (widget is DestinationDynamicFieldView) {
                    val dynamicField = widget.dynamicField
                    // The second pass accepts a dialable number that ends with the stored number.
                    // For example, a field "00123" matches a stored "123".
                    if (dynamicField.dialableNumber.any() && dynamicField.dialableNumber.endsWith(destinationValue, true)) {
                        // it might be starting with prefix e.g. 00
                        _binding.destinationTypeQb.setSelection(i)
                        return
                    }
                }
            }

            // not found, could be other
            if (PresentityApplication.instance().settings.allowDivertToOtherDestination) {
                // A number that matches no field is shown as Other when that option exists;
                // otherwise the selection falls back to voicemail.
                val position = _destinationTypesAdapter.getPosition(_destinationTypeOther)
                _binding.destinationTypeQb.setSelection(position)
            }
            else { // reset to voicemail
                selectDestinationTypeView(_destinationTypeVoicemail)
            }
        }
    }

    private fun selectDestinationTypeView(widget: DestinationTypeView?) {
        // Finds the entry by position in the adapter, so it depends on the cached static view
        // instances.
        val position = _destinationTypesAdapter.getPosition(widget)
        _binding.destinationTypeQb.setSelection(position)
    }

    //region Save, remove, and query
    private fun saveQuickbutton() : Boolean {
        // A blank name puts an error on the field and stops without sending anything.
        if(_binding.txtNameQb.text.toString().isEmpty())
        {
            _binding.txtNameQb.error = getText(R.string.error_missing_name)
            return false
        }

        // clean
        _binding.txtNameQb.error = null
        try {

            // Voicemail leaves this empty. A dynamic-field choice can also leave it empty, because
            // the watcher cleared it, so the number is rebuilt from the selected field below.
            var destinationNumber = _quickbuttonBuilder.redirectNumber
            // Make sure there is a number. In case control got a static value to represents VM and that we did not update it.
            if (destinationNumber.isEmpty()) {
                val selectedDestination = _binding.destinationTypeQb.selectedItem as? DestinationDynamicFieldView
                if(selectedDestination != null)
                    destinationNumber = PhoneNumberUtils.sanitize(selectedDestination.dynamicField.dialableNumber).toString()
            }

            // The device choices are OR-ed into a bit mask: both boxes checked give 0x10 or 0x20 =
            // 0x30. With the setting off, devices stays 0.
            var devices = 0
            if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
                _binding.devicesLayout.visibility = VISIBLE
                // fixed devices flag
                if (_binding.divertDirectDevice.isChecked)
                    devices =  devices or 0x10
                // mobile devices flag
                if (_binding.divertMobileDevice.isChecked)
                    devices =  devices or 0x20
            }
            else {
                _binding.devicesLayout.visibility = GONE
            }

            val returnTime = _quickbuttonBuilder.returnTime

            // Open phone counts only when the checkbox is both enabled and checked.
            val openPhone = _binding.chkOpenPhoneQb?.isEnabled == true && _binding.chkOpenPhoneQb.isChecked
            val messageToDisplay = _binding.txtMessageQb.text.toString()
            // With the call-profile feature off, the spinner's adapter is empty, selectedItem is
            // null and an empty profile id is sent.
            val callProvider = _binding.callProfileSpinnerQb.selectedItem as CallProfile?
            IntentUtils.QuickButtons.addEdit(
                requireContext(), _quickbuttonBuilder.buttonId,
                _binding.txtNameQb.text.toString(),
                returnTime,
                openPhone,
                _quickbuttonBuilder.hvdCode?.hvdCodeId ?: 0,
                destinationNumber,
                messageToDisplay,
                devices,
                callProvider?.profileId.orEmpty())

        } catch (e:Exception) {
            // Any exception while sending is logged and reported as false. A true result only
            // means the request was sent; the outcome arrives through quickbuttonStatusListener.
            Log.e("QuickbuttonEditFragment", Log.getStackTraceString(e))
            return false
        }

        return true
    }
    private fun removeQuickbutton() : Boolean {
        try {
            // The result comes back as a removal broadcast, and the screen closes only on success.
            IntentUtils.QuickButtons.remove(requireContext(), _quickbuttonBuilder.buttonId)
        } catch (e: Exception) {
            Log.e("QuickbuttonEditFragment", Log.getStackTraceString(e))
            return false
        }

        return true
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<ViewData> {
        // The button id is passed only in edit mode; add mode gives null so the loader builds
        // default data.
        return ViewDataLoader(requireContext(), if (_isEditMode) _quickbuttonBuilder.buttonId else null)
    }

    /**
     * Applies the loaded data in a fixed order. Call profiles come first because loadHvdCodes and
     * selectHvdCode search the call-profile adapter. Destinations are loaded before selectHvdCode
     * fills the return types.
     */
    override fun onLoadFinished(loader: Loader<ViewData>, data: ViewData) {
        // update values
        val quickbuttonInfo = data.quickbutton
        // A null button keeps the builder's defaults, and the fields below are filled from those.
        if(quickbuttonInfo != null) _quickbuttonBuilder.setData(quickbuttonInfo)

        _binding.txtNameQb.setText(_quickbuttonBuilder.getName())
        _binding.txtMessageQb.setText(_quickbuttonBuilder.message)

        val supportsFeatureDivertWithCallProfile = PresentityApplication.instance().supportsFeatureDivertWithCallProfile()
        // Without the feature the call-profile layout is hidden and its spinner gets no listener.
        if(supportsFeatureDivertWithCallProfile) {
            // load call profiles
            loadCallProfile(data.callProfiles)
        }
        else {
            _binding.callProfileLayoutQb.visibility = GONE
        }

        // load hvd code
        loadHvdCodes(data.hvdCodes)
        // load destination values
        loadDestinationTypes(data.dynamicFields)
        // Runs after the adapters are filled, so it can restore the return-type selection, format
        // the value and preselect the code's call profile.
        selectHvdCode(_quickbuttonBuilder.hvdCode)

        _binding.chkOpenPhoneQb.isChecked = _quickbuttonBuilder.isOpenPhone

        // set listeners
        _binding.destinationTypeQb.onItemSelectedListener = _destinationTypeOnItemSelectedListener
        // Listeners are attached only after every spinner has been filled and preselected above.
        _binding.returnTimeTypeSpinnerQb.onItemSelectedListener = _returnTimeTypeOnItemSelectedListener
        _binding.hvdCodes.onItemSelectedListener = _hvdCodeSelectionChangedListener

        if (supportsFeatureDivertWithCallProfile) {
            _binding.callProfileSpinnerQb.onItemSelectedListener = _callProfileSelectionChangedListener
        }

        // Restore device and open phone options when editing.
        if (_isEditMode)
        {
            // Edit mode restores the device checkboxes from the saved flags, overriding the hvd
            // code defaults that selectHvdCode applied just before.
            if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
                _binding.devicesLayout.visibility = VISIBLE
                _binding.divertDirectDevice.isChecked = DiversionInfo.isFixedDiverted(_quickbuttonBuilder.flags)
                _binding.divertMobileDevice.isChecked = DiversionInfo.isMobileDiverted(_quickbuttonBuilder.flags)
            }
            else {
                _binding.devicesLayout.visibility = GONE
            }
            val hvdCodeInfo = _quickbuttonBuilder.hvdCode
            // The open-phone option stays visible only when the saved code allows it.
            _binding.openPhoneLayoutQb.visibility = if (hvdCodeInfo != null && hvdCodeInfo.allowOpen) VISIBLE else GONE
        }
    }
    override fun onLoaderReset(loader: Loader<ViewData>) {
    }
    override fun onDestroy() {
        // Mirrors the registration in onCreate. Clearing the listener afterwards stops further
        // results from reaching this fragment.
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        localBroadcastManager.unregisterReceiver(_receiver)
        _receiver.clearListener()
        super.onDestroy()
    }
    // handles updates and removals
    private val quickbuttonStatusListener: ProcessorActionStatusReceiverBase.ActionResultListener = object : ProcessorActionStatusReceiverBase.ActionResultListener {
        // Closes the screen on a successful update or removal and shows update errors; a null
        // event is ignored.
        override fun onResultReceived(e: ProcessorActionStatusReceiverBase.ProcessorActionEventArgsBase?) {
            e ?: return
            var dismiss = false
            // A failed update stays on the screen: code 1001 shows the message on the name field,
            // code 1002 shows a toast, and any other code shows nothing.
            if (e.action.equals("com.ixdatix.presentity.ACTION_QUICKBUTTON_UPDATED", true)) {
                if (e.success) {
                    dismiss = true
                }
                else {
                    // show the error on the name field or as a message
                    when (e.errorCode) {
                        1001 -> _binding.txtNameQb.error = e.errorMessage
                        1002 -> Toast.makeText(this@QuickbuttonEditFragment.activity, e.errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }
            else if(e.action.equals("com.ixdatix.presentity.ACTION_QUICKBUTTON_REMOVED", true)) {
                // A failed removal shows nothing and keeps the screen open.
                if (e.success) {
                    dismiss = true
                }
            }

            if (dismiss) {
                // Finishes the host activity rather than only removing this fragment.
                requireActivity().finish()
            }

        }
    }

    /**
     * For example, 1 day, 2 hours and 5 minutes gives 1440 + 120 + 5 = 1565 minutes.
     */
    private fun getTotalMinutes(selectedDays: Int, selectedHours: Int, selectedMinutes: Int): Int {
        return selectedDays * 24 * 60 + selectedHours * 60 + selectedMinutes
    }
}
