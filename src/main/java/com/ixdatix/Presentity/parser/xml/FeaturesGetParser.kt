/*
 * Reads server feature switches from the direct children of a "features" element into read-only
 * flags and ignores every other element. Each recognised child is matched by name without regard
 * to case, and its first child's value counts as true only for a case-insensitive "true".
 * Unrecognised children are skipped. Flags start false and change only for children that are
 * present, so a missing feature stays false or keeps an earlier value.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element
import org.w3c.dom.Node

class FeaturesGetParser : ParserBase("FeaturesGetParser") {

    companion object { }

    var useGroups: Boolean = false
        private set
    var useGroupsAll: Boolean = false
        private set
    var useGroupsMulti: Boolean = false
        private set
    var useBuddies: Boolean = false
        private set
    private var useMex: Boolean = false
    var useCallHistory: Boolean = false
        private set
    var useForgotPassword: Boolean = false
        private set
    var useChangePassword: Boolean = false
        private set
    var useRoutings: Boolean = false
        private set


    override fun parseElement(resp: ParserResult, element: Element) {
        if (!element.nodeName.equals("features", true)) {
            return
        }

        val children = element.childNodes
        val len = children.length
        for (i in 0 until len) {
            val child = children.item(i)
            if (child.nodeType == Node.TEXT_NODE) {
                continue
            }

            val key = child.nodeName
            // A child with no content is skipped entirely, so even its attributes, such as "all",
            // "multi" or "routing", are not read.
            val data = child.firstChild ?: continue

            when {
                "feature_groups".equals(key, true) -> {
                    useGroups = data.nodeValue.equals("true", true)
                    // The child is cast to Element to read the attributes; each counts only when
                    // equal to "true", and a missing attribute gives false.
                    useGroupsAll = (child as Element).getAttribute("all").equals("true", true)
                    useGroupsMulti = child.getAttribute("multi").equals("true", true)
                }
                "feature_buddies".equals(key, true) -> {
                    useBuddies = data.nodeValue.equals("true", true)
                }
                "feature_mex".equals(key, true) -> {
                    useMex = "true".equals(data.nodeValue, true)

                    val attr = child.attributes.getNamedItem("routing")
                    // useRoutings changes only when the routing attribute exists; otherwise it
                    // keeps its previous value.
                    if (attr != null) {
                        useRoutings = "true".equals(attr.nodeValue, true)
                    }
                }
                "feature_callhistory".equals(key, true) -> {
                    useCallHistory = "true".equals(data.nodeValue, true)
                }
                "feature_forgotpassword".equals(key, true) -> {
                    useForgotPassword = "true".equals(data.nodeValue, true)
                }
                "feature_changepassword".equals(key, true) -> {
                    useChangePassword = "true".equals(data.nodeValue, true)
                }
            }
        }
    }
}
