/*
 * Wraps the platform time picker in a dialog fragment. It places the chosen hour and minute on the
 * current local date and reports the result as a Joda DateTime to a listener set through
 * setTimeSetListener.
 */
package com.ixdatix.Presentity.dialogs

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.IllegalFieldValueException

class PickTimeDialog : DialogFragment() {
    interface TimeSetListener {
        fun onTimeSet(time : DateTime)
    }

    companion object {
        fun newInstance(hour : Int, min: Int, is24HourView: Boolean) : PickTimeDialog {
            return PickTimeDialog().also {
                it.arguments = Bundle().apply {
                    putInt(HOUR, hour)
                    putInt(MINUTE, min)
                    putBoolean(IS_24_HOUR, is24HourView)
                }
            }
        }

        private const val HOUR = "1"
        private const val MINUTE = "2"
        private const val IS_24_HOUR = "3"
    }

    private var _listener : TimeSetListener? = null

    /**
     * Joda's exceptions for invalid fields, and for local times that do not exist in the default
     * zone, both extend IllegalArgumentException, so either one leads to the retry. The retry
     * builds the same fields in UTC, where every time exists, then moves to the default zone while
     * keeping those fields. If that also fails, it is logged and no listener call happens.
     */
    private val _timeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        val day = DateTime.now()

        try {
            timeSelected(DateTime(day.year, day.monthOfYear, day.dayOfMonth, hourOfDay, minute))
        }catch (ex: IllegalArgumentException){
            try {
                timeSelected(DateTime(day.year, day.monthOfYear, day.dayOfMonth, hourOfDay, minute, DateTimeZone.UTC)
                    .withZoneRetainFields(DateTimeZone.getDefault()))
            }catch(ex: IllegalFieldValueException){
                Log.e("PickTimeDialog", "Failed to set fallback value for datetime : ${ex.message}")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = requireArguments()
        return TimePickerDialog(activity, _timeSetListener, bundle.getInt(HOUR), bundle.getInt(MINUTE), bundle.getBoolean(IS_24_HOUR))
    }

    private fun timeSelected(time: DateTime){
        _listener?.onTimeSet(time)
    }

    fun setTimeSetListener(listener: TimeSetListener){
        _listener = listener
    }
}
