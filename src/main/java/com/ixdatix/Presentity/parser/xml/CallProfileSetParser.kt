/*
 * Handles the reply to setting a device class. A <set_class> element sets a success flag. A
 * <classes> element is read into Device objects, one per <class> element below it, which are
 * appended to the list exposed through deviceClasses. The list is never cleared, so repeated
 * parses accumulate.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.callprofiles.Device
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class CallProfileSetParser : ParserBase(CallProfileSetParser::class.java.simpleName) {
    private var success: Boolean = false
    private var deviceClassList = ArrayList<Device>()

    val deviceClasses: List<Device>
        get() {
            return deviceClassList
        }

    override fun parseElement(resp: ParserResult, element: Element) {

        var node: Node?
        var classes: NodeList

        if ("set_class".equals(element.nodeName, ignoreCase=true)) {
            // Success means <set_class> came back with no child nodes at all, text included; any
            // content counts as failure.
            success = !element.hasChildNodes()
        }

        if ("classes".equals(element.nodeName, ignoreCase=true)) {
            var items: Long
            // Built up locally and added in one step at the end, so an exception midway leaves
            // deviceClassList without any entry from this element.
            val deviceClasses = ArrayList<Device>()
            // Matches <class> elements at any depth below <classes>.
            classes = element.getElementsByTagName("class")

            items = classes.length.toLong()

            var i = 0
            while (i < items) {
                node = classes.item(i)

                val elDevClass = node as Element
                // Arguments are positional, in Device's constructor order. device-count must be
                // numeric or toInt throws, while a missing or non-numeric profile-kind falls back
                // to 0.
                val tmpDeviceClass = Device(
                    elDevClass.getAttribute("class-id"),
                    elDevClass.getAttribute("title"),
                    elDevClass.getAttribute("device-count").toInt(),
                    elDevClass.getAttribute("profile-id"),
                    elDevClass.getAttribute("profile-title"),
                    elDevClass.getAttribute("profile-display-number"),
                    elDevClass.getAttribute("profile-kind").toIntOrNull()?:0
                )
                deviceClasses.add(tmpDeviceClass)
                i++
            }
            this.deviceClassList.addAll(deviceClasses)
        }

    }
}
