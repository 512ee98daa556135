/*
 * Sets success when the first child text of a <create_ic> element contains the proxy's success
 * phrase, compared after lowercasing.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class DiversionAddParser : ParserBase("DiversionAddParser") {

    private var _success: Boolean = false

    val success:Boolean
        get() {
            return _success
        }

    override fun parseElement(resp: ParserResult, element: Element) {
        // <create_ic>HVD proxy: create IC(success)</create_ic>
        if ("create_ic".equals(element.nodeName, ignoreCase=true)) {
            if (element.hasChildNodes()) {
                // Lowercasing makes the match case-insensitive, so "HVD Proxy: Create IC(SUCCESS)"
                // matches. _success is never reset to false, so once set it stays true for this
                // instance.
                val resultContent =  element.firstChild.textContent.lowercase()
                if (resultContent.contains("hvd proxy: create ic(success)")) {
                    _success = true
                }
            }
        }
    }
}
