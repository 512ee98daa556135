/*
 * Sets a text view's text only when it differs ignoring case, writing directly on the main thread
 * or via post otherwise.
 */
package com.ixdatix.Presentity.extensions

import android.os.Looper
import android.widget.TextView

fun TextView?.updateText(newText: String) {
    this?.let {
        if (!it.text.toString().equals(newText, true)) {
            if (Looper.getMainLooper().thread == Thread.currentThread())
                it.text = newText
            else {
                it.post {
                    it.text = newText
                }
            }
        }
    }
}
