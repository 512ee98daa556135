/*
 * Builds UnmonitoredGroup objects from the "all-group" entries under an "all-groups" element and
 * appends them to the public companyCallGroups list. Nothing here clears that list, so parsing
 * twice keeps the earlier entries.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.groups.UnmonitoredGroup
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class GroupsGetAllKnownParser : ParserBase("GroupsGetAllKnownParser") {
    val companyCallGroups: MutableList<UnmonitoredGroup> = ArrayList<UnmonitoredGroup>()

    internal override fun parseElement(resp: ParserResult, element: Element) {
        val name = element.getNodeName()
        if (!"all-groups".equals(name, true)) return
        val groupNodes = element.getElementsByTagName("all-group")
        val groupNodeAmount = groupNodes.getLength()
        for (i in 0..<groupNodeAmount) {
            val groupNode = groupNodes.item(i) as Element
            val id = groupNode.getAttribute("id")
            val group = UnmonitoredGroup(id)
            group.setName(groupNode.getAttribute("name"))
            group.setAddress(groupNode.getAttribute("address"))
            // member and loggedOn accept "true" in any case, while open accepts only "1"; any
            // other value, or a missing attribute, gives false.
            group.setMember("true".equals(groupNode.getAttribute("member"), true))
            group.setLoggedOn("true".equals(groupNode.getAttribute("loggedOn"), true))
            group.setModeName(groupNode.getAttribute("mode"))
            group.setOpen("1".equals(groupNode.getAttribute("open"), true))
            companyCallGroups.add(group)
        }
    }

    companion object
}
