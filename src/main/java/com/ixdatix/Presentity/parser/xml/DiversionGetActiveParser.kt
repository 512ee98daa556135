/*
 * Reads the currently active diversion from an "active_ic" element, preferring its attributes. For
 * servers below version 3.0 that send an element with no attributes, it uses the element's text as
 * the description instead. Values stay on the parser between calls, so a later element overwrites
 * earlier ones. An "active_ic_call_profile" element is walked for call-profile entries that have
 * both a class and a profile id.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class DiversionGetActiveParser : ParserBase("DiversionGetActiveP") {

    companion object {
    }

    var description : String? = null
        private set
    var returnDate : String? = null
        private set
    private var toDate : String? = null
    private var toTime : String? = null
    private var code : Int = -1
    var flags : Int = -1
        private set

    override fun parseElement(resp: ParserResult, element: Element) {
        when {
            "active_ic".equals(element.nodeName, true) -> when {
                // The attribute form wins: the version-based text fallback below runs only when
                // the element carries no attributes at all.
                element.hasAttributes() -> {
                    // A missing or non-numeric code attribute makes toInt throw
                    // NumberFormatException, since a missing attribute reads as an empty string.
                    code = element.getAttribute("code").toInt()
                    description = element.getAttribute("code-desc")
                    toDate = element.getAttribute("to-date")
                    toTime = element.getAttribute("to-time")
                    returnDate = element.getAttribute("return-date")

                    if (element.hasAttribute("flags")) {
                        // A non-numeric flags value returns from parseElement at once, leaving
                        // flags at its previous value.
                        flags = element.getAttribute("flags").toIntOrNull() ?: return
                    }

                }

                // Older servers send the description as element text
                API.versionInfo.versionNumber < 3.0 -> {
                    if (element.hasChildNodes()) {
                        description = element.firstChild.nodeValue
                    }
                }
            }

            "active_ic_call_profile".equals(element.nodeName, true) -> {
                val list = element.getElementsByTagName("call-profile")
                var len = list.length
                for (i in 0 until len) {

                    val profile = list.item(i) as Element
                    val profileClass = profile.getAttribute("class")
                    val profileId = profile.getAttribute("profile_id")

                    if (!profileClass.isNullOrEmpty()) {
                        if (!(profileId ?: "").isEmpty()) {
                            val source = profile.getAttribute("source")

                            // TODO: What to do with the call profiles?
                        }
                    }
                }
            }
        }

    }
}
