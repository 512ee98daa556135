/*
 * Reads the result of a forgot-password request from a "forgotpassword" element: its email and
 * errorcode attributes, plus its full text as the message, with success meaning an error code of
 * 0.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class ForgotPasswordParser : ParserBase("ForgotPasswordParser") {

    companion object { }

    val success: Boolean
        get() = errorCode == 0

    var email: String = ""
        private set
    var errorCode = 0
        private set
    var errorMessage: String? = null
        private set

    override fun parseElement(resp: ParserResult, element: Element) {
        if (!element.nodeName.equals("forgotpassword", true)) {
            return
        }

        email = if (element.hasAttribute("email")) element.getAttribute("email") ?: "" else ""
        if (element.hasAttribute("errorcode")) {
            // A non-numeric errorcode throws NumberFormatException; without the attribute the code
            // stays at its previous value, initially 0.
            errorCode = element.getAttribute("errorcode").toInt()
        }
        errorMessage = element.textContent

    }
}
