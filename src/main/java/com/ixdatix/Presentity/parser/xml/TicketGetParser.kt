package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

/**
 * Parser for the ticket request response.
 */
class TicketGetParser : ParserBase("TicketGetParser") {

    /**
     * Method that is called for each element in main document.
     *
     * @param resp Response object.
     * @param element DOM Element of a main document.
     */
    override fun parseElement(resp: ParserResult, element: Element) {
        
    }

    companion object
}
