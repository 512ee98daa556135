/*
 * Forwards a voicemail from the current user's extension to a destination taken from the intent.
 * When the server confirms, it removes the voicemail from the app-wide call history. The message
 * id is read in sendRequest and kept as a string in _messageId, so sendRequest must run before
 * processResponse or notifyResult; their toInt() calls throw on the initial empty string.
 */
package com.ixdatix.Presentity.processor

import android.content.Context

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.VoicemailForwardParser

class VoicemailForward(appContext: PresentityApplication,
                       processorContext: ProcessorContext) :
	ProcessorBase(appContext, processorContext),
	Processor {

	private var _messageId: String = ""

	override fun sendRequest() : RequestResult {
		val user = appContext.appUser.extension
		// The intent extras must be present; a missing id extra reads as 0.
		val intentExtras = processorContext.intent.extras!!
		val destination = intentExtras.getString("action.extra_voicemail_destination", "")

		_messageId = intentExtras.getInt("action.extra_voicemail_id").toString()

		return RequestResultBase(client.forwardVoicemail(user, _messageId, destination!!))
	}

	override fun processResponse(result: RequestResult) : ParserResult {
		val messageToRemove = _messageId.toInt()
		val parser = VoicemailForwardParser()
		val response = parser.parse(result)

		if (response.success) {
			val parserResponse = if (parser.success) {
				PresentityApplication.instance().callHistoryProvider.removeItemWithId(3, messageToRemove)
				true
			} else {
				false
			}

			response.success = parserResponse
		}

		return response
	}

	override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
		IntentUtils.Voicemail.broadcastVoicemailForwarded(context, _messageId.toInt(), success)

		//	Notify that the call history has been updated
		IntentUtils.CallHistory.broadcastCallHistoryUpdated(context)
	}
}
