package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class QuickbuttonRemoveParser : ParserBase("QuickbuttonRemoveParser") {

    var success = false
        private set

    /**
     * Success needs an "information" element whose text contains "success" but not "unsuccess", in
     * any case.
     */
    override fun parseElement(resp: ParserResult, element: Element) {
        if ("information".equals(element.nodeName, ignoreCase = true) && element.hasChildNodes()) {
            if (element.textContent.contains("success", ignoreCase = true) && !element.textContent.contains("unsuccess", ignoreCase = true)) {
                success = true
            }
        }
    }

    companion object
}
