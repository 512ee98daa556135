/*
 * Turns a "settings_changed" action response into event args carrying the changed setting's name
 * and passes them to onResultReceived; all other actions are ignored.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.Intent

class SettingsChangedReceiver : ProcessorActionStatusReceiverBase() {
    class SettingsChangedEventArgs(args: ProcessorActionEventArgsBase) :
        ProcessorActionEventArgsBase(args) {
        var settingsName: String = ""
    }

    override fun handleResponse(
        action: String,
        success: Boolean,
        args: ProcessorActionEventArgsBase,
        intent: Intent,
    ) {
        // Only settings-changed actions are handled here.
        if (!"settings_changed".equals(action, ignoreCase = true)) {
            return
        }
        val settingsArgs = SettingsChangedEventArgs(args)
        // A missing extra becomes an empty string, so settingsName is never null.
        settingsArgs.settingsName = intent.getStringExtra("extra.settings_name") ?: ""
        onResultReceived(settingsArgs)
    }

    companion object
}
