/*
 * Marks the call-history clear as successful once an element named "information" is parsed. Other
 * elements leave the flag unchanged.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult

import org.w3c.dom.Element

class CallHistoryClearParser : ParserBase("CallHistoryClearParser") {

    @Override
    internal override fun parseElement(resp: ParserResult, element: Element) {
        if (element.nodeName.equals("information", ignoreCase = true)) {
            _success = true;
        }
    }

    /**
     * Never set back to false in this class.
     */
    private var _success = false

    fun success(): Boolean {
        return _success;
    }

    companion object
}
