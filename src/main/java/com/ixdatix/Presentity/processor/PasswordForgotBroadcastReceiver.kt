/*
 * Receives the forgot-password outcome broadcast and hands status, error code, message and email
 * address to the one registered listener, if any.
 */
package com.ixdatix.Presentity.processor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PasswordForgotBroadcastReceiver : BroadcastReceiver() {

    companion object

    private var _listener: ForgotPasswordListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        // The literal comes first, so a null action just fails the case-insensitive match instead
        // of throwing.
        if ("com.ixdatix.Presentity.ACTION_FORGOT_PASSWORD".equals(intent.action, ignoreCase = true)) {
            // Status is read from EXTRA_ERROR_STATUS and defaults to true, so a broadcast without
            // it is treated as success.
            val success = intent.getBooleanExtra("EXTRA_ERROR_STATUS", true)
            var errorCode = 0
            var errorMessage: String? = null
            // The address the new password went to, for the success message.
            val email: String? = intent.getStringExtra("EXTRA_EMAIL")

            // Code and message are read only when status is false; on success the listener
            // gets 0 and null.
            if (!success) {
                errorCode = intent.getIntExtra("EXTRA_ERROR_CODE", 0)
                errorMessage = intent.getStringExtra("EXTRA_ERROR_MESSAGE")
            }

            forgotPassword(success, errorCode, errorMessage, email)
        }
    }

    private fun forgotPassword(status: Boolean, errorCode: Int, errorMessage: String?, email: String?) {
        _listener?.onForgotPasswordStateChanged(status, errorCode, errorMessage, email)
    }

    /**
     * Replaces any earlier listener, so only one is notified.
     */
    fun setOnForgotPasswordListener(listener: ForgotPasswordListener) {
        this._listener = listener
    }

    interface ForgotPasswordListener {
        fun onForgotPasswordStateChanged(status: Boolean, errorCode: Int, errorMessage: String?, email: String?)
    }
}
