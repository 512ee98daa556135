/*
 * Reads an add_buddy response. Success comes from a text body of "success" or a resp-code of 1,
 * and any resp-code adds a warning whose message depends on that code.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.Warning

import org.w3c.dom.Element

class BuddyAddParser : ParserBase("ColleagueAddParser") {
    /**
     * Only ever set to true, so a parser reused after a success keeps reporting success.
     */
    private var _success = false

    override fun parseElement(resp: ParserResult, element: Element) {
       // Elements with any other name are ignored and add no warning.
       if ("add_buddy".equals(element.nodeName, ignoreCase = true)) {
           var message= element.textContent

            if ("success".equals(message, ignoreCase = true)) {
                _success = true
            }

            if (element.hasAttribute("resp-code")) {
                // A resp-code that is not an integer throws NumberFormatException.
                val statusCode = Integer.parseInt(element.getAttribute("resp-code"))
                // Code 1 keeps the element's text as the warning message. Code 2 replaces it with
                // the too-many-buddies text, which includes the maximum allowed favorites. Every
                // other code uses the generic failure text.
                when(statusCode){
                    1->{
                        _success = true
                    }
                    2 -> {
                        val application = PresentityApplication.instance()
                        message = application.getString(R.string.too_many_buddies, application.settings.maxAllowedFavorites)
                    }
                    else -> message = PresentityApplication.instance().getString(R.string.buddy_add_user_failed)

                }
                addWarning( Warning(statusCode, message!!))
            }
        }
    }

    val success: Boolean
        get() = _success

    companion object
}
