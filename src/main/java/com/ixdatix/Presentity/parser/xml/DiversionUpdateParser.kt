package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element
import java.util.Locale

class DiversionUpdateParser : ParserBase("DiversionUpdateParser") {

    companion object { }

    var success = false
        private set

    override fun parseElement(resp: ParserResult, element: Element) {
        // This is a case-insensitive substring match on the first child's text. Any text
        // containing "success" but not "unsuccess" sets the flag, which is never reset to false.
        if ("update_ic".equals(element.nodeName, true) && element.hasChildNodes()) {
            val info = element.firstChild.textContent.lowercase(Locale.ROOT)
            if (info.contains("success") && !info.contains("unsuccess")) {
                success = true
            }
        }
    }
}
