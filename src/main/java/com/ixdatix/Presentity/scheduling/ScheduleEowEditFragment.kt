/*
 * Drives the edit screen for an end-of-workday schedule. It lets the user pick a diversion code, a
 * destination (voicemail, another number or a dynamic field's number), a call profile, device
 * divert flags and an open-phone option, and writes each choice into the activity-scoped
 * SchedulingViewModel's scheduleViewModel. onCreate builds the three spinner adapters;
 * onViewCreated binds them, attaches listeners and observes view model LiveData that refills the
 * adapters and restores selections from stored values. Choosing a code reloads the destinations,
 * and every reload ends in selectDestination, which maps the stored redirectNumber back to a
 * spinner entry. The up button writes any typed number, validates, saves and pops the back stack.
 */
package com.ixdatix.Presentity.scheduling

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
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
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.databinding.ScheduleEowEditFragmentBinding
import com.ixdatix.Presentity.diversion.HvdCodeInfo
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.livedata.reObserve
import com.ixdatix.Presentity.telephony.dialing.CallProfile

/**
 * The host must be an AppCompatActivity with a support action bar, since onCreate casts the
 * activity and onStart dereferences the action bar with !!.
 */
class ScheduleEowEditFragment : Fragment() {
    /**
     * The items are CallProfile instances, and the listener and the scans in selectHvdCode and
     * loadDiversionCodes cast them back.
     */
    private lateinit var _callProfilesAdapter: ArrayAdapter<Any>
    private lateinit var _destinationAdapter: ArrayAdapter<Any>
    /**
     * Created only when allowDivertToOtherDestination is on, and otherwise stays null, so equality
     * checks against it never match a spinner item. Once created it is reused across reloads, so
     * comparisons with the selected item keep working.
     */
    private var _destinationOther: DestinationTypeStaticFieldView? = null
    /**
     * Created on the first loadDestinations and then always placed first in the destination
     * adapter.
     */
    private var _destinationVoicemail: DestinationTypeStaticFieldView? = null
    /**
     * Position 0 holds viewModel.hvdCodeNoneItem and the codes follow it, so the code at list
     * index i sits at spinner position i + 1.
     */
    private lateinit var _diversionCodesAdapter: ArrayAdapter<Any>
    private var _supportsDiversionMessage = false
    /**
     * Makes the stored-code selection in the hvdCodes observer run on the first emission only;
     * later emissions just refill the adapter.
     */
    private var isInitialized = false
    private lateinit var viewModel: SchedulingViewModel

    private lateinit var binding: ScheduleEowEditFragmentBinding

