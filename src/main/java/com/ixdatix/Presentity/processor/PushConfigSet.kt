/*
 * Sends one push-configuration change to the server: a bit index, its value and an optional
 * filter, all read from the triggering intent. It then stores the configuration the server returns
 * for that bit and announces the outcome through a local broadcast. The three fields are fixed at
 * construction, so sendRequest, processResponse and notifyResult all refer to the same bit.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.data.PushFilter
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.PushconfigSetParser
import com.ixdatix.Presentity.processor.receivers.PushConfigChangedReceiver

internal class PushConfigSet(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor
{
    // Missing extras default to bit 0 and value 0, and the filter is null when absent.
    private val bitIndex = processorContext.intent.getIntExtra("extra.config_bit", 0)
    private val bitValue = processorContext.intent.getIntExtra("extra.config_value", 0)
    private val pushFilter = processorContext.intent.getParcelableExtra<PushFilter>("extra.config_filter")

    override fun sendRequest(): RequestResult
    {
        val result = client.setPushConfig(bitIndex, bitValue, pushFilter)
        return RequestResultBase(result)
    }

    override fun processResponse(result: RequestResult): ParserResult
    {
        val parser = PushconfigSetParser()
        val parserResult = parser.parse(result)
        if (parserResult.success)
        {
            // Only the entry for the requested bit is taken from the parsed map, so a reply
            // without that bit leaves the stored settings unchanged.
            val pushConfig = parser.pushConfig[bitIndex]
            if (pushConfig != null)
                appContext.settings.setPushConfig(bitIndex, pushConfig)
        }
        return parserResult
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String)
    {
        val instance = LocalBroadcastManager.getInstance(context)
        val pushIntent = Intent(context, PushConfigChangedReceiver::class.java)
        pushIntent.action = "com.ixdatix.presentity.PUSH_CONFIG_CHANGED"
        pushIntent.putExtra("com.ixdatix.Presentity.EXTRA_ACTION_STATUS", success)
        pushIntent.putExtra("com.ixdatix.presentity.EXTRA_TRIGGERING_ACTION", processorContext.intent.action)
        // Listeners get the bit index on success and the error message on failure, never both.
        if (success)
            pushIntent.putExtra("com.ixdatix.presentity.EXTRA_CONFIG_BIT", bitIndex)
        else
            pushIntent.putExtra("com.ixdatix.Presentity.EXTRA_ERROR_MESSAGE", errorMessage)
        instance.sendBroadcast(pushIntent)
    }
}
