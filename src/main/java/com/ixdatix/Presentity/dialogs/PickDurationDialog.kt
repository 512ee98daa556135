/*
 * Shows a duration picker dialog in which a phone-style keypad edits two-digit days, hours and
 * minutes fields, and hands the shown values to a listener when OK is pressed. newInstance stores
 * the title and starting values in the arguments. onCreateDialog reads them, inflates the layout,
 * attaches one shared NumberButtonClickListener to every key, and lets taps on a field choose
 * which field the keys edit. That listener keeps all six digits in one string: with no field
 * chosen, digits shift in from the right across all three fields; with a field chosen, only that
 * pair changes, and the hash key deletes. The host must call setDurationSetListener, otherwise OK
 * only dismisses.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixdatix.Presentity.R
import java.lang.ref.WeakReference

class PickDurationDialog : DialogFragment() {
    /**
     * Called only from processOkClicked, with the numbers parsed from the three fields as they are
     * shown at that moment.
     */
    interface DurationSetListener {
        fun onDurationSet(days: Int, hours: Int, minutes: Int)
    }

    companion object {
        /**
         * The title is stored as plain text under the key title_resource and later passed straight
         * to setTitle. The counts are stored as given, with no range check.
         */
        fun newInstance(
            title: String,
            days: Int, hours: Int, minutes: Int
        ): PickDurationDialog {
            val _inst = PickDurationDialog()
            _inst.arguments = Bundle().also { args ->
                args.putString("title_resource", title)
                args.putInt("days", days)
                args.putInt("hours", hours)
                args.putInt("minutes", minutes)
            }
            return _inst
        }
    }

    /**
     * These views are kept only so that onCreateDialog can attach the shared keypad listener to
     * each of them.
     */
    private lateinit var _button0: Button
    private lateinit var _button1: Button
    private lateinit var _button2: Button
    private lateinit var _button3: Button
    private lateinit var _button4: Button
    private lateinit var _button5: Button
    private lateinit var _button6: Button
    private lateinit var _button7: Button
    private lateinit var _button8: Button
    private lateinit var _button9: Button
    private lateinit var _buttonHash: ImageView

    private var _durationSetListener: DurationSetListener? = null

    /**
     * The fragment is held only through a WeakReference, so this listener does not by itself keep
     * the fragment reachable.
     */
    private class NumberButtonClickListener(
        fragment: PickDurationDialog, private val textViews: Array<TextView>): View.OnClickListener {

        private val weakFragment: WeakReference<PickDurationDialog>
        // Six digits: days, hours and minutes, two each
        private var _buffer: String = "000000"
        private val maxBufferLength: Int = 6
        /**
         * Counts the digits typed in free mode, capped at six, and is reset by every selection
         * change. It starts at 0 even when the buffer is prefilled, so the first keys push the
         * starting digits out to the left.
         */
        private var _bufferIndex: Int = 0

        /**
         * Uses 0 for days, 1 for hours, 2 for minutes and -1 for no field. This is the reverse of
         * the order in the textViews array.
         */
        var selectedTextViewIndex: Int = -1
                            set(value) {
                                field = value
                                _bufferIndex = 0
                            }

        init {
            weakFragment = WeakReference<PickDurationDialog>(fragment)
            // A value above 99 makes this string longer than six characters, and onClick keeps
            // only the first six.
            _buffer = "%02d%02d%02d".format(fragment._days, fragment._hours, fragment._minutes)
        }

        /**
         * Buffer pairs map to views in reverse array order: the first pair goes to textViews[2]
         * (days) and the last pair to textViews[0] (minutes).
         */
        private fun renderBuffer() {
            if(_buffer.length > maxBufferLength) throw IllegalArgumentException("Render buffer must always be $maxBufferLength characters long, is currently: ${_buffer.length} characters.")
            val min: String = "${_buffer[4]}${_buffer[5]}"
            val hours: String = "${_buffer[2]}${_buffer[3]}"
            val days: String = "${_buffer[0]}${_buffer[1]}"
            textViews[2].text = days
            textViews[1].text = hours
            textViews[0].text = min
        }

        override fun onClick(v: View) {
            // This check sits outside the try block, so it is not swallowed.
            if(weakFragment.get() == null) throw IllegalArgumentException("Fragment does not exist anymore")
            // Any exception is swallowed. Because _buffer is assigned only after the new string is
            // built and trimmed, a failed press leaves the shown digits unchanged.
            try {
                var buffer: String = _buffer
                val input: String = weakFragment.get()!!.getDigit(v)
                if(selectedTextViewIndex == -1) {
                    // Acts as a backspace over all six digits: "012345" becomes "001234", which
                    // shows 00 days, 12 hours and 34 minutes.
                    if("#" == input) {
                        buffer = "0${buffer.substring(0, buffer.length - 1)}"
                        if(_bufferIndex > 0) _bufferIndex--
                    } else {
                        // Shifts left and appends the digit. From "000000", pressing 1, 3, 0 gives
                        // "000130", which is 1 hour 30 minutes. A seventh digit is ignored until a
                        // backspace.
                        if(_bufferIndex < maxBufferLength) {
                            buffer = "${buffer.substring(1)}$input"
                            _bufferIndex++
                        }
                    }

                } else {
                    var days: String = buffer.substring(0, 2)
                    var hours: String = buffer.substring(2, 4)
                    var minutes: String = buffer.substring(4, 6)

                    if("#" == input) {
                        when(selectedTextViewIndex) {
                            // Deletes within the chosen pair only. For example, hours "12" becomes
                            // "01".
                            0 -> days = "0${days.substring(0, 1)}"
                            1 -> hours = "0${hours.substring(0, 1)}"
                            2 -> minutes = "0${minutes.substring(0, 1)}"
                        }
                        _bufferIndex = (_bufferIndex - 1).mod(2)
                    } else {
                        when(selectedTextViewIndex) {
                            // Shifts within the pair only. For example, hours "12" plus 7 becomes
                            // "27".
                            0 -> days = "${days[1]}$input"
                            1 -> hours = "${hours[1]}$input"
                            2 -> minutes = "${minutes[1]}$input"
                        }
                        _bufferIndex = (_bufferIndex + 1).mod(2)
                    }
                    buffer = "$days$hours$minutes"
                }
                // Keeps the first six characters, so a prefilled value longer than six loses its
                // tail on the first press.
                buffer = buffer.substring(0, 6)
                _buffer = buffer
                renderBuffer()
            } catch(e: Exception) {}
        }
    }
    private var _buttonClickListener: NumberButtonClickListener? = null

    private lateinit var _daysTextView: TextView
    private lateinit var _hoursTextView: TextView
    private lateinit var _minutesTextView: TextView

    private lateinit var _minutesDescTextView: TextView

    /**
     * Stays 0 until onCreateDialog copies the colour of the minutes label.
     */
    private var unselectedTextColor: Int = 0

    /**
     * Set once from the arguments and read by the key listener's init to build its starting
     * buffer. Key presses never update these three fields.
     */
    var _days: Int = 0
        private set
    var _minutes: Int = 0
        private set
    var _hours: Int = 0
        private set

    /**
     * A null view means no single field is chosen, so all three fields turn blue because free
     * typing changes all of them. Otherwise only the given view is blue.
     */
    private fun displayTextViewSelection(view: TextView?) {

        if(view == null) {
            _daysTextView.setTextColor(requireContext().getColor(R.color.blue))
            _hoursTextView.setTextColor(requireContext().getColor(R.color.blue))
            _minutesTextView.setTextColor(requireContext().getColor(R.color.blue))
            return
        }

        if(view == _daysTextView) {
            _daysTextView.setTextColor(requireContext().getColor(R.color.blue))
            _hoursTextView.setTextColor(unselectedTextColor)
            _minutesTextView.setTextColor(unselectedTextColor)
            return
        }

        if(view == _hoursTextView) {
            _daysTextView.setTextColor(unselectedTextColor)
            _hoursTextView.setTextColor(requireContext().getColor(R.color.blue))
            _minutesTextView.setTextColor(unselectedTextColor)
            return
        }

        if(view == _minutesTextView) {
            _daysTextView.setTextColor(unselectedTextColor)
            _hoursTextView.setTextColor(unselectedTextColor)
            _minutesTextView.setTextColor(requireContext().getColor(R.color.blue))
            return
        }
    }

    /**
     * Tapping the chosen field again clears the choice, and tapping another field moves the choice
     * there. Passing -1 always ends with no field chosen.
     */
    private fun toggleSelectSelfOrNull(view: TextView, index: Int) {
        if(_buttonClickListener == null) return
        _buttonClickListener!!.selectedTextViewIndex = if(_buttonClickListener!!.selectedTextViewIndex == index) -1 else index
        displayTextViewSelection(if (_buttonClickListener!!.selectedTextViewIndex == -1) null else view)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()

        val arguments = requireArguments()
        val titleResource = arguments.getString("title_resource", "")
        val days = arguments.getInt("days", 0)
        val hours =  arguments.getInt("hours", 0)
        val minutes = arguments.getInt("minutes", 0)

        // These must be set before the key listener is built, because its init formats them into
        // the buffer.
        _days = days
        _hours = hours
        _minutes = minutes

        val builder = AlertDialog.Builder(activity)

        val view: View = layoutInflater.inflate(R.layout.time_duration, null)

        _daysTextView = view.findViewById(R.id.days)
        _hoursTextView = view.findViewById(R.id.hours)
        _minutesTextView = view.findViewById(R.id.minutes)

        _minutesDescTextView = view.findViewById(R.id.minutesdesc)
        unselectedTextColor = _minutesDescTextView.currentTextColor

        _daysTextView.text = String.format("%02d", days)
        _hoursTextView.text = String.format("%02d", hours)
        _minutesTextView.text = String.format("%02d", minutes)

        // The listener must exist before the toggle calls below, because toggleSelectSelfOrNull
        // returns early while it is null.
        _buttonClickListener = NumberButtonClickListener(this, arrayOf(_minutesTextView, _hoursTextView, _daysTextView))

        // When exactly one value is non-zero, that field is preselected. For example, 0 days, 2
        // hours and 0 minutes selects hours, so keys edit hours only. In every other case no field
        // is chosen.
        if(_days > 0 && _hours == 0 && _minutes == 0) toggleSelectSelfOrNull(_daysTextView, 0)
        else if(_hours > 0 && _days == 0 && _minutes == 0) toggleSelectSelfOrNull(_hoursTextView, 1)
        else if(_minutes > 0 && _days == 0 && _hours == 0) toggleSelectSelfOrNull(_minutesTextView, 2)
        else toggleSelectSelfOrNull(_daysTextView, -1)

        // Each tap routes through the toggle, which also resets the listener's digit count.
        _daysTextView.setOnClickListener({
            toggleSelectSelfOrNull(_daysTextView, 0)
        })

        _hoursTextView.setOnClickListener({
            toggleSelectSelfOrNull(_hoursTextView, 1)
        })

        _minutesTextView.setOnClickListener({
            toggleSelectSelfOrNull(_minutesTextView, 2)
        })

        _button0 = view.findViewById<Button>(R.id.button_0)
        _button1 = view.findViewById<Button>(R.id.button_1)
        _button2 = view.findViewById<Button>(R.id.button_2)
        _button3 = view.findViewById<Button>(R.id.button_3)
        _button4 = view.findViewById<Button>(R.id.button_4)
        _button5 = view.findViewById<Button>(R.id.button_5)
        _button6 = view.findViewById<Button>(R.id.button_6)
        _button7 = view.findViewById<Button>(R.id.button_7)
        _button8 = view.findViewById<Button>(R.id.button_8)
        _button9 = view.findViewById<Button>(R.id.button_9)
        _buttonHash = view.findViewById<ImageView>(R.id.button_hash)

        _button0.setOnClickListener(_buttonClickListener)
        _button1.setOnClickListener(_buttonClickListener)
        _button2.setOnClickListener(_buttonClickListener)
        _button3.setOnClickListener(_buttonClickListener)
        _button4.setOnClickListener(_buttonClickListener)
        _button5.setOnClickListener(_buttonClickListener)
        _button6.setOnClickListener(_buttonClickListener)
        _button7.setOnClickListener(_buttonClickListener)
        _button8.setOnClickListener(_buttonClickListener)
        _button9.setOnClickListener(_buttonClickListener)
        _buttonHash.setOnClickListener(_buttonClickListener)

        builder.setView(view)
        builder.setTitle(titleResource)
        // The result is read from the text views, not from the listener's buffer.
        builder.setPositiveButton(getString(R.string.general_ok_text)) { dialogInterface, _ ->
            processOkClicked()
            dialogInterface.dismiss()
            dismiss()
        }

        builder.setNegativeButton(getString(R.string.general_abort_text)) { dialogInterface, _ ->
            dialogInterface.dismiss()
            dismiss()
        }

        val dialog: AlertDialog = builder.create()

        dialog.show()
        return dialog
    }

    /**
     * Drops both listeners. Because the duration listener lives only in a field, a recreated
     * fragment has none until setDurationSetListener is called again.
     */
    override fun onDestroy() {
        _durationSetListener = null
        _buttonClickListener = null
        super.onDestroy()
    }

    /**
     * Maps each keypad id to its character. Any other id yields an empty string. The plus sign is
     * returned only when asked for, and the keypad listener never asks.
     */
    internal fun getDigit(v: View, plusInsteadOfZero: Boolean = false): String {
        when(v.id) {
            R.id.button_0 -> return if(plusInsteadOfZero) "+" else "0"
            R.id.button_1 -> return "1"
            R.id.button_2 -> return "2"
            R.id.button_3 -> return "3"
            R.id.button_4 -> return "4"
            R.id.button_5 -> return "5"
            R.id.button_6 -> return "6"
            R.id.button_7 -> return "7"
            R.id.button_8 -> return "8"
            R.id.button_9 -> return "9"
            R.id.button_star -> return "*"
            R.id.button_hash -> return "#"
            else -> return ""
        }
    }

    /**
     * The listener is kept only in this field and is not put into the arguments.
     */
    fun setDurationSetListener(listener: DurationSetListener) {
        this._durationSetListener = listener
    }

    /**
     * Each field is parsed as shown, so values from 0 to 99 pass on unclamped, and text that does
     * not parse becomes 0. An untouched starting value of 120 days is passed on as 120.
     */
    private fun processOkClicked() {
        if(_durationSetListener == null) return
        val days = _daysTextView.text.toString().toIntOrNull() ?: 0
        val hours = _hoursTextView.text.toString().toIntOrNull() ?: 0
        val minutes = _minutesTextView.text.toString().toIntOrNull() ?: 0
        _durationSetListener!!.onDurationSet(days, hours, minutes)
    }
}
