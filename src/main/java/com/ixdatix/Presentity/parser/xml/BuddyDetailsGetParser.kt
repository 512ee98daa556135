/*
 * Reads a buddy-details XML response and writes its contents into the shared user, group and
 * diversion objects reached through the app context. parseElement is called once per element. A
 * "userinfo" element fetches the user from the registry, copies contact and state attributes onto
 * it, then passes its child lists to private helpers for dynamic fields, current diversions,
 * groups, images and dial flags. The helpers share the _buddy field and the
 * buddyUserId/buddyExtension pair set by the last userinfo, so a later "settings" element updates
 * the dial flags of that same user. Most numeric attributes go through toInt, so a missing or
 * non-numeric one throws NumberFormatException out of the helper that reads it.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.http.URLQuery
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.data.DynamicFieldType
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.diversion.DiversionSource
import com.ixdatix.Presentity.diversion.FutureDiversionInfo
import com.ixdatix.Presentity.graphics.ImageInfo
import com.ixdatix.Presentity.graphics.ImageStatus
import com.ixdatix.Presentity.graphics.ImageType
import com.ixdatix.Presentity.groups.GroupMode
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.telephony.dialing.CallProfile

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder

import org.joda.time.DateTime
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * Keeps per-parse state in fields, so one instance carries the last parsed buddy from one
 * parseElement call to the next.
 */
