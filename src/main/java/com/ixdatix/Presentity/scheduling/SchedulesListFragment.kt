/*
 * Shows the schedules held by an activity-scoped SchedulingViewModel in a list, and in a spinner
 * that picks the current week's schedule. It also lets the user commit or reload pending changes.
 * Observers set up in onViewCreated redraw the list, the spinner, the commit bar and the toasts
 * when the view model's LiveData change, while the spinner listener and the buttons write back
 * into the view model. Row clicks and the add action are passed to the hosting SchedulingActivity.
 * Leaving through the up button with pending changes first opens a confirmation dialog, whose
 * answer comes back as a fragment result under the key confirm.revert_changes_and_close.
 */
package com.ixdatix.Presentity.scheduling

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionInflater
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.LeftAlignedSpinnerAdapter
import com.ixdatix.Presentity.databinding.SchedulesListFragmentBinding
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.livedata.reObserve

class SchedulesListFragment: Fragment(), FragmentResultListener {
    companion object {
        fun newInstance() = SchedulesListFragment()
    }

    /**
     * Set in onAttach and cleared in onDetach, so callbacks reach it through safe calls and do
     * nothing while the fragment is detached.
     */
    private var schedulingActivity: SchedulingActivity? = null

    /**
     * Holds the outcome of the last reported load, written from isLoadSuccess events and carried
     * across recreation under the saved-state key LOAD_DATA_SUCCESS.
     */
    private var loadDataSuccess = false

    /**
     * Holds the none item at position 0, followed by the schedules. updateCurrentWeekSchedule
     * finds the selection by searching this adapter.
     */
    private lateinit var schedulesSpinnerAdapter: ArrayAdapter<Any>

    private lateinit var binding: SchedulesListFragmentBinding
    private lateinit var viewModel: SchedulingViewModel

