/*
 * Shows an alert dialog with a title, a caption and one text field, and hands the entered text to
 * a registered listener when the positive button is pressed. A newInstance overload packs the
 * texts and optional line, input-type and length settings into the fragment arguments.
 * onCreateDialog reads them back and fills in defaults for keys an overload left out. Both buttons
 * hide the soft keyboard using the input method manager and the field saved while the dialog was
 * built.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixdatix.Presentity.R

class OneTextInputFragmentDialog : DialogFragment() {
    interface OneTextDialogButtonClickListener{
        fun onSubmitClicked(text: String)
    }

    /**
     * Argument keys. A resource id key that holds -1, or is missing, means the matching plain
     * string key is used instead.
     */
    companion object{
        const val TITLE_STRING = "1"
        const val CAPTION_STRING = "2"
        const val TITLE_ID = "3"
        const val CAPTION_ID = "4"
        const val INITIAL_TEXT = "5"
        const val MAX_LINES = "6"
        const val INPUT_TYPE = "7"
        const val MAX_LENGTH = "8"

        /**
         * Stores no line count, input type or length, so the dialog falls back to one line,
         * phone-class input and no length limit.
         */
        fun newInstance(titleStringId: Int, captionStringId: Int, inputText: String? = null) : OneTextInputFragmentDialog{
            return OneTextInputFragmentDialog().also {
                it.arguments = Bundle().apply{
                    putInt(TITLE_ID, titleStringId)
                    putInt(CAPTION_ID, captionStringId)
                    putString(INITIAL_TEXT, inputText)
                }
            }
        }

        /**
         * Stores no resource ids, so onCreateDialog reads -1 for them and uses these strings. A
         * null maxLines becomes 1, a null inputType becomes the phone class, and a maxLength of -1
         * leaves the field unlimited.
         */
        fun newInstance(titleString: String, captionString: String = "", inputText: String, maxLines: Int? = null, inputType: Int? = null, maxLength: Int = -1): OneTextInputFragmentDialog{
            return OneTextInputFragmentDialog().also {
                it.arguments = Bundle().apply {
                    putString(TITLE_STRING, titleString)
                    putString(CAPTION_STRING, captionString)
                    putString(INITIAL_TEXT, inputText)
                    putInt(MAX_LINES, maxLines ?: 1)
                    putInt(INPUT_TYPE, inputType ?: EditorInfo.TYPE_CLASS_PHONE)
                    putInt(MAX_LENGTH, maxLength)
                }
            }
        }

        fun newInstance(titleStringId: Int, captionStringId: Int, inputText: String, maxLines: Int? = null, inputType: Int? = null): OneTextInputFragmentDialog{
            return OneTextInputFragmentDialog().also {
                it.arguments = Bundle().apply{
                    putInt(TITLE_ID, titleStringId)
                    putInt(CAPTION_ID, captionStringId)
                    putString(INITIAL_TEXT, inputText)
                    putInt(MAX_LINES, maxLines ?: 1)
                    putInt(INPUT_TYPE, inputType ?: EditorInfo.TYPE_CLASS_PHONE)
                }
            }
        }
    }

    private var _inputMethodManager: InputMethodManager? = null
    private var _input: EditText? = null
    private var _listener: OneTextDialogButtonClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val args = requireArguments()
        val initialInputText = args.getString(INITIAL_TEXT)
        val titleStringId = args.getInt(TITLE_ID, -1)
        val captionStringId = args.getInt(CAPTION_ID, -1)
        val maxLength = args.getInt(MAX_LENGTH, -1)

        val view = layoutInflater.inflate(R.layout.input_dialog, null)
        val input = view.findViewById<EditText>(R.id.input)
        _input = input
        val caption = view.findViewById<TextView>(R.id.caption)

        val maxLines = args.getInt(MAX_LINES, 1)
        // A stored -1 also maps to the phone class. The multi-line flag is added only for exactly
        // TYPE_CLASS_TEXT with more than one line. For example, TYPE_CLASS_TEXT with maxLines 3
        // gets the flag, while a text class already combined with other flags does not.
        val inputType = args.getInt(INPUT_TYPE, -1).let {
            if(it == -1) EditorInfo.TYPE_CLASS_PHONE else it
        }.let {
            // Enable multiline text.
            if(it == EditorInfo.TYPE_CLASS_TEXT && maxLines > 1){
                it or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
            }else{
                it
            }
        }

        input.minLines = 1
        input.maxLines = maxLines
        input.inputType = inputType
        // Only a non-negative length installs a length filter, and it replaces any filters the
        // layout set.
        if(maxLength > -1){
            input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        var titleString = if(titleStringId != -1){
            getString(titleStringId)
        }else{
            args.getString(TITLE_STRING) ?: ""
        }
        val captionString = if(captionStringId != -1){
            getString(captionStringId)
        }else{
            args.getString(CAPTION_STRING) ?: ""
        }
        val builder = AlertDialog.Builder(activity)
            .setView(view)
            .setTitle(titleString)
            .apply {
                caption.text = captionString
            }

        // Places the cursor after any prefilled text, so typing appends to it.
        if(!initialInputText.isNullOrEmpty()){
            input.setText(initialInputText)
            input.setSelection(initialInputText.length)
        }

        _inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Reads the field only at click time, so every edit up to then counts. It reports the text
        // before hiding the keyboard and dismissing.
        builder.setPositiveButton(R.string.general_ok_text) { dialog, _ ->
            val inputText = input.text.toString()
            dialogClicked(inputText)

            closeSoftInput()
            dialog.dismiss()
            dismiss()
        }

        builder.setNegativeButton(R.string.general_abort_text){ dialog, _ ->
            closeSoftInput()
            dismiss()
            dialog.cancel()
        }

        val dialog = builder.create()
        // Asks for the keyboard to be visible when the dialog window gains focus. It pans rather
        // than resizes to keep the field in view.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        input.requestFocus()
        input.requestFocusFromTouch()
        return dialog
    }

    private fun closeSoftInput(){
        val inputMethodManager = _inputMethodManager
        val input = _input

        if(inputMethodManager != null && input != null){
            inputMethodManager.hideSoftInputFromWindow(input.windowToken, 0)
        }
    }

    /**
     * The listener lives only in this instance and is not saved in the arguments.
     */
    fun setOneTextDialogButtonClickListener(listener: OneTextDialogButtonClickListener){
        _listener = listener
    }

    private fun dialogClicked(text: String){
        _listener?.onSubmitClicked(text)
    }
}
