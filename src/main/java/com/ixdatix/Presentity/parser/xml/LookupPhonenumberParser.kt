/*
 * Collects name and value pairs from the child elements of a "directory_items" element into
 * callDirectoryItems and sets success once the element has been walked.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.data.FlexiCallDirectoryItem
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class LookupPhonenumberParser : ParserBase("PhonenumberLookupParser") {

    var success: Boolean = false
        private set
    val callDirectoryItems: MutableList<FlexiCallDirectoryItem?> = ArrayList<FlexiCallDirectoryItem?>()

    internal override fun parseElement(resp: ParserResult, element: Element) {
        val name = element.getNodeName()
        if (!"directory_items".equals(name, true)) return

        // An empty "directory_items" element returns here, so success stays false.
        if (!element.hasChildNodes()) return

        val items = element.getChildNodes()
        val itemCount = items.getLength()

        for (i in 0..<itemCount) {
            // Only direct children are read, and non-element nodes are skipped; items with an
            // empty name or empty text are dropped but still leave success true.
            val item = items.item(i) as? Element ?: continue
            val itemName = item.getAttribute("name")
            var value = item.getTextContent()
            if (value == null) value = ""
            if (!itemName.isEmpty() && !value.isEmpty()) {
                val directoryItem = FlexiCallDirectoryItem(itemName, value)
                callDirectoryItems.add(directoryItem)
            }
        }
        success = true
    }

    companion object
}
