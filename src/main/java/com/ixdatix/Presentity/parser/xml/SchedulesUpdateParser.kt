/*
 * Accepts a schedule update response without reading any of it; the ParserResult is left
 * untouched.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class SchedulesUpdateParser : ParserBase("SchedulesUpdateParser") {
    override fun parseElement(resp: ParserResult, element: Element) {
        // No parsing
    }

    companion object
}