class BuddyDetailsGetParser
    : ParserBase("BuddyDetailsGetParser") {
    private var _config: ConfigurationInfo? = null
    // Read once when the parser is built. It is used to convert the hvd return date, and as the
    // fallback offset for image dates.
    private val _utcOffset = PresentitySettings.getUtcOffset()
    // String form of the same offset, appended to the date_start and date_end texts before they
    // reach the diversion builder.
    private val _utcOffsetString = DateHelper.getUtcOffsetStringFromOffset(_utcOffset)
    // Assigned only by a "userinfo" element; a "settings" element before any "userinfo" has no
    // buddy to store its dial flags on and is skipped.
    private lateinit var _buddy: UserInfo

    // Set from the last userinfo element (0 and "" before that). parseGroupNodes uses this pair,
    // not _buddy, to register group membership and to request the user's groups.
    private var buddyUserId = 0
    private var buddyExtension = ""

    // Only "userinfo" and "settings" elements have any effect; every other element name is
    // ignored.
    override fun parseElement(resp: ParserResult, element: Element) {
        val nodeName = element.nodeName
        if ( "userinfo".equals(nodeName, ignoreCase = true) ) {
            val settings = appContext.settings
            val userRegistry = appContext.userRegistry

            // A missing or non-integer id throws here, before the registry is touched or any field
            // is changed.
            val id = element.getAttribute("id").toInt()
            val extension = element.getAttribute("extension")
            this.buddyUserId = id
            this.buddyExtension = extension
            // Every step below mutates the user object returned by the registry for this id and
            // extension, so values from earlier parses are overwritten in place.
            _buddy = userRegistry.getOrCreateUser("BuddyDetails", id, extension)

            // The dialable number is kept only when the user has a device; without one it is
            // dropped, as are the diversion and hvd data below.
            _buddy.device?.let {
                it.dialableNumber = element.getAttribute("dialable_number")
            }

            // DOM getAttribute returns an empty string for an absent attribute, so a missing
            // attribute clears these fields to "" rather than leaving the old value.
            _buddy.mobileDialableNumber = element.getAttribute("mobile_dialable_number")

            _buddy.setFirstname(element.getAttribute("firstname"))
            _buddy.setSurname(element.getAttribute("lastname"))

            _buddy.email = element.getAttribute("email")

            // True only for a case-insensitive "true"; any other text, including an absent
            // attribute, gives false.
            _buddy.isBuddy = "true".equals(element.getAttribute("buddy"), ignoreCase = true)
            _buddy.status = element.getAttribute("status-info")

            _buddy.hasMonitorFailure = "true".equals(element.getAttribute("monitor-failure"), ignoreCase = true)

            // For document versions below 8.0 the attribute is not read, and every user counts as
            // a voicemail user.
            _buddy.isVoicemailUser = if (ParserBase.getDocumentVersion() >= 8.0) {
                "true".equals(element.getAttribute("voicemail-user"), ignoreCase = true)
            } else {
                true
            }

            // Taken from the global settings, not from the element, so every buddy gets the same
            // voicemail extension.
            _buddy.voicemailExtension = settings.voicemailExtension

            // diversion status
            val divertNodes = element.getElementsByTagName("diverted")
            // Only the first "diverted" element is used. Its text "true" sets status 2; any other
            // text, including empty text, sets 1.
            if (divertNodes.length > 0) {
                val divertElement = (divertNodes.item(0)) as Element
                _buddy.device?.let {
                    it.diversionState.status = if ("true".equals(divertElement.textContent, ignoreCase = true)) 2 else 1
                    it.forwardingState.forwardingAddress = divertElement.getAttribute("destination-all")
                }
            }
            // hvd code
            val hvdNodes = element.getElementsByTagName("active_ic")
            // Only the first active_ic element is used. Its code and flag attributes must be
            // integers, or parsing throws.
            if (hvdNodes.length > 0) {
                val hvdElement = (hvdNodes.item(0)) as Element
                _buddy.device?.let {
                    val diversionState = it.diversionState
                    val hvd = hvdElement.getAttribute("code").toInt()
                    diversionState.hvdCode.id = hvd
                    val hvdName = DiversionInfo.getNameFromHvdCode(appContext, hvd)
                    diversionState.hvdCode.name = hvdName
                    diversionState.flags = hvdElement.getAttribute("flag").toInt()
                    val returnDate = hvdElement.getAttribute("return-date")
                    // Without a return-date, the element's own text becomes the status text.
                    if (returnDate == null || returnDate.length == 0){
                        val text = hvdElement.textContent
                        diversionState.statusText = text
                    } else {
                        // With a return-date, the server time is moved to local time, and the
                        // status text is the hvd name followed by that date as described relative
                        // to now.
                        val returnDateForStatus = DateHelper.convertFromServerTimeToLocalTime(returnDate, _utcOffset)
                        val statusText = hvdName + DateHelper.getBuddyDateString(appContext, DateTime.now() , returnDateForStatus)
                        diversionState.statusText = statusText

                    }
                }
            }
            val dynamicDataNodes = element.getElementsByTagName("dynamicdata")
            // Always replaces the buddy's dynamic field list, so a response without dynamicdata
            // leaves it empty.
            parseDynamicFields(dynamicDataNodes, _buddy)

            val icNodes = element.getElementsByTagName("current_ic")
            // Resets the diversion totals and the device message even when no current_ic element
            // exists.
            parseCurrentIcNodes(icNodes, _buddy)

            val groupNodes = element.getElementsByTagName("groups")
            parseGroupNodes(groupNodes)

            val imageNodes = element.getElementsByTagName("image")
            if ( imageNodes!= null ) {
                parseImageNodes(imageNodes, _buddy)
            }
            // Only the first userinfosettings element is used, and only when that node is an
            // Element.
            val userInfoSettings: Element? = element.getElementsByTagName("userinfosettings").let {
                if ( it != null && it.length > 0 ) {
                    val n = it.item(0)
                    if (n is Element) n else null
                } else null
            }

            userInfoSettings?.let {
                parseDialflags(it)
            }

        } else if ( "settings".equals(nodeName, ignoreCase = true) && ::_buddy.isInitialized ) {
            // A top-level settings element refreshes the dial flags of the buddy from the
            // preceding userinfo.
            parseDialflags(element)
        }
    }

    // Replaces the whole call profile list. Zero dial-flag elements clear the provider instead of
    // setting an empty list.
    private fun parseDialflags(element: Element) {
        val dialflags = mutableListOf<CallProfile>()
        val callProfileProvider = _buddy.callProfileProvider
        // getElementsByTagName searches all descendants, so nested dial-flag elements are
        // collected as well as direct children.
        val list = element.getElementsByTagName("dial-flag")
        val n = list?.length ?: 0
        if (n == 0) {
            callProfileProvider.clear()
            return
        }
        for(i in 0 until n) {
            val tmp = list.item(i)
            val dialflagElement = tmp as Element
            val kind = dialflagElement.getAttribute("kind")
            val shortcut = dialflagElement.getAttribute("profile-id")
            // A missing or non-integer id throws, and the provider keeps its previous profiles
            // because setCallProfiles is never reached.
            val id = dialflagElement.getAttribute("id").toInt()
            val title = dialflagElement.getAttribute("title")
            // An absent or empty kind becomes -1. A non-empty kind must be an integer.
            val dialflagKind = if (kind.isNotEmpty()) kind.toInt() else -1
            val displayNumber = dialflagElement.getAttribute("display-number")
            // Every parsed profile is created with true as its third argument.
            val dialflag = CallProfile(id, title, true, shortcut, dialflagKind, displayNumber)
            dialflags.add(dialflag)
        }
        callProfileProvider.setCallProfiles(dialflags)
    }

    private fun parseDynamicFields(dynamicNodes: NodeList?, buddy: UserInfo) {
        val dynamicFields = mutableListOf<DynamicField>()
        if( dynamicNodes != null && dynamicNodes.length > 0 ) {
            // Only the first dynamicdata element is read; any later ones are ignored.
            val dataEl = (dynamicNodes.item(0)) as Element
            val dataNodes = dataEl.getElementsByTagName("data")
            val m = dataNodes.length
            if ( m > 0 ) {
                for (j in 0 until m) {
                    val attributeElement = (dataNodes.item(j)) as Element
                    val attributeValue = attributeElement.getAttribute("value")
                    // A data element with an empty value adds nothing, however complete its other
                    // attributes are.
                    if ( attributeValue == null || attributeValue.length == 0 ) continue
                    // For each kept entry, function, id, type, prio and flags must be integers. A
                    // bad one throws before buddy.dynamicFields is assigned, so the old list
                    // stays.
                    val functionFlags = attributeElement.getAttribute("function").toInt()
                    val fieldId = attributeElement.getAttribute("id").toInt()
                    val fieldTitle = attributeElement.getAttribute("title")
                    val fieldType = DynamicFieldType.fromInt(attributeElement.getAttribute("type").toInt())
                    val fieldPriority = attributeElement.getAttribute("prio").toInt()
                    val fieldFlags = attributeElement.getAttribute("flags").toInt()
                    val fieldShowing = "true".equals(attributeElement.getAttribute("showing"), ignoreCase = true)

                    // function flag 4 takes the field's own dialable number, if one is given
                    val usePhoneNumber = (functionFlags and 4) == 4  && attributeElement.hasAttribute("dialable_number")
                    // Example: function 5 (binary 101) has bit 4 set, so the field's
                    // dialable_number is used. Function 3 (binary 011) does not, so the field gets
                    // "".
                    val anDialableNumber = if ( usePhoneNumber ) {
                        attributeElement.getAttribute("dialable_number")
                    } else {
                        ""
                    }
                    dynamicFields.add(DynamicField(fieldId, fieldTitle, attributeValue, fieldType, fieldPriority, fieldFlags, fieldShowing, anDialableNumber, functionFlags))
                }
            }
        }
        buddy.dynamicFields = dynamicFields
    }

    // For each group in the first groups element, the group is fetched or created through the
    // group service, its name, mode and login state are set, and the buddy is added as a member.
    private fun parseGroupNodes(groupNodes: NodeList) {
        val n = groupNodes.length
        if ( n > 0 ) {
            val groupService = appContext.groupService
            val groupNode: Element = (groupNodes.item(0)) as Element
            val groupElements = groupNode.getElementsByTagName("group")
            val l = groupElements.length
            if ( l > 0 ) {
                for (i in 0 until l) {
                    val groupElement: Element = (groupElements.item(i)) as Element
                    val id = groupElement.getAttribute("id")
                    val address = groupElement.getAttribute("address")
                    val name = groupElement.getAttribute("name")
                    val loggedIn = groupElement.getAttribute("logged-on")
                    val groupModeId = groupElement.getAttribute("mode-id")
                    val groupModeName = groupElement.getAttribute("mode-name")
                    val groupModeState = groupElement.getAttribute("mode-state")
                    val groupModeSource = groupElement.getAttribute("mode-source")
                    val group = groupService.getOrCreateGroup(id, address, "GroupMonitor")
                    group.name = name
                    group.activeGroupModeSource = groupModeSource
                    group.explicitLoginStateLoggedIn = "true".equals(loggedIn, ignoreCase = true)
                    // The GroupMode object is built only to obtain its id; the mode source is
                    // passed separately.
                    group.setGroupMode(GroupMode(groupModeId, groupModeName, groupModeState).id, groupModeSource)
                    val member = groupService.getOrCreateMember(group, buddyUserId, buddyExtension, "GroupMonitor")
                    // The member's loggedOn flag uses the same logged-on attribute as the group's
                    // explicit login state.
                    member.loggedOn = "true".equals(loggedIn, ignoreCase = true)
                }
                // Runs once after the loop, and only when at least one group element was found.
                if ( appContext.isBuddyDetailsUserId(buddyUserId) ) {
                    appContext.telephonyManager?.getGroupsForUser(buddyExtension)
                }
            }
        }
    }

    // Images are scanned in order until the first one whose type matches. Earlier images are
    // parsed and then discarded, and if none matches, the buddy's image info is left unchanged.
    private fun parseImageNodes(imageNodes: NodeList, buddy: UserInfo) {
        val n = imageNodes.length
        for (i in 0 until n) {
            val imgElement = (imageNodes.item(i)) as Element
            val info = ImageInfo()
            info.imageServerStatus = ImageStatus.fromStatusId(imgElement.getAttribute("status").toInt())
            val date = imgElement.getAttribute("date")
            if ( date.length > 0 ) {
                // Uses the configuration's offset when _config is set; otherwise it uses the
                // offset read at construction.
                info.date = DateHelper.convertFromServerTimeToLocalTime(date, _config?.utcOffset ?: _utcOffset)
            }
            // The src is URL-decoded before it is parsed. A decoding or URL failure leaves
            // info.url unset, and parsing of this image continues.
            try {
                val url = imgElement.getAttribute("src")
                if ( url.length > 0 ) {
                    val src = URLDecoder.decode(url, "UTF-8")
                    val imageURL = URL(src)
                    info.url = URLQuery(imageURL)
                }
            } catch (e: MalformedURLException) {
            } catch (e: UnsupportedEncodingException) {
            } catch (e: IllegalArgumentException) {
            }
            info.mimeType = imgElement.getAttribute("mime")
            info.hash = imgElement.getAttribute("hash")
            // uid must be an integer and type must fit a byte, or the image loop throws.
            info.userId = imgElement.getAttribute("uid").toInt()
            info.extension = imgElement.getAttribute("ext")
            info.imageType = ImageType.INSTANCE.fromTypeId(imgElement.getAttribute("type").toByte())
            // Only an image whose type compares equal to byte 1 is stored on the buddy, and the
            // scan stops there.
            if ( 1.toByte() == info.imageType ) {
                buddy.setImageInfo(info)
                break
            }
        }
    }

    // Rebuilds both diversion lists from scratch and assigns them at the end, so diversions
    // missing from the response disappear from the buddy.
    private fun parseCurrentIcNodes(icNodes: NodeList, buddy: UserInfo) {
        val activeDiversions = mutableListOf<DiversionInfo>()
        val futureDiversions = mutableListOf<DiversionInfo>()
        buddy.totalNumDiversions = 0

        buddy.device?.let {
            it.diversionState.message = ""
        }

        if( icNodes.length > 0 ) {
            val icElement = (icNodes.item(0)) as Element
            // The total comes from the attribute and can differ from the number of ic children
            // actually parsed.
            buddy.totalNumDiversions = icElement.getAttribute("total").toInt()
            val diversionNodes = icElement.getElementsByTagName("ic")
            val m = diversionNodes.length
            if ( m > 0 ) {
                // One timestamp is shared by all generated descriptions, so every diversion in
                // this response is described relative to the same moment.
                val currentDT = DateTime.now()
                for ( j in 0 until m ) {
                    val diversionNode = (diversionNodes.item(j)) as Element
                    val diversionBuilder = DiversionInfo.Builder()
                    diversionBuilder.id = diversionNode.getAttribute("id").toInt()
                    diversionBuilder.isModifiable = "true".equals(diversionNode.getAttribute("modify"), ignoreCase = true)
                    diversionBuilder.isRemovable = "true".equals(diversionNode.getAttribute("delete"), ignoreCase = true)
                    val isActive = "true".equals(diversionNode.getAttribute("active"), ignoreCase = true)
                    diversionBuilder.isActive = isActive

                    // now go through the children and collect their data
                    var hasDescription = false
                    val diversionChildNodes = diversionNode.childNodes
                    val n = diversionChildNodes.length
                    var message = ""
                    for (k in 0 until n) {
                        // Children of an ic element that are not elements, such as whitespace text
                        // nodes, are skipped.
                        val nodeElement = (diversionChildNodes.item(k)) as? Element ?: continue
                        val nodeName = nodeElement.nodeName
                        val nodeText = nodeElement.textContent
                        // Each child is parsed under its own try. A bad number in code or source
                        // drops only that field, and the rest of the diversion is still built.
                        try {
                            if ( "code".equals(nodeName, ignoreCase = true) ) {
                                // ic code
                                diversionBuilder.reasonId = nodeText.toInt()
                            } else if ( "name".equals(nodeName, ignoreCase = true) ) {
                                // text
                                diversionBuilder.name = nodeText
                            } else if ( "description".equals(nodeName, ignoreCase = true) ) {
                                // description
                                if ( nodeText != null && nodeText.length != 0 ) {
                                    hasDescription = true
                                    diversionBuilder.description = nodeText
                                } else {
                                    // An empty description clears the flag set by an earlier
                                    // description child. The last description child therefore
                                    // decides whether one is generated later.
                                    hasDescription = false
                                }
                            } else if ( "date_start".equals(nodeName, ignoreCase = true) ) {
                                // date from
                                diversionBuilder.setFromDateString(nodeText + _utcOffsetString)
                            } else if ( "date_end".equals(nodeName, ignoreCase = true) ) {
                                // date end
                                diversionBuilder.setEndDateString(nodeText + _utcOffsetString)
                            } else if ( "phone_open".equals(nodeName, ignoreCase = true) ) {
                                // open phone
                                diversionBuilder.isOpenPhone = "true".equals(nodeText, ignoreCase = true)
                            } else if ( "source".equals(nodeName, ignoreCase = true) ) {
                                // source
                                diversionBuilder.source = DiversionSource.sanitizedId(nodeElement.getAttribute("id").toInt())
                            } else if ( "redirect_number".equals(nodeName, ignoreCase = true) ) {
                                // redirect number
                                diversionBuilder.destination = nodeText
                            } else if ( "message".equals(nodeName, ignoreCase = true) ) {
                                // message
                                message = nodeText
                            } else if ( "flags".equals(nodeName, ignoreCase = true) ) {
                                // A non-integer flags text gives 0 instead of being skipped.
                                diversionBuilder.flags = nodeText.toIntOrNull() ?: 0
                            } else if ( "call_profile".equals(nodeName, ignoreCase = true) ) {
                                // An empty call_profile leaves the builder's callProfileId
                                // unchanged.
                                if ( nodeText.length > 0 ) {
                                    diversionBuilder.callProfileId = nodeText
                                }
                            }
                        } catch ( e: Exception) {
                        }
                    }
                    // Set even when no message child exists, in which case it is "".
                    diversionBuilder.message = message
                    // without a description, build one from the diversion's dates
                    if ( !hasDescription ) {
                        val description = FutureDiversionInfo.extractDateString(appContext, currentDT, diversionBuilder.fromDate, diversionBuilder.endDate, diversionBuilder.isContinuos)
                        diversionBuilder.description = description
                    }

                    val diversion = diversionBuilder.build()
                    // Each active diversion copies its message onto the device. With several
                    // active diversions, the last one's message is the one that remains.
                    if ( isActive ) {
                        buddy.device?.let {
                            it.diversionState.message = message
                        }
                        activeDiversions.add(diversion)

                    } else {
                        futureDiversions.add(diversion)
                    }
                }
            }
        }
        // Assigned even when current_ic is absent, so both lists become empty in that case.
        buddy.activeDiversions = activeDiversions
        buddy.futureDiversions = futureDiversions
    }

    companion object
}
