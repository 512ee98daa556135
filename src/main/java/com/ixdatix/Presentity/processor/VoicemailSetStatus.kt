/*
 * Sends a request to change one voicemail message's status, then parses the reply through a
 * VoicemailArchive processor and broadcasts the change. The init block reads the message id,
 * requested status, audio type and target address from the triggering intent. sendRequest passes
 * these to client.setMessageStatus. processResponse copies them onto the archive processor before
 * delegating to it, then sends the status, archive and call-history broadcasts.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.groups.GroupInfo
import com.ixdatix.Presentity.parser.ParserResult

class VoicemailSetStatus(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext), Processor {
    companion object {
    }

    private var _messageId: Int = 0
    private var _requestedStatus = 0
    private var _audioType = 0
    private var _targetAddress: String = ""

    override fun sendRequest(): RequestResult? {
        // Only audio type 3 is sent as 1; any other value, such as 5, is sent as 8. Audio type 3
        // is also the default when the intent lacks the extra.
        val audioType: Int =
            if (_audioType != 3) 8 else 1
        return RequestResultBase(
            client.setMessageStatus(
                _messageId, audioType,
                _requestedStatus, _targetAddress
            )
        )
    }

    override fun processResponse(result: RequestResult): ParserResult {

        // The archive processor gets this message's id, audio type and requested status before its
        // processResponse runs, so it parses the reply for this message.
        val processor = VoicemailArchive(appContext, processorContext)
        processor._messageId = _messageId
        processor._audioType = _audioType
        processor.requestedNonArchiveStatus = _requestedStatus
        processor._owningObjectType = GroupInfo::class.simpleName!!

        val parserResult = processor.processResponse(result)
        // These broadcasts always pass true and are sent whatever parserResult holds.
        IntentUtils.Voicemail.broadcastVoicemailStatusChanged(
            appContext, _audioType,
            _messageId,
            _requestedStatus,
            true
        )
        IntentUtils.Voicemail.broadcastVoicemailArchiveStatusChanged(
            appContext, _audioType,
            _messageId,
            true
        )
        IntentUtils.CallHistory.broadcastCallHistoryUpdated(appContext, _targetAddress)
        // The general call-history broadcast above goes out even with an empty address, but the
        // group broadcast needs a non-empty one.
        if (_targetAddress.length > 0) {
            IntentUtils.Groups.CallHistory.broadcastCallHistoryUpdated(
                appContext, _targetAddress,
                "VOICEMAIL_ONLY"
            )
        }

        return parserResult
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, and the fields are
     * declared first, so the intent values set here are the ones that stand.
     */
    init {
        // When an extra is missing, the id and status become -1, the audio type 3 and the address
        // empty.
        _messageId = processorContext.intent.getIntExtra(
            "action.extra_voicemail_id", -1
        )
        _requestedStatus = processorContext.intent.getIntExtra(
            "extra.voicemail_status", -1
        )
        _audioType = processorContext.intent.getIntExtra(
            "extra.call_history_audio_type",
            3
        )
        _targetAddress = processorContext.intent.getStringExtra(
            "extra.target_extension", ""
        )
    }
}
