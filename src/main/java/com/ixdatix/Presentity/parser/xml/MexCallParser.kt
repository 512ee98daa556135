/*
 * Reads a "mexcall" element's flag, mexnumber and status and sets success from its first child's
 * text. An element with no children is ignored, so every field keeps its previous value.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class MexCallParser : ParserBase("MexCallParser") {
    private var flags = 0
    private var status = 0
    var success: Boolean = false
        private set
    var mexNumber: String = ""
        private set

    internal override fun parseElement(resp: ParserResult, element: Element) {
        val name = element.getNodeName()

        if (!"mexcall".equals(name, true)) return
        if (!element.hasChildNodes()) return

        // A missing or non-numeric flag or status becomes 0.
        flags = element.getAttribute("flag").toIntOrNull() ?: 0
        mexNumber = element.getAttribute("mexnumber")
        status = element.getAttribute("status").toIntOrNull() ?: 0

        val resulttxtEl = element.getFirstChild()
        // Lowercasing makes the match ignore case, so "Mex Call(SUCCESS:" also counts.
        val resulttxt = resulttxtEl.getTextContent().lowercase()

        // "Mex call(success:..."
        success = resulttxt.contains("mex call(success:")
    }

    companion object
}
