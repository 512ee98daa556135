/*
 * Edits a single schedule held in an activity-scoped SchedulingViewModel. It covers the
 * description, the workday start and end times, seven weekday toggles, the end-of-workday text and
 * the list of scheduled breaks. Observers registered in onViewCreated fill the views, and toggle
 * changes and time-picker results are written straight back into the view model's LiveData. The
 * description text is copied back only in onStop and on the Up action. Break and end-of-workday
 * editing go to the host, which is cast to SchedulingActivity. Up saves and pops the back stack
 * only when saving succeeds.
 */
package com.ixdatix.Presentity.scheduling

import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionInflater
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.databinding.ScheduleEditFragmentBinding
import com.ixdatix.Presentity.dialogs.PickTimeDialog
import com.ixdatix.Presentity.livedata.reObserve
import org.joda.time.DateTime

class ScheduleEditFragment: Fragment() {

    private lateinit var binding: ScheduleEditFragmentBinding
    private lateinit var viewModel: SchedulingViewModel
    private lateinit var breaksAdapter: ScheduledBreaksAdapter

    companion object {
        fun newInstance(): ScheduleEditFragment {
            return ScheduleEditFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The slide-in transition is set in onCreate, before the fragment is shown, so it takes
        // effect on entry.
        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)
        (activity as AppCompatActivity).supportActionBar?.let {
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }
        // Without this flag the options-menu callbacks below are never invoked, so neither Remove
        // nor the Up button would reach this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ScheduleEditFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.setHasFixedSize(true)
        binding.list.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        // The provider is scoped to the activity, so this fragment and the screens it opens share
        // the same schedule state, and edits made there show up here.
        viewModel = ViewModelProvider(requireActivity()).get(SchedulingViewModel::class.java)
        // Each emission replaces whatever is in the description field, because typed text reaches
        // the view model only in onStop or on Up.
        viewModel.scheduleViewModel.description.reObserve(viewLifecycleOwner) {
            binding.description.setText(it)
        }
        viewModel.scheduleViewModel.starts.reObserve(viewLifecycleOwner) {
            binding.workdayStarts.text = it
        }
        viewModel.scheduleViewModel.ends.reObserve(viewLifecycleOwner) {
            binding.workdayEnds.text = it
        }
        viewModel.eowDescription.reObserve(viewLifecycleOwner) {
            binding.endOfWorkdayText.text = it
        }
        viewModel.scheduleViewModel.workdays.reObserve(viewLifecycleOwner) {
            val workdays = it
            // Only a seven-element array is applied. Index 0 is Monday and index 6 is Sunday, the
            // same indices updateWorkdays writes. Any other size leaves the toggles unchanged.
            if(workdays.size == 7){
                // If a state here actually changes, the checked-change listener calls
                // updateWorkdays. That re-emits an array equal to the one just applied, so the
                // second pass changes nothing and the cycle stops.
                binding.monday.isChecked = workdays[0]
                binding.tuesday.isChecked = workdays[1]
                binding.wednesday.isChecked = workdays[2]
                binding.thursday.isChecked = workdays[3]
                binding.friday.isChecked = workdays[4]
                binding.saturday.isChecked = workdays[5]
                binding.sunday.isChecked = workdays[6]
            }
        }
        // A tapped break is handed to the activity, which opens the editor for that break.
        val onClickListener = object: ScheduledBreaksAdapter.OnItemClickListener {
            override fun onItemClicked(view: View, position: Int, scheduledBreak: ScheduledBreak) {
                scheduledBreak?.let {
                    (requireActivity() as SchedulingActivity).displayEditScheduledBreak(it)
                }
            }
        }
        breaksAdapter = ScheduledBreaksAdapter(requireActivity().application, onClickListener)
        binding.list.adapter = breaksAdapter
        binding.list.setOnClickListener {

        }
        // The adapter receives the whole current list on every emission.
        viewModel.scheduledBreaks.reObserve(viewLifecycleOwner) {
            breaksAdapter.setBreaks(it)
        }
        binding.workdayStarts.isClickable = true
        binding.workdayStarts.setOnClickListener {
            displayStartTimeDialog()
        }
        binding.workdayEnds.isClickable = true
        binding.workdayEnds.setOnClickListener {
            displayEndTimeDialog()
        }
        setUpDayButtonClickListeners()
        binding.action.setOnClickListener {
            (requireActivity() as SchedulingActivity).displayAddScheduledBreak()
        }
        binding.endOfWorkdayLayout.setOnClickListener {
            (requireActivity() as SchedulingActivity).displayEditEow()
        }
        // True shows the missing-start-time message on the start field, and false clears it by
        // setting the error to null.
        viewModel.displayMissingStartTimeError.reObserve(viewLifecycleOwner) { displayError ->
            val errorMsg: String? = if(displayError) {
                requireContext().getString(R.string.error_missing_workday_start_time)
            }else {
                null
            }
            binding.workdayStarts.error = errorMsg
        }
    }

    /**
     * The description is copied before super.onStop so the shared view model holds the typed text
     * when another screen takes over.
     */
    override fun onStop() {
        viewModel.scheduleViewModel.description.value = binding.description.text.toString()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        (activity as AppCompatActivity).supportActionBar!!.title = viewModel.name.value ?: ""
    }

