/*
 * Obtains a fresh API ticket. sendRequest clears the client's current ticket before asking for a
 * new one. processResponse parses the reply and stores the parsed ticket in the processor context
 * only when both the transport and the parse succeeded.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.TicketGetParser

class TicketGet(appContext: PresentityApplication,
                processorContext: ProcessorContext) :
	ProcessorBase(appContext, processorContext),
	Processor {

	companion object {}

	override fun sendRequest() : RequestResult {
		client.resetTicket()
		return RequestResultBase(client.getTicket())
	}

	override fun processResponse(result: RequestResult) : ParserResult {
		val parser = TicketGetParser()
		val response = parser.parse(result)

		//	Save off the API ticket for later use if we were successful
		if (result.success && response.success) {
			processorContext.storeTicket(parser.apiTicket)
		}

		return response
	}

}
