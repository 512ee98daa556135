package com.ixdatix.Presentity.core.text

import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.widget.TextView

/**
 * Selection and cursor helpers shared by the input fields.
 */
object TextViewHelper {
    fun haveSelectedText(textView: TextView): Boolean {
        return textView.hasSelection()
    }

    /**
     * Deletes the selected range and leaves the cursor where the selection began.
     */
    fun removeSelectedText(textView: TextView) {
        val start = minOf(textView.selectionStart, textView.selectionEnd)
        val end = maxOf(textView.selectionStart, textView.selectionEnd)
        if (start < 0 || start == end) {
            return
        }

        val text = textView.text
        if (text is Editable) {
            text.delete(start, end)
        } else {
            textView.text = SpannableStringBuilder(text).delete(start, end)
            val newText = textView.text
            if (newText is Spannable) {
                Selection.setSelection(newText, start)
            }
        }
    }

    /**
     * Places the cursor after the last character. Does nothing for text without a cursor.
     */
    fun moveCursorLast(textView: TextView) {
        val text = textView.text
        if (text is Spannable) {
            Selection.setSelection(text, text.length)
        }
    }
}
