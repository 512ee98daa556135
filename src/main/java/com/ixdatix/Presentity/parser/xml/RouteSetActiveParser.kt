/*
 * Decides whether activating a route succeeded by looking for "(success)", in any letter case, in
 * the text of the information element's first child.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class RouteSetActiveParser : ParserBase("RouteSetActiveP") {


    var success = false
        private set


    override fun parseElement(resp: ParserResult, element: Element) {
        if ("information".equals(element.nodeName, ignoreCase = true)) {
            // With no child nodes, success keeps its previous value.
            if (element.hasChildNodes()) {
                val info = element.firstChild.textContent
                success = info.contains("(success)", ignoreCase = true)
            }
        }
    }

    companion object
}
