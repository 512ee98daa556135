/*
 * Deletes a voicemail or call recording on the server and, once the server confirms, removes it
 * from a local call history. Parameters come from the intent when the processor is built. If the
 * target is empty, the request falls back to the current user's extension. The local removal uses
 * a group's history only when the target is a group; otherwise it uses the app-wide history.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.widget.Toast

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.groups.GroupInfo
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.ParserResponse
import com.ixdatix.Presentity.parser.xml.VoicemailDeleteParser

class VoicemailDelete(appContext: PresentityApplication,
                      processorContext: ProcessorContext) :
	ProcessorBase(appContext, processorContext),
	Processor {

	private  val _voicemailId    = processorContext.intent.getIntExtra("action.extra_voicemail_id", -1)
	private  var _audioType      = processorContext.intent.getIntExtra("extra.call_history_audio_type", 3)
	private  var _targetAddress  = processorContext.intent.getStringExtra("extra.target_extension", "")
	private  var _owningObjectType = processorContext.intent.getStringExtra("extra.owner_data_type", "")

	private val haveTargetAddress : Boolean
		get() = _targetAddress.isNotEmpty()

	override fun sendRequest() : RequestResult {
		var targetId = _targetAddress

		if (targetId.isEmpty()) {
			targetId = appContext.appUser.extension
		}

		// Audio type 5 selects the recording delete; any other value deletes a voicemail.
		return if (_audioType == 5) {
			RequestResultBase(client.deleteRecording(targetId, _voicemailId))
		} else {
			RequestResultBase(client.deleteVoicemail(targetId, _voicemailId))
		}
	}

	private fun isOwningObjectTypeGroup() : Boolean {
		return haveTargetAddress and (_owningObjectType == GroupInfo::class.simpleName)
	}

	override fun processResponse(result: RequestResult) : ParserResult {
		val parser = VoicemailDeleteParser()
		val responseResult = parser.parse(result)

		if (responseResult.success) {
			// Find the appropriate call history to remove from
			val callHistory = if (isOwningObjectTypeGroup()) {
				PresentityApplication.instance().groupService.getGroup("", _targetAddress)?.historyProvider
			} else {
				PresentityApplication.instance().callHistoryProvider
			}

			// Success is narrowed to the parser's own flag, and the local item is removed only in
			// that case, using resource 5 for recordings and 3 otherwise. A null history, such as
			// an unknown group, skips the removal but still counts as success.
			responseResult.success = if (parser.success) {
				val resource = if (_audioType == 5) {
					5
				} else {
					3
				}

				callHistory?.removeItemWithId(resource, _voicemailId)
				true
			} else {
				false
			}
		}

		// The returned success reflects both the transport outcome and the parsed outcome.
		return ParserResponse(result.success && responseResult.success, responseResult.error)
	}

	override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
		IntentUtils.Voicemail.broadcastVoicemailRemoved(context, _audioType, _voicemailId, success)

		//	Notify that the call history has been updated
		IntentUtils.CallHistory.broadcastCallHistoryUpdated(context)
		// Group listeners get their own broadcast in addition to the general call-history one.
		if (isOwningObjectTypeGroup()) {
			IntentUtils.Groups.CallHistory.broadcastCallHistoryUpdated(context, _targetAddress, "VOICEMAIL_ONLY");
		}

		// Only a failure shows a toast.
		if (!success) {
			Toast.makeText(context, context.getString(R.string.vmla_view_message_erase_failed), Toast.LENGTH_SHORT).show()
		}
	}
}
