package com.ixdatix.Presentity.scheduling

import android.os.Bundle
import android.view.MenuItem

import androidx.lifecycle.ViewModelProvider

import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

/**
 * The activity for managing schedules.
 */
class SchedulingActivity : PresentityFragmentActivityBase() {
    /**
     * The ViewModel instance for schedules management.
     */
    private lateinit var viewModel: SchedulingViewModel

    /**
     * Called when the activity is starting.
     * @param savedInstanceState: If the activity is being re-initialized after previously being
     * shut down then this Bundle contains the data it most recently supplied. Otherwise, it's null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // These run before super.onCreate, so the base class's onCreate already finds the status
        // fragment disabled and the content view set.
        setEnableStatusFragment(false)
        setContentView(R.layout.scheduling_activity)

        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        // Initialize the ViewModel instance for schedules management.
        viewModel = ViewModelProvider(this)[SchedulingViewModel::class.java]

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the list fragment, and replacing it here would discard that instance's state.
        if (savedInstanceState == null) {
            // commitNow attaches the list before onCreate returns; no back stack is used because
            // this is the root screen.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.main_layout, SchedulesListFragment.newInstance(),
                            "SchedFragment")
                    .commitNow()
        }
    }

    /**
     * Assignable click listener for adding a schedule.
     * The view model will hold the schedule's instance for further usage.
     */
    fun displayAddSchedule() {
        // The view model is updated before the transaction so the edit fragment finds the new
        // schedule when it starts.
        viewModel.createSchedule()

        // Added to the back stack so Back returns to the previous screen.
        supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout, ScheduleEditFragment.newInstance(),
                        "SchedWeekFragment")
                .addToBackStack("SchedWeekFragment")
                .commit()
    }

    /**
     * Assignable click listener for editing a schedule.
     * The view model will hold the schedule's instance for further usage.
     * @param schedule: The schedule instance to edit in the following screen.
     */
    fun displayEditSchedule(schedule: Schedule) {
        // The view model is updated before the transaction so the edit fragment finds this
        // schedule when it starts.
        viewModel.editSchedule(schedule)

        supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout, ScheduleEditFragment.newInstance(),
                        "SchedWeekFragment")
                .addToBackStack("SchedWeekFragment")
                .commit()
    }

    /**
     * Assignable click listener for adding a scheduled break.
     * The view model will hold the schedule's instance for further usage.
     */
    fun displayAddScheduledBreak() {
        // The view model is updated before the transaction so the break editor finds the new break
        // when it starts.
        viewModel.createBreak()

        supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout, ScheduleEditBreakFragment.newInstance(),
                        "EditBreakFragment")
                .addToBackStack("EditBreakFragment")
                .commit()
    }

    /**
     * Assignable click listener for editing an EOW schedule.
     */
    fun displayEditEow() {
        // Unlike the other screens, no view model call precedes this transaction.
        supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout, ScheduleEowEditFragment.newInstance(),
                        "SchedEowEditFragment")
                .addToBackStack("SchedEowEditFragment")
                .commit()
    }

    /**
     * Assignable click listener for editing a scheduled break.
     * The view model will hold the schedule's instance for further usage.
     * @param scheduledBreak: The break instance to edit in the following screen.
     */
    fun displayEditScheduledBreak(scheduledBreak: ScheduledBreak) {
        // The view model is updated before the transaction so the break editor finds this break
        // when it starts.
        viewModel.editBreak(scheduledBreak)

        supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout, ScheduleEditBreakFragment.newInstance(),
                        "EditBreakFragment")
                .addToBackStack("EditBreakFragment")
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false without calling super means no menu item is consumed here.
        return false
    }
}
