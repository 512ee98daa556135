/*
 * Builds and shows a long custom-view toast: both public methods pick a layout and pass the
 * message to one shared helper.
 */
package com.ixdatix.Presentity.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import com.ixdatix.Presentity.R

/**
 * Long toasts in the app's own notice and warning layouts; the message goes into R.id.text.
 */
object ToastBuilder {
    fun showNotice(context: Context, message: String) {
        show(context, R.layout.toast_notice, message)
    }

    fun showWarning(context: Context, message: String) {
        show(context, R.layout.toast_warning, message)
    }

    private fun show(context: Context, @LayoutRes layoutId: Int, message: String) {
        val view = LayoutInflater.from(context).inflate(layoutId, null)
        // The ?. lets a layout with no R.id.text show without the message rather than throw.
        view.findViewById<TextView>(R.id.text)?.text = message

        // The toast itself takes the application context, while inflation uses the given context
        // and its theme.
        val toast = Toast(context.applicationContext)
        toast.duration = Toast.LENGTH_LONG
        @Suppress("DEPRECATION")
        toast.view = view
        toast.show()
    }
}
