/*
 * Sets the active call profile for one device class on the server. On success it replaces the
 * app's device classes with the parsed list and notifies listeners of the change. notifyResult
 * then shows a toast naming the new profile, but only on success.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.CallProfileSetParser

internal class CallProfileSet(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    private val deviceClassId: String
    private val profileId   : String

    /**
     * Both extras are required, and !! throws during construction if either is missing.
     */
    init {
        deviceClassId = processorContext.intent.getStringExtra("extra.class_id")!!
        profileId     = processorContext.intent.getStringExtra("extra.profile_id")!!
    }

    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.setCallProfile(deviceClassId, profileId))
    }

    override fun processResponse(result: RequestResult): ParserResult {

        val parser = CallProfileSetParser()
        val parserResult = parser.parse(result)
        if (parserResult.success) {
            // The devices are replaced before the notification so listeners read the updated
            // state.
            appContext.devices = parser.deviceClasses
            IntentUtils.Devices.notifyCallProfileStateChanged(appContext, deviceClassId, profileId)
        }

        return parserResult
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {

        // Posting to the main looper shows the toast and reads the profile name on the UI thread,
        // whichever thread calls notifyResult.
        Handler(Looper.getMainLooper()).post {
            val profileName: String = appContext.getCallProfile(deviceClassId, profileId)
            var message = ""
            // On failure the message stays empty and no toast is shown.
            if (success) {
                message = context.getString(R.string.active_call_profile_changed_to, profileName)
            }

            if (message.isNotEmpty()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

}
