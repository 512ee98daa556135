/*
 * Asks the server to open the phone, removing the current diversion, and turns the reported phone
 * state into the result's success flag. On an open phone it resets the local diversion state and
 * hides the open-phone menu item. Outside gateway mode it also asks a delay receiver to reload
 * groups later. A still-forwarded or unknown state is reported as failure, which notifyResult
 * shows as an error.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.OpenPhoneParser
import com.ixdatix.Presentity.processor.receivers.DelayReceiver
import com.ixdatix.Presentity.provider.PresentityProvider

class OpenPhone(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    companion object {}

    override fun sendRequest(): RequestResult
            = RequestResultBase(client.openPhone())

    override fun processResponse(result: RequestResult): ParserResult {
        val parser = OpenPhoneParser()
        val parserResult = parser.parse(result)
        if (parserResult.success) {
            val phoneState = parser.phoneState

            var success = true
            // 1: phone is open, 2: phone is forwarded
            if (phoneState == 1.toByte()) {
                appContext.clearDiversionStatus()
                PresentityProvider.setOpenPhoneMenuVisibility(contentResolver, false)
                IntentUtils.Diversions.broadcastDiversionStatusChanged(appContext)
                if (!appContext.isGateway()) {
                    // The default delay is 500. A behaviours value of exactly 1000 is raised to
                    // 2000, and any other value passes through unchanged, e.g. 700 stays 700.
                    var delayLength = 500
                    val behaviours = appContext.behaviours
                    if (behaviours != null) {
                        delayLength = behaviours.getInt("groupReadDelay", delayLength)
                    }
                    if (delayLength == 1000)
                        delayLength = 2000
                    val bm = LocalBroadcastManager.getInstance(appContext)
                    val intent = Intent(appContext, DelayReceiver::class.java)
                    intent.action = "com.ixdatix.Presentity.ACTION_DELAY_GET_GROUPS"
                    intent.putExtra("com.ixdatix.Presentity.ACTION_DELAY_LENGTH", delayLength)

                    bm.sendBroadcast(intent)
                }
            } else if (phoneState == 2.toByte()) {
                IntentUtils.Diversions.broadcastDiversionStatusChanged(appContext)
                success = false
            } else {
                success = false
            }

            // Only overwritten when parsing succeeded; a failed parse keeps its own result.
            parserResult.success = success
        }

        return parserResult
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        // Shown whenever success is false, whatever the cause.
        if (!success) {
            showErrorMessage("Was unable to remove the current diversion");
        }
    }
}
