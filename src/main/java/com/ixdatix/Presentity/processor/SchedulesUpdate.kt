/*
 * Sends a schedule document to the server, then broadcasts a saved event with the parse outcome
 * and shows the server's error message when the save fails.
 */
package com.ixdatix.Presentity.processor

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.SchedulesUpdateParser
import com.ixdatix.Presentity.scheduling.SchedulingStateChangeReceiver

class SchedulesUpdate(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor
{
	// A missing extra is sent as an empty document.
	private val _schemaDocument = processorContext.intent.getStringExtra("extra.schema_document") ?: ""

	override fun sendRequest(): RequestResult
	{
		// The document text is passed to the client unchanged.
		val response = client.updateSchedule(_schemaDocument)
		return RequestResultBase(response)
	}

	override fun processResponse(result: RequestResult): ParserResult
	{
		val parser = SchedulesUpdateParser()
		val parserResult = parser.parse(result)

		// The broadcast goes out before any message, for success and failure alike; only the flag
		// differs.
		val intent = Intent(appContext, SchedulingStateChangeReceiver::class.java)
		intent.action = "action.schedules_saved"
		intent.putExtra("extra_status_success", parserResult.success)
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
		// The list screen confirms only a save that worked; a refusal shows the server's reason.
		if(!parserResult.success)
			showMessage(parserResult.error.message)

		return parserResult
	}
}