    /**
     * The cast requires every entry, the none item included, to be an HvdCodeInfo.
     */
    private val _hvdCodeSelectedListener: AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapter: AdapterView<*>,
                view: View?,
                i: Int,
                l: Long
            ) {
                val hvdCodeInfo = adapter.getItemAtPosition(i) as HvdCodeInfo
                selectHvdCode(hvdCodeInfo)
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }

    private val _callProfileOnItemSelectedListener: AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapter: AdapterView<*>,
                view: View?,
                i: Int,
                l: Long
            ) {
                val profile = adapter.getItemAtPosition(i) as CallProfile
                val id = profile.profileId
                // A profile whose id is null or empty leaves callProfileId unchanged.
                if (id?.isNotEmpty() == true) {
                    viewModel.scheduleViewModel.callProfileId.value = id
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

    private val _destinationsOnItemSelectedListener: AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The destination is matched by equality against the two kept static views, and
                // any other entry is a dynamic field.
                val destinationTypeView =
                    parent.getItemAtPosition(position) as DestinationTypeView
                // Clearing the text also sets redirectNumber to "" through the text watcher added
                // in onViewCreated.
                if (destinationTypeView == _destinationVoicemail) {
                    binding.destinationLayoutQb.visibility = View.GONE
                    binding.txtDestinationQb.setText("")
                } else if (destinationTypeView == _destinationOther) {
                    binding.destinationLayoutQb.visibility = View.VISIBLE
                    binding.txtDestinationQb.visibility = View.VISIBLE
                    // The setText runs the watcher, which writes the same number back into
                    // redirectNumber.
                    binding.txtDestinationQb.setText(
                        viewModel.scheduleViewModel.redirectNumber.value ?: ""
                    )
                    viewModel.scheduleViewModel.redirectNumberName.value =
                        viewModel.scheduleViewModel.redirectNumber.value ?: ""
                } else if (destinationTypeView is DestinationDynamicFieldView) {
                    binding.destinationLayoutQb.visibility = View.GONE
                    // Cleared first: the text watcher writes the empty text into redirectNumber,
                    // and only then is the field's number stored.
                    binding.txtDestinationQb.setText("")
                    viewModel.scheduleViewModel.redirectNumber.value =
                        PhoneNumberUtils.sanitize(destinationTypeView.dynamicField.dialableNumber)
                            .toString()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

    /**
     * The adapters are built here, not in onCreateView, so they exist before onViewCreated binds
     * them and live as long as the fragment instance. setHasOptionsMenu lets onOptionsItemSelected
     * receive the up button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition =
            TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)
        _supportsDiversionMessage = API.getVersionInfo().supportsDiversionMessage
        // The cast throws if the host is not an AppCompatActivity.
        val activity = activity as AppCompatActivity?
        val actionBar = activity!!.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        _diversionCodesAdapter = LeftAlignedSpinnerAdapter(
            activity,
            android.R.layout.simple_spinner_item,
            android.R.id.text1
        )
        _diversionCodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        _destinationAdapter = LeftAlignedSpinnerAdapter(
            activity,
            android.R.layout.simple_spinner_item,
            android.R.id.text1
        )
        _destinationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        _callProfilesAdapter = LeftAlignedSpinnerAdapter(
            activity,
            android.R.layout.simple_spinner_item,
            android.R.id.text1
        )
        _callProfilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = ScheduleEowEditFragmentBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val parentFragment = requireActivity() as FragmentActivity
        // The provider is keyed on the activity, so this view model outlives the fragment's view.
        viewModel = ViewModelProvider(parentFragment)[SchedulingViewModel::class.java]

        val allowDivertSpecificDevices =
            PresentityApplication.instance().settings.allowDivertSpecificDevices
        // selectHvdCode applies this setting again each time a code is chosen.
        if (!allowDivertSpecificDevices) {
            binding.devicesLayout.visibility = View.GONE
        }

        // Every text change, programmatic setText included, is written straight into
        // redirectNumber, so each setText in this class also updates the view model.
        binding.txtDestinationQb.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                viewModel.scheduleViewModel.redirectNumber.value = editable.toString()
            }
        })

        binding.chkOpenPhoneQb.isChecked = viewModel.scheduleViewModel.isOpenDiversion.value == true
        binding.destinationTypeQb.adapter = _destinationAdapter
        binding.destinationTypeQb.onItemSelectedListener = _destinationsOnItemSelectedListener

        binding.hvdCodes.adapter = _diversionCodesAdapter
        binding.hvdCodes.onItemSelectedListener = _hvdCodeSelectedListener

        binding.callProfileSpinnerQb.adapter = _callProfilesAdapter
        binding.callProfileSpinnerQb.onItemSelectedListener = _callProfileOnItemSelectedListener

        // A LiveData update sets the checkbox, and the checked-change listener below writes the
        // value back. That stops there, because setChecked with an unchanged state does not call
        // the listener again.
        viewModel.scheduleViewModel.divertFixedDevices.reObserve(viewLifecycleOwner) {
            binding.divertFixedDevice.isChecked = it
        }
        viewModel.scheduleViewModel.divertMobileDevices.reObserve(viewLifecycleOwner) {
            binding.divertMobileDevice.isChecked = it
        }

        binding.divertMobileDevice.setOnCheckedChangeListener { _, isChecked ->
            viewModel.scheduleViewModel.divertMobileDevices.value = isChecked
        }
        binding.divertFixedDevice.setOnCheckedChangeListener { _, isChecked ->
            viewModel.scheduleViewModel.divertFixedDevices.value = isChecked
        }

        // When the box reads unchecked, clearing the text empties redirectNumber through the
        // watcher and both destination layouts are hidden. When it reads checked, the type spinner
        // returns, and the number field returns only if Other is selected. The inverse of the
        // state read at click time is then stored in both the box and isOpenDiversion.
        binding.chkOpenPhoneQb.setOnClickListener {
            var isDiverted = !binding.chkOpenPhoneQb.isChecked
            if (!binding.chkOpenPhoneQb.isChecked) {
                binding.txtDestinationQb.text.clear()
                binding.destinationTypeLayoutQb.visibility = View.GONE
                binding.destinationLayoutQb.visibility = View.GONE
            } else {
                binding.destinationTypeLayoutQb.visibility = View.VISIBLE
                if (isDestinationTypeOther()) {
                    binding.destinationLayoutQb.visibility = View.VISIBLE
                }
            }

            binding.chkOpenPhoneQb.isChecked = isDiverted
            viewModel.scheduleViewModel.isOpenDiversion.value = isDiverted
        }

        viewModel.hvdCodes.reObserve(viewLifecycleOwner) { codes ->
            loadDiversionCodes(codes)
            if (!isInitialized) {
                isInitialized = true
                // Only positive ids are looked up. The index comes from a clone of the
                // application's code list, not from the emitted codes. For example, id 7 found at
                // index 2 selects spinner position 3.
                val pabxCodeId: Int? = viewModel.scheduleViewModel.pabxCodeId.value
                if (pabxCodeId != null && pabxCodeId > 0) {
                    val positionIndex =
                        clone(PresentityApplication.instance().hvdCodes).indexOfFirst { info ->
                            info.hvdCodeId == pabxCodeId
                        }

                    if (positionIndex > -1) {
                        // The none item sits at spinner position 0, ahead of the codes.
                        binding.hvdCodes.setSelection(positionIndex + 1)
                    }
                }
            }
        }
        viewModel.callProfiles.reObserve(viewLifecycleOwner) { loadCallProfiles(it) }
        viewModel.dynamicFields.reObserve(viewLifecycleOwner) { loadDestinations(it) }
        // Scans the adapter top to bottom and selects the first entry with that id. For example,
        // with entries [none, A(3), B(7)] and id 7 it selects position 2. With no match the
        // selection stays as it was.
        viewModel.scheduleViewModel.pabxCodeId.reObserve(viewLifecycleOwner) { pabxCodeId ->
            if (pabxCodeId != null) {
                val count = _diversionCodesAdapter.count
                for (i in 0 until count) {
                    val hvdCodeInfo = _diversionCodesAdapter.getItem(i) as HvdCodeInfo?
                    if (hvdCodeInfo != null && hvdCodeInfo.hvdCodeId == pabxCodeId) {
                        binding.hvdCodes.setSelection(i)
                        break
                    }
                }
            }
        }

        setupErrorListeners()

        // Each emission sets or clears the error shown on the diversion code row.
        viewModel.displayMissingHvdError.reObserve(viewLifecycleOwner) {
            displaySelectHvdCodeError(it)
        }
    }

    /**
     * Saves the typed number before the fragment stops, so it survives leaving the screen.
     */
    override fun onStop() {
        saveViewModelRedirectNumber()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        val activity = activity as AppCompatActivity?
        val actionBar = activity!!.supportActionBar
        // Throws if the host has no support action bar.
        actionBar!!.title = requireContext().getString(R.string.title_end_of_workday)

        // Applies the current error flag again from its present value.
        displaySelectHvdCodeError(viewModel.displayMissingHvdError.value == true)
    }

    companion object {
        fun newInstance(): ScheduleEowEditFragment {
            return ScheduleEowEditFragment()
        }
    }

    private fun setupErrorListeners() {
    }

    /**
     * Focus is moved only when showing the error; passing false sets the error to null, which
     * removes it.
     */
    private fun displaySelectHvdCodeError(displayError: Boolean) {
        if (displayError) {
            binding.hvdErrorIcon.requestFocus()
        }
        binding.hvdErrorIcon.error =
            if (displayError) requireContext().getString(R.string.select_diversion_reason) else null
    }

    /**
     * The null check keeps a null selection from matching a null _destinationOther.
     */
    private fun isDestinationTypeOther(): Boolean {
        val item = binding.destinationTypeQb.selectedItem
        return item != null && item == _destinationOther
    }

    /**
     * Writes only when the field is visible and not empty, so an empty or hidden field leaves
     * redirectNumber as the watcher last set it.
     */
    private fun saveViewModelRedirectNumber() {
        if (binding.destinationLayoutQb.visibility == View.VISIBLE && binding.txtDestinationQb.text.toString().isNotEmpty()) {
            viewModel.scheduleViewModel.redirectNumber.value = binding.txtDestinationQb.text.toString()
        }
    }

    /**
     * Matching goes in this order: an empty number or the user's voicemail address selects
     * voicemail; then a case-insensitive exact match on a dynamic field's dialable number; then a
     * suffix match; then Other with the number typed in, if allowed, or else voicemail. For
     * example, stored "0100" with a field dialing "5550100" matches in the suffix pass.
     */
    private fun selectDestination() {
        val redirectNumber: String? = viewModel.scheduleViewModel.redirectNumber.value
        if (redirectNumber.isNullOrEmpty() || PresentityApplication.instance().myVoicemailAddress()
                .equals(redirectNumber, ignoreCase = true)
        ) {
            // If not set then select voicemail by default
            selectDestinationTypeView(_destinationVoicemail)
            return
        }

        var count = _destinationAdapter.count
        for (i in 0 until count) {
            val destination = _destinationAdapter.getItem(i) as DestinationTypeView
            if (destination is DestinationDynamicFieldView) {
                val dialableNumber = destination.dynamicField.dialableNumber
                if (dialableNumber.any() && dialableNumber.equals(
                        redirectNumber, ignoreCase = true
                    )
                ) {
                    binding.destinationTypeQb.setSelection(i)
                    return
                }
            }
        }
        // This runs only after the whole exact pass, so an exact match later in the list wins over
        // an earlier suffix match.
        count = _destinationAdapter.count
        for (i in 0 until count) {
            val destination = _destinationAdapter.getItem(i) as DestinationTypeView
            if (destination is DestinationDynamicFieldView) {
                val dialableNumber = destination.dynamicField.dialableNumber
                if (dialableNumber.any() && dialableNumber.endsWith(
                        redirectNumber,
                        ignoreCase = true
                    )
                ) {
                    binding.destinationTypeQb.setSelection(i)
                    return
                }
            }
        }
        // The setText runs the watcher, which writes the same number back into redirectNumber.
        if (PresentityApplication.instance().settings.allowDivertToOtherDestination) {
            val otherPosition = _destinationAdapter.getPosition(_destinationOther)
            binding.destinationTypeQb.setSelection(otherPosition)
            binding.destinationLayoutQb.visibility = View.VISIBLE
            binding.txtDestinationQb.setText(redirectNumber)
        } else {
            selectDestinationTypeView(_destinationVoicemail)
        }
    }

    /**
     * A null code does nothing. Otherwise it stores the code id, shows the open-phone row if the
     * code allows it, and applies the code's device defaults. It then rebuilds the destinations
     * (which selects one again from redirectNumber) and selects the first call profile whose id
     * matches case-insensitively. If none matches, the current profile stays.
     */
    private fun selectHvdCode(hvdCodeInfo: HvdCodeInfo?) {
        if (hvdCodeInfo != null) {
            viewModel.setPabxCodeForBreak(
                viewModel.scheduleViewModel,
                hvdCodeInfo.hvdCodeId
            )
            binding.openPhoneLayoutQb.visibility =
                if (hvdCodeInfo.allowOpen) View.VISIBLE else View.GONE
            if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
                binding.devicesLayout.visibility = View.VISIBLE
                // If the state changes, these assignments run the checked-change listeners, which
                // copy the defaults into divertFixedDevices and divertMobileDevices.
                binding.divertFixedDevice.isChecked = hvdCodeInfo.defaultDivertFixedDevices
                binding.divertMobileDevice.isChecked = hvdCodeInfo.defaultDivertMobileDevices
            } else {
                binding.devicesLayout.visibility = View.GONE
            }
            loadDestinations(viewModel.dynamicFields.value)

            // Set associated call profile
            val idOfCallProfile = hvdCodeInfo.callProfileId
            if (idOfCallProfile.isNotEmpty()) {
                val count = _callProfilesAdapter.count
                for (i in 0 until count) {
                    val currentCallProfile = _callProfilesAdapter.getItem(i) as CallProfile?
                    if (currentCallProfile != null &&
                        idOfCallProfile.equals(currentCallProfile.profileId, ignoreCase = true)
                    ) {
                        // Passing false selects the profile without animation.
                        binding.callProfileSpinnerQb.setSelection(i, false)
                        return
                    }
                }
            }
        }
    }

    /**
     * The typed number is saved before validation so the check sees it. The back stack is popped
     * only if validation and save both succeed, and the event counts as handled either way, so a
     * failed check keeps the user on this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            saveViewModelRedirectNumber()
            if (viewModel.isValidEowConfig() && viewModel.saveEowConfig()) {
                requireActivity().supportFragmentManager.popBackStack()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilds the list with the none item first. For example, codes [A(3), B(7)] with stored id 7
     * become [none, A, B], and position 2 is selected. A stored id of 0 is matched here, unlike in
     * the first-emission lookup, which needs an id above 0.
     */
    private fun loadDiversionCodes(hvdCodes: List<HvdCodeInfo>) {
        _diversionCodesAdapter.clear()
        _diversionCodesAdapter.add(viewModel.hvdCodeNoneItem)

        val pabxCodeId = viewModel.scheduleViewModel.pabxCodeId.value
        for ((i, hvdCodeInfo) in hvdCodes.withIndex()) {
            _diversionCodesAdapter.add(hvdCodeInfo)
            if (pabxCodeId != null && pabxCodeId >= 0 && pabxCodeId == hvdCodeInfo.hvdCodeId) {
                binding.hvdCodes.setSelection(i + 1, false)

                // Select corresponding call profile
                if (viewModel.isModeCreateBreak.value == false
                    && hvdCodeInfo.callProfileId.isNotEmpty()
                ) {
                    val count = _callProfilesAdapter.count
                    for (cpIndex in 0 until count) {
                        // The call profiles adapter must already be filled, or this loop finds
                        // nothing to select.
                        val currentCallProfile = _callProfilesAdapter.getItem(cpIndex) as CallProfile
                        if (currentCallProfile.profileId.equals(hvdCodeInfo.callProfileId)) {
                            binding.callProfileSpinnerQb.setSelection(cpIndex, false)
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * There is no none item here, so list index i is also spinner position i. An empty list leaves
     * the adapter empty.
     */
    private fun loadCallProfiles(callProfiles: List<CallProfile>) {
        _callProfilesAdapter.clear()
        if (callProfiles.any()) {
            var callProfileId: String? = viewModel.scheduleViewModel.callProfileId.value as String?
            for ((i, callProfile) in callProfiles.withIndex()) {
                _callProfilesAdapter.add(callProfile)
                if (!callProfileId.isNullOrEmpty() && callProfileId == callProfile.profileId) {
                    binding.callProfileSpinnerQb.setSelection(i, false)
                }
            }
        }
    }

    /**
     * The entries are rebuilt in a fixed order: voicemail, then Other if the setting allows it,
     * then one view per dynamic field. The two static views are reused, not created again, so
     * equality checks elsewhere still match them. A null list gives only the static entries.
     */
    private fun loadDestinations(dynamicFields: List<DynamicField>?) {
        _destinationAdapter.clear()
        if (_destinationVoicemail == null) {
            _destinationVoicemail =
                DestinationTypeStaticFieldView(getString(R.string.destination_type_voicemail))
        }
        _destinationAdapter.add(_destinationVoicemail)

        if (PresentityApplication.instance().settings.allowDivertToOtherDestination) {
            if (_destinationOther == null) {
                _destinationOther =
                    DestinationTypeStaticFieldView(getString(R.string.destination_type_other_specific))
            }
            _destinationAdapter.add(_destinationOther)
        }
        if (dynamicFields != null) {
            for (dynamicField in dynamicFields) {
                _destinationAdapter.add(DestinationDynamicFieldView(dynamicField))
            }
        }
        // The selection is restored after every rebuild, because clearing the adapter drops it.
        selectDestination()
    }

    private fun selectDestinationTypeView(destinationTypeView: DestinationTypeView?) {
        // The position is found by equality with the adapter's items.
        val currentPosition = _destinationAdapter.getPosition(destinationTypeView)
        binding.destinationTypeQb.setSelection(currentPosition)
    }
}
