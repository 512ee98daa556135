/*
 * Runs one quick button on the server. When both the response and its payload report success, it
 * asks for the active diversion status and, outside gateway mode, schedules a delayed group
 * refresh. A successful run also calls vibrateAlert through notifyResult.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.QuickbuttonExecuteParser
import com.ixdatix.Presentity.processor.receivers.DelayReceiver

internal class QuickbuttonExecute(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor
{
    override fun sendRequest(): RequestResult
    {
        // A missing id is sent as -1.
        val buttonId = processorContext.intent.getIntExtra("extra.quickbutton_id", -1)
        val response = client.executeQuickButton(buttonId)
        return RequestResultBase(response)
    }

    override fun processResponse(result: RequestResult): ParserResult
    {
        val parser = QuickbuttonExecuteParser()
        val parserResult = parser.parse(result)

        // parserResult.success covers the response as a whole, while parser.success is the outcome
        // the payload reports; both must hold.
        if (parserResult.success && parser.success)
        {
            IntentUtils.Diversions.getActiveStatus(appContext)

            if (!appContext.isGateway())
            {
                // The delay comes from the "groupReadDelay" behaviour and is 500 when behaviours
                // is null. A value of exactly 1000 is raised to 2000, while values such as 500 or
                // 1500 pass unchanged.
                var delayLength = appContext.behaviours?.getInt("groupReadDelay", 500) ?: 500
                if (delayLength == 1000)
                    delayLength = 2000

                val instance = LocalBroadcastManager.getInstance(appContext)
                val delayIntent = Intent(appContext, DelayReceiver::class.java)
                delayIntent.action = "com.ixdatix.Presentity.ACTION_DELAY_GET_GROUPS"
                delayIntent.putExtra("com.ixdatix.Presentity.ACTION_DELAY_LENGTH", delayLength)
                instance.sendBroadcast(delayIntent)
            }
        }
        return parserResult
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String)
    {
        if (success)
            vibrateAlert()
    }
}
