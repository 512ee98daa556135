/*
 * Creates or updates monitored groups from a "groups" element. For each "group" entry it gets or
 * creates the group through the group service with the "GroupMonitor" tag. It then sets the login
 * flags, name and members, registers the group's modes and selects the active mode. Member users
 * receive the settings' voicemail extension.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.groups.GroupMode
import com.ixdatix.Presentity.groups.GroupService
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

class GroupsGetParser : ParserBase("GroupsGetParser") {
    internal override fun parseElement(resp: ParserResult, element: Element) {
        val name = element.getNodeName()
        if (!"groups".equals(name, true)) return
        val groupNodes = element.getElementsByTagName("group")
        val groupNodeAmount = groupNodes.getLength()

        val settings: AppSettings = appContext.settings
        val groupService: GroupService = appContext.groupService
        for (i in 0..<groupNodeAmount) {
            val groupNode = groupNodes.item(i) as Element
            val groupId = groupNode.getAttribute("id")
            val groupXmlVersion = documentVersion

            // The extension attribute is read only from document version 9.0 onward; below that
            // the group is looked up with an empty extension.
            var extension: String = ""
            if (groupXmlVersion >= 9.0) {
                extension = groupNode.getAttribute("extension")
            }

            val group = groupService.getOrCreateGroup(groupId, extension, "GroupMonitor")
            // Both flags come from the same "logged-on" attribute: "yes" in any case sets both
            // true, and anything else or a missing attribute sets both false.
            group.setUseSimpleLogInMode((("yes").equals(groupNode.getAttribute("logged-on"), ignoreCase = true)))
            group.setExplicitLoginStateLoggedIn((("yes").equals(groupNode.getAttribute("logged-on"), ignoreCase = true)))

            val nameNodes = groupNode.getElementsByTagName("name")
            if (nameNodes.getLength() > 0) {
                val nameNode = nameNodes.item(0) as Element
                val groupName = nameNode.getTextContent()
                group.setName(groupName)
            }

            val voiceGroupNodes = groupNode.getElementsByTagName("members")
            if (voiceGroupNodes.getLength() > 0) {
                // This takes every "member" descendant of the group, not only the ones inside the
                // first "members" element.
                val voiceGroupNode = groupNode.getElementsByTagName("member")
                val voicegroupMembers = voiceGroupNode.getLength()

                for (j in 0..<voicegroupMembers) {
                    val groupMemberNode = voiceGroupNode.item(j) as Element

                    // A missing or non-numeric uid falls back to 0.
                    val uid = groupMemberNode.getAttribute("uid").toIntOrNull() ?: 0
                    val ext = groupMemberNode.getAttribute("extension")
                    val member = groupService.getOrCreateMember(group, uid, ext, "GroupMonitor")
                    val user = member.user
                    user.voicemailExtension = settings.voicemailExtension
                    user.displayname = groupMemberNode.getTextContent()
                    val loggedIn = (("yes").equals(groupMemberNode.getAttribute("logged-on"), ignoreCase = true))
                    member.loggedOn = loggedIn
                }
            }

            val modesNodes = groupNode.getElementsByTagName("modes")
            if (modesNodes.getLength() > 0) {
                val modesNode = modesNodes.item(0) as Element

                val activeId = modesNode.getAttribute("active-id")
                val activeSource = modesNode.getAttribute("active-source")

                val modes: MutableList<GroupMode> = ArrayList<GroupMode>()
                val modeNodes = modesNode.getElementsByTagName("mode")
                val modeNodesAmount = modeNodes.getLength()
                if (modeNodesAmount > 0) {
                    for (k in 0..<modeNodesAmount) {
                        val modeNode = modeNodes.item(k) as Element
                        val id = modeNode.getAttribute("id")
                        val state = modeNode.getAttribute("state")
                        val description =
                            if (modeNode.hasChildNodes()) modeNode.getFirstChild().getNodeValue() else ""
                        val mode: GroupMode = GroupMode.Companion.fromString(id, description, state)
                        modes.add(mode)
                        // Each mode is added to the group and also kept in the local list that
                        // active-id is resolved against.
                        group.addOrUpdateGroupMode(mode)
                    }

                    var active: GroupMode?
                    if (activeId == null || activeId.isEmpty()) {
                        active = GroupMode.defaultOpenMode
                    } else {
                        active = modes.firstOrNull { activeId.equals(it.id, true) }
                    }

                    // The source is stored even when active-id matches no parsed mode, and in that
                    // case the group's current mode stays. Nothing in this block runs when "modes"
                    // has no "mode" children.
                    group.setActiveGroupModeSource(activeSource)

                    if (active != null) {
                        group.setGroupMode(active.id, activeSource)
                    }
                }
            }
        }
    }

    companion object
}
