/*
 * Handles the reply to a group logoff. An "information" element sets the overall success on the
 * ParserResult. A "groups" element updates groups already known to the app's group service with
 * new names and member states. Groups not found by id are skipped rather than created. Members are
 * obtained through the group service and updated in place, so the changes live in the service
 * rather than in this parser.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.groups.GroupInfo
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class GroupLogoffParser : ParserBase("GroupLogoffParser") {

    companion object {
    }

    private val groups = mutableMapOf<String, GroupInfo>()

    override fun parseElement(resp: ParserResult, element: Element) {
        val name = element.nodeName
        when {
            "information".equals(name, true) -> {
                if (!element.hasChildNodes()) {
                    // An empty information element counts as failure.
                    resp.setSuccess(false)
                    return
                }
                // Only the first child node's value is checked for "success" but not "unsuccess",
                // ignoring case.
                val data = element.firstChild.nodeValue
                // For example, "Logoff successful" passes, while "Logoff unsuccessful" fails
                // because it contains "unsuccess".
                if (!data.contains("success", true) || data.contains("unsuccess", true)) {
                    resp.setSuccess(false)
                    return
                }

                resp.setSuccess(true)
            }
            "groups".equals(name, true) -> {
                val groupElements = element.getElementsByTagName("group")

                val len = groupElements.length

                val settings = appContext.settings
                val groupService = appContext.groupService

                for (i in 0 until len) {
                    val groupElement = groupElements.item(i) as Element

                    val groupId = groupElement.getAttribute("id")
                    val group = groupService.getGroup(groupId) ?: continue

                    val nameElements = groupElement.getElementsByTagName("name")
                    if ((nameElements?.length ?: 0) > 0) {
                        val nameElement = nameElements.item(0) as Element
                        group.name = nameElement.textContent
                    }

                    // Merge all the members from the update list with the group info list
                    val membersElements = groupElement.getElementsByTagName("members")
                    if ((membersElements?.length ?: 0) > 0) {

                        // Members are looked up anywhere inside the group element, not only under
                        // "members"; the members check above only decides whether any are read.
                        val memberElements = groupElement.getElementsByTagName("member")
                        val nMembers = memberElements?.length ?: 0
                        for (j in 0 until nMembers) {
                            val memberElement = memberElements.item(j) as Element

                            // A missing or non-numeric uid becomes 0 rather than throwing.
                            val userId = memberElement.getAttribute("uid").toIntOrNull() ?: 0
                            val extension = memberElement.getAttribute("extension")
                            val member = groupService.getOrCreateMember(group, userId, extension, "GroupMemberMonitor")
                            member.user.voicemailExtension = settings.voicemailExtension
                            member.user.displayname = memberElement.textContent
                            // Only a case-insensitive "yes" marks the member as logged on; any
                            // other value, or none, gives false.
                            member.loggedOn = "yes".equals(memberElement.getAttribute("logged-on"), true)
                        }
                    }
                }
            }
        }

    }
}
