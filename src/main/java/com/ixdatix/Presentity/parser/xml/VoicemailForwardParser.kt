/*
 * Sets success to true when an information element handed to parseElement has first-child text
 * containing "message forwarded", ignoring case; it stays false otherwise.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

@Suppress("PrivatePropertyName")
class VoicemailForwardParser:ParserBase("VoicemailFWDParser")
{
    /**
     * Never reset to false, so one matching element keeps it true for this instance.
     */
    private var _success = false
    val success:Boolean
        get() = _success

    override fun parseElement(resp: ParserResult, element: Element)
    {
        if(element.nodeName.equals("information",true)) {
            if (element.hasChildNodes() == true) {
                val textContent = element.getFirstChild().getTextContent().lowercase()
                textContent?.let {
                    if(textContent.contains("message forwarded"))
                    {
                        _success = true
                    }
                }
            }
        }
    }

    companion object
}
