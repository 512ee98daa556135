/*
 * Sets success once an "information" element's first child text contains "delete ic(success)" in
 * any case; the flag is never reset, so it stays true for later elements.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element
import java.util.Locale

class DiversionRemoveParser : ParserBase("DiversionRemoveParser") {

    companion object {
    }

    var success = false
        private set

    override fun parseElement(resp: ParserResult, element: Element) {
        if ("information".equals(element.nodeName, true) && element.hasChildNodes()) {
            val info = element.firstChild.textContent.lowercase(Locale.ROOT)
            if (info.contains("delete ic(success)")) {
                success = true
            }
        }
    }
}