    private lateinit var adapter: SchedulesAdapter


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws ClassCastException if any other context is attached, so this fragment
        // can only live in a SchedulingActivity.
        schedulingActivity = context as SchedulingActivity
    }

    override fun onDetach() {
        schedulingActivity = null

        super.onDetach()
    }

    override fun onStart() {
        super.onStart()

        (activity as AppCompatActivity).supportActionBar!!.setTitle(getString(R.string.title_schedules))

        // Both adapters are created in onViewCreated, which runs before onStart, so these lateinit
        // fields are already set here. Each restart redraws the rows from the data the adapters
        // already hold.
        schedulesSpinnerAdapter.notifyDataSetChanged()
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)

        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        setHasOptionsMenu(true)

        // The listener is tied to this fragment's lifecycle, so a result that arrives while the
        // fragment is stopped waits until it is started again. It uses the same activity fragment
        // manager the dialog is shown on.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "confirm.revert_changes_and_close",
            this,
            this
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("LOAD_DATA_SUCCESS", loadDataSuccess)

        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SchedulesListFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores the flag written in onSaveInstanceState. On a first creation the flag stays
        // false.
        if(savedInstanceState != null) {
            loadDataSuccess = savedInstanceState.getBoolean("LOAD_DATA_SUCCESS", false)
        }

        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.setHasFixedSize(true)

        binding.list.addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL))

        // The view model is scoped to the activity, so it outlives this fragment's view and is
        // shared with whatever else fetches it from the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(SchedulingViewModel::class.java)

        adapter = SchedulesAdapter(requireActivity().application, object: SchedulesAdapter.OnItemClickListener {
            override fun onItemClicked(v: View, position: Int, schedule: Schedule) {
                if(schedule != null) {
                    schedulingActivity?.displayEditSchedule(schedule)
                }
            }
        })

        binding.list.adapter = adapter

        // Both buttons act only when havePendingChanges is true, and a null value counts as false.
        // button1 commits the changes and button2 calls refresh.
        binding.button1.setOnClickListener {
            if(viewModel.havePendingChanges.value == true) {
                viewModel.commitChanges()
            }
        }

        binding.button2.setOnClickListener {
            if(viewModel.havePendingChanges.value == true) {
                viewModel.refresh()
            }
        }

        binding.action.setOnClickListener {
            schedulingActivity?.displayAddSchedule()
        }

        schedulesSpinnerAdapter = LeftAlignedSpinnerAdapter(requireActivity(), android.R.layout.simple_spinner_item, android.R.id.text1)
        schedulesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.activeSchedule.adapter = schedulesSpinnerAdapter
        // Every selection, including the none item at position 0, is passed straight to
        // setCurrentSchedule through the listener below.
        binding.activeSchedule.onItemSelectedListener = _currentWeekScheduleSpinnerAdapterSelectionChangedListener

        // Each emission rebuilds the spinner, with the none item first and then the schedules in
        // list order. An empty list hides the recycler and shows the empty text, and it skips
        // setData, so the hidden list adapter keeps its previous rows.
        viewModel.schedules.reObserve(viewLifecycleOwner) {
            schedulesSpinnerAdapter.clear()
            schedulesSpinnerAdapter.add(viewModel.curentWeekScheduleNoneItem)

            if(it.isEmpty()) {
                binding.list.visibility = View.GONE
                binding.progressLayout.visibility = View.VISIBLE
                binding.progressbarOrEmptyLayout.emptyList.visibility = View.VISIBLE
                binding.progressbarOrEmptyLayout.emptyList.text = requireContext().getString(R.string.no_registered_schedules)
            }
            else {
                binding.list.visibility = View.VISIBLE
                binding.progressLayout.visibility = View.GONE
                binding.progressbarOrEmptyLayout.emptyList.visibility = View.GONE
                adapter.setData(it)
                schedulesSpinnerAdapter.addAll(it)
            }

            // The progress indicator is hidden on both paths, because any emission means loading
            // has ended.
            binding.progressbarOrEmptyLayout.progress.visibility = View.GONE

            // Clearing the spinner adapter drops its selection, so the selection is matched again
            // against the current schedule.
            updateCurrentWeekSchedule()
        }

        viewModel.havePendingChanges.reObserve(viewLifecycleOwner) {
            binding.commitLayout.visibility = if(it) View.VISIBLE else View.GONE
        }

        viewModel.isSaved.reObserve(viewLifecycleOwner) {
            // Only a non-null true from contentIfNotHandled shows the toast; null or false shows
            // nothing.
            val wasSaved = it.contentIfNotHandled
            if(wasSaved != null && wasSaved) {
                Toast.makeText(requireContext(), requireContext().getString(R.string.successfully_saved_schema_changes), Toast.LENGTH_LONG).show()
            }
        }

        viewModel.isLoadSuccess.reObserve(viewLifecycleOwner) {
            // A null content is skipped. false records the failure and shows a toast, while true
            // only records success.
            val isSuccess = it.contentIfNotHandled
            if(isSuccess != null) {
                loadDataSuccess = isSuccess
                if (!isSuccess) {
                    Toast.makeText(requireContext(), requireContext().getString(R.string.failed_to_load_schedule_config), Toast.LENGTH_LONG).show()
                }
            }
        }

        viewModel.currentWeekSchedule.reObserve(viewLifecycleOwner) {
            updateCurrentWeekSchedule()
        }
    }

    /**
     * A null current schedule is mapped to the none item, and items are compared with equals. For
     * example, with the adapter holding none, A and B and the current schedule equal to B,
     * position 2 is selected. If nothing matches, the selection is left as it is.
     */
    private fun updateCurrentWeekSchedule() {
        var schedule = viewModel.currentWeekSchedule.value
        if(schedule == null) {
            schedule = viewModel.curentWeekScheduleNoneItem
        }

        for(i in 0 until schedulesSpinnerAdapter.count) {
            if(schedulesSpinnerAdapter.getItem(i) == schedule) {
                binding.activeSchedule.setSelection(i)
                break
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // With pending changes the user is asked first; otherwise the activity finishes at
                // once. Returning true consumes the event, so the default up handling does not
                // also run.
                if(viewModel.havePendingChanges.value == true) {
                    showConfirmCloseDialog()
                }
                else {
                    requireActivity().finish()
                }

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * This is a property initialised when the fragment is constructed, so it already exists when
     * onViewCreated assigns it. The cast throws if the item at the selected position is not a
     * Schedule.
     */
    private val _currentWeekScheduleSpinnerAdapterSelectionChangedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapter: AdapterView<*>, view: View?, position: Int, id: Long) {
            viewModel.setCurrentSchedule(adapter.getItemAtPosition(position) as Schedule)
        }

        override fun onNothingSelected(arg0: AdapterView<*>) {
        }
    }

    private fun showConfirmCloseDialog() {
        val fragmentManager = requireActivity().supportFragmentManager
        // An existing dialog with this tag is shown again, unless it is still added, rather than
        // being created a second time.
        var confirmExitFragment = fragmentManager.findFragmentByTag("confirm.revert_changes_and_close") as? ConfirmChoiceDialogFragment
        if(confirmExitFragment == null) {
            val options = Bundle().apply {
                putString("positive_title", getString(R.string.general_ok_text))
                putString("negative_title", getString(R.string.general_abort_text))
            }

            confirmExitFragment = ConfirmChoiceDialogFragment.newInstance(
                "confirm.revert_changes_and_close",
                getString(R.string.confirm_exit_without_saving_sched_title),
                getString(R.string.confirm_exit_without_saving_schedule),
                options)

            // The listener is bound to this fragment's lifecycle and is also registered in onCreate,
            // so a restored dialog still reaches it.
            fragmentManager.setFragmentResultListener(
                "confirm.revert_changes_and_close",
                this,
                this
            )

            // The dialog is shown through a transaction that also adds a back-stack entry under
            // the same key, so pressing back pops the dialog.
            confirmExitFragment.show(
                fragmentManager.beginTransaction().addToBackStack("confirm.revert_changes_and_close"),
                "confirm.revert_changes_and_close")
        }
        else if(!confirmExitFragment.isAdded) {
            // This branch runs when a fragment with the tag exists but is not added. It is shown
            // again without a back-stack entry.
            confirmExitFragment.show(fragmentManager, "confirm.revert_changes_and_close")
        }
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        if(requestKey == "confirm.revert_changes_and_close") {
            // A missing key yields 0, and 0 matches none of DialogInterface's button constants,
            // which are negative. Only BUTTON_POSITIVE finishes the activity; any other answer
            // keeps the screen and its pending changes.
            val buttonClicked = result.getInt("EXTRA_RESULT_BUTTON_CLICKED")
            if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                requireActivity().finish()
            }
        }
    }
}
