/*
 * Records whether a "set_group_mode" response succeeded: no child nodes means success, and any
 * content means failure.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class GroupModeSetParser : ParserBase("GroupModeSetParser") {
    private var success = false
    private val groups: MutableList<Any> = ArrayList<Any>()

    internal override fun parseElement(resp: ParserResult, element: Element) {

        val name = element.getNodeName()
        if (!"set_group_mode".equals(name, true)) return
        success = !element.hasChildNodes()
    }

    companion object
}
