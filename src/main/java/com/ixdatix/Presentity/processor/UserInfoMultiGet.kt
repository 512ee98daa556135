/*
 * Fetches info for several users in one request, using user IDs taken from the context extras. The
 * reply is parsed only when the transport succeeded; otherwise a failed ParserResponse is returned
 * without parsing.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.ParserResponse
import com.ixdatix.Presentity.parser.xml.UserInfoMultiGetParser

import java.io.IOException

class UserInfoMultiGet(appContext: PresentityApplication,
                       processorContext: ProcessorContext) :
	ProcessorBase(appContext, processorContext),
	Processor {

	@Throws(IOException::class)
	override fun sendRequest() : RequestResult {
		// A missing extra becomes an empty array, so the request is still sent, just with no IDs.
		val userIds = processorContext.extras.getIntArray("extra.userids") ?: intArrayOf()
		return RequestResultBase(client.getMultiUserInfo(userIds))
	}

	override fun processResponse(result: RequestResult) : ParserResult {
		val response = ParserResponse(false)

		if (result.success) {
			return UserInfoMultiGetParser().parse(result)
		}

		return response
	}
}
