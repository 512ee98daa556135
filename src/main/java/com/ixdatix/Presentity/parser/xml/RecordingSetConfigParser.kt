/*
 * Records in a private flag whether a set-call-recording element, matched case-insensitively,
 * appears in the response; the flag starts false and once set stays true.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class RecordingSetConfigParser : ParserBase("RecordingSetConfigParser") {


    private var success = false

    override fun parseElement(resp: ParserResult, element: Element) {
        if ("set-call-recording".equals(element.nodeName, ignoreCase = true)) {
            success = true
        }
    }

    companion object
}
