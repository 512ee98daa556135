/*
 * Applies a group logon response to the result and to groups the group service already knows. Each
 * element is handled on its own: an "information" element sets the success flag, and a "groups"
 * element updates names and members of known groups. Members are fetched or created through the
 * service with the "GroupMemberMonitor" tag. Each member's user then gets the settings' voicemail
 * extension, plus a display name and logged-on state taken from the XML.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.groups.GroupService
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class GroupLogonParser : ParserBase("GroupLogonParser") {
    private val groups: MutableMap<Any, Any> = LinkedHashMap<Any, Any>()

    internal override fun parseElement(resp: ParserResult, element: Element) {
        // Only an "information" element sets the result flag. It is false when the element is
        // empty or its first child's text lacks "success" or contains "unsuccess" (checked
        // ignoring case).
        val name = element.getNodeName()
        if ("information".equals(name, true)) {
            if (!element.hasChildNodes()) {
                resp.setSuccess(false)
                return
            }
            val info = element.getFirstChild().getNodeValue()
            if (!info.contains("success", true) || info.contains("unsuccess", true)) {
                resp.setSuccess(false)
                return
            }
            resp.setSuccess(true)
            return
        }

        if (!"groups".equals(name, true)) return

        val groupEls = element.getElementsByTagName("group")
        val groupAmount = groupEls.getLength()

        val settings: AppSettings = appContext.settings
        val groupService: GroupService = appContext.groupService
        for (i in 0..<groupAmount) {
            val groupEl = groupEls.item(i) as Element
            val id = groupEl.getAttribute("id")
            // An unknown id skips the whole group element; no group is created here.
            val group = groupService.getGroup(id) ?: continue

            val nameEls = groupEl.getElementsByTagName("name")
            // The first "name" descendant in document order supplies the name; without one the
            // group keeps its current name.
            if ((nameEls?.getLength() ?: 0) > 0) {
                val nameEl = nameEls.item(0) as Element
                val groupName = nameEl.getTextContent()
                group.setName(groupName)
            }

            val membersEls = groupEl.getElementsByTagName("members")
            if ((membersEls?.getLength() ?: 0) > 0) {
                // Members are read from every "member" descendant of the group element once any
                // "members" element exists, not only from inside that element.
                val membersEl = groupEl.getElementsByTagName("member")
                val memberEls = membersEl?.getLength() ?: 0
                for (j in 0..<memberEls) {
                    val memberEl = membersEl.item(j) as Element
                    // A missing or non-numeric uid becomes 0 instead of throwing.
                    val uid = memberEl.getAttribute("uid").toIntOrNull() ?: 0
                    val ext = memberEl.getAttribute("extension")
                    val member = groupService.getOrCreateMember(group, uid, ext, "GroupMemberMonitor")

                    val user = member.user
                    user.voicemailExtension = settings.voicemailExtension
                    user.displayname = memberEl.getTextContent()
                    // Only "yes", in any case, counts as logged on; a missing attribute reads as
                    // "" and gives false.
                    val loggedOn = (("yes").equals(memberEl.getAttribute("logged-on"), ignoreCase = true))
                    member.loggedOn = loggedOn
                }
            }
        }
    }

    companion object
}
