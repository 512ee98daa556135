/*
 * Wraps the platform date picker in a dialog fragment. It reports the chosen day to a listener set
 * through setDateSetListener, as a Joda DateTime at midnight.
 */
package com.ixdatix.Presentity.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import org.joda.time.DateTime
import org.joda.time.IllegalFieldValueException

class PickDateDialog : DialogFragment() {
    companion object {
        private const val YEAR = "1"
        private const val MONTH = "2"
        private const val DAY = "3"

        /**
         * Takes a 1-based month and stores it 0-based, as the platform picker expects. For
         * example, month 3 is stored as 2.
         */
        fun newInstance(year: Int, month: Int, day: Int): PickDateDialog {
            return PickDateDialog().also {
                it.arguments = Bundle().apply {
                    putInt(YEAR, year)
                    putInt(MONTH, month - 1)
                    putInt(DAY, day)
                }
            }
        }
    }

    interface DateSetListener {
        fun onDateSet(time: DateTime)
    }

    private var _listener : DateSetListener? = null
    /**
     * Converts the picker's 0-based month back with +1, so (2024, 1, 29) becomes 29 February 2024
     * at 00:00. If Joda rejects that, it retries with the month unchanged. A second failure is
     * only logged, and the listener is not called.
     */
    private val _dateSetlistener = DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, month: Int, day: Int ->
        try {
            dateSelected(DateTime(year, month + 1, day, 0, 0))
        }catch (ex: IllegalFieldValueException){
            try {
                dateSelected(DateTime(year, month, day, 0, 0))
            }catch(ex: IllegalFieldValueException){
                Log.e("PickDateDialog", "Failed to set fallback value for datetime : ${ex.message}")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = this.arguments!!
        return DatePickerDialog(requireContext(), _dateSetlistener, arguments.getInt(YEAR), arguments.getInt(MONTH), arguments.getInt(DAY))
    }

    private fun dateSelected(time: DateTime){
        _listener?.onDateSet(time)
    }

    fun setDateSetListener(listener: DateSetListener){
        _listener = listener
    }

}
