/*
 * Records whether a buddy removal succeeded. Success comes from the element text "success" or from
 * a resp-code of 1. Any resp-code is also passed on as a Warning that carries the code and the
 * element text.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.Warning

import org.w3c.dom.Element

class BuddyRemoveParser : ParserBase("CollegueRemoveParser") {
    override fun parseElement(resp: ParserResult, element: Element) {
        if ("remove_buddy".equals(element.nodeName, ignoreCase = true)) {
            val text = element.textContent
            if (text.equals("success", ignoreCase = true)) {
                _success = true
            }
            if (element.hasAttribute("resp-code")) {
                val tmp: String = element.getAttribute("resp-code")
                // A missing or non-numeric resp-code is not reached here, but a present
                // non-numeric one makes toInt throw.
                val code: Int = tmp.toInt()
                when (code) {
                    1 -> _success = true
                }
                addWarning(Warning(code, text))
            }
        }
    }

    /**
     * Only ever set to true, so once an element reports success the flag stays true for this
     * instance.
     */
    private var _success = false
    fun getSuccess(): Boolean {
        return _success
    }

    companion object
}
