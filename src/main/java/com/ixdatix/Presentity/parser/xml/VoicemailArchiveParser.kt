/*
 * Handles the archive response. An information element marks the archive as done, and a
 * message_details element is handed to the call recording or voicemail parser to rebuild the
 * archived message. The result is exposed as messageObject, typed Any?, so callers must check
 * which kind it holds.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

/**
 * Archive operation parser.
 */
class VoicemailArchiveParser : ParserBase("VoicemailArchiveParser") {


    private var isArchived = false


    var messageObject: Any? = null
        private set


    override fun parseElement(resp: ParserResult, element: Element) {
        if ("information".equals(element.nodeName, ignoreCase = true)) {
            isArchived = true
            // Returning early means an information element is never treated as message details.
            return
        }
        if ("message_details".equals(element.nodeName, ignoreCase = true)) {
            parseMessageDetailsElement(element)
        }
    }

    private fun parseMessageDetailsElement(element: Element) {
        // <message_details> holds either a <callrecording> or a <voicemail> element.
        val crlist = element.getElementsByTagName("callrecording")
        if (crlist.length > 0) {
            // Parse call recording.
            val parser = CallRecordingsGetParser()
            messageObject = parser.parseCallRecording(crlist.item(0) as Element)
        }
        // If both child types are present, the voicemail result overwrites the call recording
        // because it is parsed second.
        val vmlist = element.getElementsByTagName("voicemail")
        if (vmlist.length > 0) {
            // Parse voicemail message details.
            val parser = VoicemailGetParser()
            messageObject = parser.parseVoicemail(vmlist.item(0) as Element)
        }
    }

    companion object
}
