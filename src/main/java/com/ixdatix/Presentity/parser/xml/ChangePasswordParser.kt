/*
 * Reads a <changepassword> reply. The errorcode attribute becomes errorCode and the element's
 * first child text becomes errorMessage; failed() treats any non-zero code as failure.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class ChangePasswordParser : ParserBase("ChangedPasswordParser") {
    var errorCode: Int = 0
        private set
    var errorMessage = ""
        private set

    override fun parseElement(resp: ParserResult, element: Element) {
        if ("changepassword".equals(element.nodeName, ignoreCase=true)) {
            // errorcode must be numeric; for example, errorcode="0" leaves failed() false.
            errorCode = Integer.valueOf(element.getAttribute("errorcode"))

            if (element.hasChildNodes()) {
                errorMessage = element.firstChild.nodeValue
            }
        }

    }

    override fun toString(): String {
        return "[code: $errorCode] [message: $errorMessage]"
    }

    fun failed(): Boolean {
        return errorCode != 0
    }

}
