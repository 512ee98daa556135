package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

/**
 * Parser for the quickbutton add or update reply. The processor refetches the basic data for the
 * new button list, so success only means no error.
 */
class QuickbuttonAddOrUpdateParser : ParserBase("QuickbuttonAddOrUpdateParser") {
    override fun parseElement(resp: ParserResult, element: Element) {
        // No parsing
    }

    companion object
}
