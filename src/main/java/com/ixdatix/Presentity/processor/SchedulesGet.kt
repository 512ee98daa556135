/*
 * Fetches the schedules from the server, stores the schedules and the template on the application
 * after a successful parse, and broadcasts a loaded event with the success flag.
 */
package com.ixdatix.Presentity.processor

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.SchedulesGetParser
import com.ixdatix.Presentity.scheduling.SchedulingStateChangeReceiver

class SchedulesGet(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor
{
	override fun sendRequest(): RequestResult
	{
		val response = client.schedules
		return RequestResultBase(response)
	}

	override fun processResponse(result: RequestResult): ParserResult
	{
		val parser = SchedulesGetParser()
		val parserResult = parser.parse(result)

		if(parserResult.success)
		{
			// On failure the previous schedules and template stay in place.
			PresentityApplication.instance().schedules = parser.schedules
			PresentityApplication.instance().scheduleTemplate = parser.template
		}
		// A failed parse with error code 16 returns before the broadcast, so listeners hear
		// nothing. Any other failure is still broadcast as unsuccessful.
		if(!parserResult.success && parserResult.error.code == 16)
			return parserResult

		val instance = LocalBroadcastManager.getInstance(appContext)
		val intent = Intent(appContext, SchedulingStateChangeReceiver::class.java)
		intent.action = "action.schedules_loaded"
		intent.putExtra("extra_status_success", parserResult.success)
		instance.sendBroadcast(intent)

		return parserResult
	}
}
