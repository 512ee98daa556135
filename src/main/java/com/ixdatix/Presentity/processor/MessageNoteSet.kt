/*
 * Saves a note on a recorded message on the server and, once the reply parses, copies the note
 * into the cached recording, broadcasts that it was saved, and shows a confirmation.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.NoteSetParser

class MessageNoteSet(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {
    /**
     * Filled in sendRequest and reused by processResponse, so sendRequest must run first; until
     * then these hold 0 and an empty string.
     */
    private var recordingId: Int = 0
    private var note = ""

    override fun sendRequest(): RequestResult {
        recordingId = processorContext.extras!!.getInt("extra.message_id", 0)
        note = processorContext.extras!!.getString("extra.note", "")

        return RequestResultBase(client.setNote(recordingId, note))
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parserResult = NoteSetParser().parse(result)
        if (parserResult.success) {
            val recording = appContext.callHistoryProvider.getRecording(recordingId)
            // If the recording is not cached, the local update is skipped, but the broadcast and
            // the message still follow.
            recording?.note = note
            IntentUtils.Voicemail.broadcastNoteSaved(appContext, recordingId)
            val message = appContext.getString(R.string.note_saved)
            showMessage(message)
        }
        return parserResult
    }
}
