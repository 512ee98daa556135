/*
 * Marks a voicemail or recording as played on the server and updates the local copy.
 * processResponse first reuses VoicemailArchive's response handling with status 1. It then finds
 * the message in a group's or the app-wide history, sets its status to 1 unless it is already 1 or
 * 4, and broadcasts the status and history change. Its own returned result comes from a plain
 * success/fail parse of the same reply.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.http.FlexiSoapClient
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.XmlParserSuccessFail
import com.ixdatix.Presentity.voicemail.VoicemailState

class VoicemailPlayed(appContext: PresentityApplication,
                      processorContext: ProcessorContext) :
	ProcessorBase(appContext, processorContext),
	Processor {

	private val _messageId        = processorContext.intent.extras!!.getInt("action.extra_voicemail_id", -1)
	private val _targetObjectType = processorContext.intent.extras!!.getString("extra.data_type")
	private var _audioType	      = processorContext.intent.getIntExtra("extra.call_history_audio_type", 3)
	private val _targetAddress: String = processorContext.intent.extras!!.getString("extra.target_extension", "")

	override fun sendRequest() : RequestResult {
		return RequestResultBase(client.voicemailPlayed(_messageId, _targetAddress))
	}

	override fun processResponse(result: RequestResult) : ParserResult {
		FlexiSoapClient.printDocument(result.data)

		// This is built from the same context, so it also reads the intent's target and owner
		// extras. It uses the archive-status mapping instead of 1 only if the intent action is the
		// archive action.
		val archive = VoicemailArchive(appContext, processorContext)
		archive._messageId = _messageId
		archive._audioType = _audioType
		archive.requestedNonArchiveStatus = 1
		archive.processResponse(result)

		val response = XmlParserSuccessFail()

		// Find the call history the message belongs to
		val calls = if ("extra.object_type_group".equals(_targetObjectType, ignoreCase = true) && _targetAddress.isNotEmpty()) {
			PresentityApplication.instance().groupService.getGroup("", _targetAddress)?.historyProvider
		} else {
			PresentityApplication.instance().callHistoryProvider
		}

		if (calls != null) {
			// Here audio type 3 means voicemail and any other value means a recording, whereas
			// VoicemailArchive tests for 5.
			val voicemail = if (_audioType == 3) {
				calls.getVoicemail(_messageId)
			} else {
				calls.getRecording(_messageId)
			}

			if (voicemail != null) {
				val status = voicemail.status
				val isRead = (status == 1)
				val isArchived = (status == 4)

				// Values read for diagnostics only; results unused
				voicemail.id
				VoicemailState.toString(status)

				if (!(isRead or isArchived)) {
					// Change status to Read in call history
					voicemail.status = 1
				}

				//	Broadcast that the voicemail status has changed
				IntentUtils.Voicemail.broadcastVoicemailStatusChanged(appContext, _audioType, _messageId, voicemail.status, true)

				//	Notify that the call history has been updated
				IntentUtils.CallHistory.broadcastCallHistoryUpdated(appContext, _targetAddress)
				// The group broadcast is sent whenever a target address exists, without checking
				// the object type.
				if (_targetAddress.isNotEmpty()) {
					IntentUtils.Groups.CallHistory.broadcastCallHistoryUpdated(appContext, _targetAddress, "VOICEMAIL_ONLY");
				}
			}
		}

		return response.parse(result)
	}

}
