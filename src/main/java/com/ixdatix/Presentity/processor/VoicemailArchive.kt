/*
 * Archives or unarchives a voicemail or call recording on the server and copies the new status
 * into a local call history. Parameters are read from the intent when the processor is built.
 * sendRequest picks the endpoint by audio type; processResponse parses the reply and updates
 * either a group's history or the app-wide one; notifyResult broadcasts the change and posts a
 * toast. VoicemailPlayed builds one of these, overwrites its public fields and then calls
 * processResponse directly.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.callhistory.CallRecordingInfo
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.groups.GroupInfo
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.VoicemailArchiveParser
import com.ixdatix.Presentity.voicemail.VoicemailInfo

class VoicemailArchive(appContext: PresentityApplication,
                       processorContext: ProcessorContext) :
	ProcessorBase(appContext, processorContext),
	Processor {

	var _messageId = processorContext.intent.getIntExtra("action.extra_voicemail_id", -1)
	private var _requestedArchiveStatus = processorContext.intent.getBooleanExtra("action.extra_archive_status", true)
	var _audioType  = processorContext.intent.getIntExtra("extra.call_history_audio_type", 3)
	private var _targetAddress = processorContext.intent.getStringExtra("extra.target_extension", "")
	var _owningObjectType = processorContext.intent.getStringExtra("extra.owner_data_type", "")
	private val haveTargetAddress : Boolean
	get() = _targetAddress.isNotEmpty()

	/**
	 * Status written locally when the intent action is not the archive action. VoicemailPlayed
	 * sets it to 1; if it is left at -1, -1 is written.
	 */
	var requestedNonArchiveStatus: Int = -1

	companion object {}

	override fun sendRequest() : RequestResult {
		// Audio type 5 selects the recording endpoint; any other value, including the default 3,
		// goes to the voicemail endpoint.
		return if (_audioType == 5) {
			RequestResultBase(client.archiveRecording(_targetAddress, _messageId, _requestedArchiveStatus))
		} else {
			RequestResultBase(client.archiveVoicemail(_targetAddress, _messageId, _requestedArchiveStatus))
		}
	}

	private fun isArchiveOrUnarchiveRequest() : Boolean {
		return processorContext.intent.action.equals("action.voicemial_archive", ignoreCase = true)
	}

	private fun isOwningObjectTypeGroup() : Boolean {
		// True only when there is a target address and the owner type equals GroupInfo's simple
		// name.
		return haveTargetAddress and (_owningObjectType == GroupInfo::class.simpleName)
	}

	override fun processResponse(result: RequestResult) : ParserResult {
		val parser = VoicemailArchiveParser()
		val response = parser.parse(result)

		// Exceptions during the local update are logged and swallowed, so the parsed response is
		// still returned.
		try {
			//	Update the message's status in the call history
			val callHistory = if (isOwningObjectTypeGroup()) {
				PresentityApplication.instance().groupService.getGroup("", _targetAddress)?.historyProvider
			} else {
				PresentityApplication.instance().callHistoryProvider
			}

			// A null history, for example when getGroup finds no group, skips all local updates.
			if (response.success && callHistory != null) {
				//	Are we replacing with fresh data?
				if (parser.messageObject != null) {
					// Replace the archived message with fresh data
					when (parser.messageObject) {
						is CallRecordingInfo -> callHistory.replaceRecordingWithId(parser.messageObject as CallRecordingInfo)
						is VoicemailInfo     -> callHistory.replaceVoicemailWithId(parser.messageObject as VoicemailInfo)
					}
				} else {
					// For the archive action, true maps to 4 and false maps to 1; any other action
					// uses requestedNonArchiveStatus.
					val status = if (isArchiveOrUnarchiveRequest()) {
						if (_requestedArchiveStatus) {
							4
						} else {
							1
						}
					} else {
						requestedNonArchiveStatus
					}

					// A message id that is not in the chosen list is skipped without error.
					if (_audioType == 5) {
						callHistory.getRecording(_messageId)?.let {
							it.status = status
						}
					} else {
						callHistory.getVoicemail(_messageId)?.let {
							it.status = status
						}
					}
				}
			}
		} catch(ex:Exception) {
			Log.e("VoicemailArchive", Log.getStackTraceString(ex))
		}

		return response
	}

	override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
		// These broadcasts go out whatever the outcome; only the toast text depends on success.
		IntentUtils.Voicemail.broadcastVoicemailArchiveStatusChanged(context, _audioType, _messageId,true)

		//	Notify that the call history has been updated
		IntentUtils.CallHistory.broadcastCallHistoryUpdated(context, _targetAddress)
		if (isOwningObjectTypeGroup()) {
			IntentUtils.Groups.CallHistory.broadcastCallHistoryUpdated(context, _targetAddress, "VOICEMAIL_ONLY");
		}


		showStatusMessage(context, success)
	}

	private fun showStatusMessage(context: Context, success: Boolean) {
		// Toasts are posted to the main looper so that they show on the UI thread.
		Handler(Looper.getMainLooper()).post {
			if (_requestedArchiveStatus) {
				val statusString = if (success) {
					context.getString(R.string.vmla_view_message_dialog_archived)
				} else {
					context.getString(R.string.vmla_view_message_dialog_archive_failed)
				}
				Toast.makeText(appContext, statusString, Toast.LENGTH_SHORT).show()
			} else {
				val statusString = if (success) {
					context.getString(R.string.vmla_view_message_dialog_reset)
				} else {
					context.getString(R.string.vmla_view_message_reset_status_failed)
				}
				Toast.makeText(appContext, statusString, Toast.LENGTH_SHORT).show()
			}
		}
	}
}
