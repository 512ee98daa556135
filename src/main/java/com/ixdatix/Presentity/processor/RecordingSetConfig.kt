/*
 * Sends a new call-recording flag value to the server and, once the reply parses, copies that
 * value into settings and announces a settings change.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.RecordingSetConfigParser

class RecordingSetConfig(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor
{
    // Read once at construction. It is -1 when the extra is missing, and that value is sent and
    // stored as it is.
    private var newRecordingState = processorContext.intent.getIntExtra("extra.recording_config_flag", -1)

    override fun sendRequest(): RequestResult
	{
        val response = client.setCallRecordingState(newRecordingState)
        return RequestResultBase(response)
    }

    override fun processResponse(result: RequestResult): ParserResult
	{
        val parser = RecordingSetConfigParser()
        val parserResult = parser.parse(result)
        if(parserResult.success)
        {
			// Settings take the value that was requested, not a value read back from the reply.
			appContext.settings.activeCallRecordingFlags = newRecordingState
            IntentUtils.Settings.notifySettingsChanged(appContext, "SetRecordingConfig", true)
        }
        return parserResult
    }
}
