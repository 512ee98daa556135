package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

/**
 * Parser for the set-note reply. The reply carries no data; success means no error.
 */
class NoteSetParser : ParserBase("NoteSetParser") {
    override fun parseElement(resp: ParserResult, element: Element) {
        // No parsing
    }

    companion object
}
