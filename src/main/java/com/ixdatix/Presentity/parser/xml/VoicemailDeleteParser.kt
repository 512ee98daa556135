/*
 * Reports deletion by setting success once any information element appears; its contents are not
 * inspected, and success never returns to false.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class VoicemailDeleteParser : ParserBase("VoicemailDeleteP") {


    var success = false
        private set

    override fun parseElement(resp: ParserResult, element: Element) {
        if ("information".equals(element.nodeName, ignoreCase = true)) {
            success = true
        }
    }

    companion object
}
