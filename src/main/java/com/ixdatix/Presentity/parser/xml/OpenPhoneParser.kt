package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class OpenPhoneParser : ParserBase("OpenPhoneParser") {

    /**
     * 1: phone is open, 2: phone is still forwarded, 0: no state in the reply.
     */
    var phoneState: Byte = 0
        private set

    override fun parseElement(resp: ParserResult, element: Element) {
        if ("open_phone".equals(element.nodeName, ignoreCase = true)) {
            // A missing or non-numeric state leaves the state unknown.
            phoneState = element.getAttribute("state").trim().toByteOrNull() ?: 0
        }
    }

    companion object
}
