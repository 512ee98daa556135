/*
 * Copies the attributes of a <tag_note> element into fields and exposes the code, tagging user id
 * and tag name through getters. A missing or non-numeric numeric attribute becomes -1: code="x"
 * gives -1, while code is 0 before any <tag_note> is parsed.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class CallHistoryTagParser : ParserBase(CallHistoryTagParser::class.java.simpleName){
    private var code : Int = 0
    private var tagUserId: Int = -1
    private var callHistoryId : Int = -1
    private var tagName: String? = null

    override fun parseElement(resp: ParserResult, element: Element) {
        if ("tag_note".equals(element.nodeName, ignoreCase=true)) {
            /* Sample xml to parse :
            <?xml version="1.0" ?>
            <tag_note code="0" tag-userid="1234" tag-name="tagged agent name" callhistory-id="10624729" />
            */
            code = element.getAttribute("code").toIntOrNull()?: -1
            tagUserId = element.getAttribute("tag-userid").toIntOrNull()?: -1
            // An absent tag-name yields an empty string from getAttribute, not null; the value
            // stays null only if no <tag_note> was parsed.
            tagName = element.getAttribute("tag-name")
            callHistoryId = element.getAttribute("callhistory-id").toIntOrNull()?: -1
        }

    }

    fun getTagUserId():Int {
        return  tagUserId
    }

    fun getTagName():String? {
        return tagName
    }

    fun getCode():Int {
        return  code
    }
}
