/*
 * Receives the password-change outcome broadcast and forwards success, error code and message to a
 * single registered listener; with no listener set, the event is dropped.
 */
package com.ixdatix.Presentity.processor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PasswordChangedBroadCastReceiver : BroadcastReceiver() {

    companion object

    private var _passwordChangedListener: PasswordChangedListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        // The action must be present, because a null action throws here; the match is
        // case-insensitive.
        val action = intent.action!!

        if (action.equals("com.ixdatix.presentity.ACTION_PASSWORD_CHANGED_STATE", ignoreCase = true)) {
            // A missing status extra counts as success, and code and message are read only on
            // failure, so a success reaches the listener as 0 and null.
            val success = intent.getBooleanExtra("EXTRA_ACTION_STATUS", true)

            var errorCode = 0
            var errorMessage: String? = null

            if (!success) {
                errorCode = intent.getIntExtra("EXTRA_ERROR_CODE", 0)
                errorMessage = intent.getStringExtra("EXTRA_ERROR_MESSAGE")
            }

            passwordChanged(success, errorCode, errorMessage)
        }
    }

    private fun passwordChanged(success: Boolean, errorCode: Int, errorMessage: String?) {
        _passwordChangedListener?.onPasswordChanged(success, errorCode, errorMessage)
    }

    interface PasswordChangedListener {
        fun onPasswordChanged(status: Boolean, errorCode: Int, errorMessage: String?)
    }

    fun setOnPasswordChangedListener(listener: PasswordChangedListener?) {
        _passwordChangedListener = listener
    }
}