    /**
     * The array is cloned before the change, so the array observers already hold is not modified.
     * Assigning the copy makes the LiveData emit. If workdays is null, nothing happens.
     */
    private fun updateWorkdays(index: Int, dayState: Boolean) {
        viewModel.scheduleViewModel.workdays.value?.let {
            val workdays = it.clone()
            workdays[index] = dayState
            viewModel.scheduleViewModel.workdays.value = workdays
        }
    }

    private fun setUpDayButtonClickListeners() {
        binding.monday.setOnCheckedChangeListener { _, dayState ->
            updateWorkdays(0, dayState)
        }
        binding.tuesday.setOnCheckedChangeListener { _, dayState ->
            updateWorkdays(1, dayState)
        }
        binding.wednesday.setOnCheckedChangeListener { _, dayState ->
            updateWorkdays(2, dayState)
        }
        binding.thursday.setOnCheckedChangeListener { _, dayState ->
            updateWorkdays(3, dayState)
        }
        binding.friday.setOnCheckedChangeListener { _, dayState ->
            updateWorkdays(4, dayState)
        }
        binding.saturday.setOnCheckedChangeListener { _, dayState ->
            updateWorkdays(5, dayState)
        }
        binding.sunday.setOnCheckedChangeListener { _, dayState ->
            updateWorkdays(6, dayState)
        }
    }

    /**
     * Colons are stripped, the first two characters become hours and the next one or two become
     * minutes. For example, "17:45" becomes "1745", which gives (17, 45). A null input or one
     * shorter than two characters gives (0, 0).
     */
    private fun getTimeParts(timeText: String?): Pair<Int,Int> {
        var hours: Int = 0
        var minutes: Int = 0
        timeText?.let { parsedTimeText ->
            val hoursMinutesParts = parsedTimeText.replace(":", "")
            try {
                // The length checks keep every substring inside the string. The catch blocks only
                // log.
                if (hoursMinutesParts.length >= 2) {
                    hours = hoursMinutesParts.substring(0, 2).toInt()
                }
            } catch (e: StringIndexOutOfBoundsException) {
                Log.e("ScheduleEditFragment", Log.getStackTraceString(e))
            }
            try {
                // With exactly three characters, the minutes come from the single third character,
                // so "1205" is not involved but "12:5" gives (12, 5).
                if (hoursMinutesParts.length == 3) {
                    minutes = hoursMinutesParts.substring(2, 3).toInt()
                }
                if (hoursMinutesParts.length >= 4) {
                    minutes = hoursMinutesParts.substring(2, 4).toInt()
                }
            } catch (e: StringIndexOutOfBoundsException) {
                Log.e("ScheduleEditFragment", Log.getStackTraceString(e))
            }
        }
        return Pair(hours, minutes)
    }

    private fun displayStartTimeDialog() {
        // The dialog opens preset to the stored start time, or to 00:00 when none is set. It uses
        // the 24-hour mode the device is configured for.
        val timeParts = getTimeParts(viewModel.scheduleViewModel.starts.value?.let { viewModel.toServerTime(it) })
        val dialog = PickTimeDialog.newInstance(timeParts.first, timeParts.second, DateFormat.is24HourFormat(activity))
        dialog.setTimeSetListener(object: PickTimeDialog.TimeSetListener {
            override fun onTimeSet(time: DateTime) {
                // Stored with the app's time formatter; it is turned back into "HH:mm" before
                // getTimeParts presets the dialog.
                viewModel.scheduleViewModel.starts.value = time.toString(DateHelper.getTimeFormatter(requireContext()))
            }
        })
        // Both time dialogs use this same tag with the parent fragment manager.
        dialog.show(parentFragmentManager, "PICK_TIME_TAG")
    }

    private fun displayEndTimeDialog() {
        // This mirrors the start-time flow: it presets from ends and stores the picked time back
        // into ends in the app's formatter.
        val timeParts = getTimeParts(viewModel.scheduleViewModel.ends.value?.let { viewModel.toServerTime(it) })
        val dialog = PickTimeDialog.newInstance(timeParts.first, timeParts.second, DateFormat.is24HourFormat(activity))
        dialog.setTimeSetListener(object: PickTimeDialog.TimeSetListener {
            override fun onTimeSet(time: DateTime) {
                viewModel.scheduleViewModel.ends.value = time.toString(DateHelper.getTimeFormatter(requireContext()))
            }
        })
        dialog.show(parentFragmentManager, "PICK_TIME_TAG")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.schedules_edit_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The schedule is removed through the view model, and the fragment is popped regardless of
        // the outcome.
        if(item.itemId == R.id.remove) {
            viewModel.removeSchedule()
            requireActivity().supportFragmentManager.popBackStack()
            return true
        } else if(item.itemId == android.R.id.home) {
            // The description must be copied first, because the save reads from the view model and
            // not from the text field.
            viewModel.scheduleViewModel.description.value = binding.description.text.toString()
            // When saveSchedule returns false, the fragment stays on screen, but the item still
            // counts as handled.
            if(viewModel.saveSchedule()) {
                requireActivity().supportFragmentManager.popBackStack()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
