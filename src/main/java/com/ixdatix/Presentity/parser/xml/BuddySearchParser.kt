/*
 * Turns a search_results element into monitored users and groups held by appContext's
 * buddySearchService, and picks the parsing path by apiVersion. Both paths key every entry by
 * searchMonitorTag and searchIndex, get or create it by id, then fill it from the element's
 * attributes and nested elements. The version 6 path first calls clear for that tag and index, and
 * it also reads line, diversion, forwarding and group data. The version 5 path makes no clear call
 * and reads only ids, numbers and display names.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.parser.ParserResult

import org.joda.time.DateTime
import org.w3c.dom.Element
import org.w3c.dom.Node

class BuddySearchParser : ParserBase("ColleagueSearchParser") {

    /**
     * Read once when the parser is constructed, and used for every return-date converted by this
     * instance.
     */
    private val _utcOffset = PresentitySettings.utcOffset
    /**
     * Defaults to 0 and is passed with searchMonitorTag to every buddySearchService call, so it
     * selects which stored result set a parse clears and fills.
     */
    var searchIndex = 0
    private var searchMonitorTag: String = "buddy_search_monitor"

    override fun parseElement(resp: ParserResult, element: Element) {
        val aContext = appContext
        val settings = aContext.settings
        // Version 6 and later take the fuller path; anything lower, e.g. apiVersion 5, uses the
        // name-only path.
        if (apiVersion >= 6) {
            parseElementV6(element, settings)
        } else {
            parseElementV5(element, settings)
        }
    }

    private fun parseElementV6(element: Element, settings: AppSettings) {
        // Elements with any other name are ignored and the stored results are left untouched.
        if ("search_results".equals(element.nodeName, ignoreCase = true)) {
            // Taken once per reply, so every return date in this reply is formatted against the
            // same moment.
            val now = DateTime.now()
            val items = element.childNodes
            val count = items.length

            val aContext = appContext
            val bss = aContext.buddySearchService
            // Called once per reply, before any entry is got or created for the same tag and
            // index.
            bss.clear(searchMonitorTag, searchIndex)

            for (i in 0..count - 1) {
                val child = items.item(i)
                // Whitespace between tags arrives as text nodes, which are skipped so they never
                // reach the cast below.
                if (Node.TEXT_NODE == child.nodeType) continue

                val childElement = child as Element
                val childName = childElement.nodeName
                if ("buddy".equals(childName, ignoreCase = true)) {
                    val idStr = childElement.getAttribute("id")
                    // A missing or non-numeric id makes toInt throw, which ends this parse with a
                    // NumberFormatException.
                    val id = idStr.toInt()
                    val extension = childElement.getAttribute("extension")

                    val monitoredUser = bss.getOrCreateUser(searchMonitorTag, searchIndex, id, extension)
                    with(monitoredUser) {
                        voicemailExtension = settings.voicemailExtension
                        // Marks a "buddy" hit. The "user" branch repeats this parse with isBuddy
                        // false and first resets lineState to 0.
                        isBuddy = true
                    }
                    val device = monitoredUser.device
                    // Without a device, only the display name and image hash are kept; the
                    // dialable number and the line, diversion and forwarding children are skipped.
                    if (device != null) {
                        val dialableNumberStr = childElement.getAttribute("dialable_number")
                        device.dialableNumber = dialableNumberStr
                    }
                    // Checked with hasAttribute because getAttribute returns an empty string for a
                    // missing attribute; without the check, a missing image-hash would overwrite
                    // the stored hash with "".
                    if (childElement.hasAttribute("image-hash"))
                        monitoredUser.imageHash = childElement.getAttribute("image-hash")

                    val _items = childElement.childNodes
                    val _count = _items.length
                    for (j in 0.._count - 1) {
                        val _child = _items.item(j)
                        if (Node.TEXT_NODE == _child.nodeType) continue

                        val _childElement = _child as Element
                        val name = _childElement.nodeName
                        // Only the first child's value is taken, e.g. <onhook>true</onhook> gives
                        // "true", and an element with no children gives "".
                        val value = if (_childElement.hasChildNodes()) _childElement.firstChild.nodeValue else ""
                        // A "name" child is handled even when there is no device; every other
                        // child needs one.
                        if ("name".equals(name, ignoreCase = true))
                            monitoredUser.displayname = value
                        else if (device != null) {
                            // Names are compared ignoring case. An onhook child with an empty
                            // value, and any child matching no branch, changes nothing.
                            when {
                                "onhook".equals(name, ignoreCase = true) && value.isNotEmpty() -> {
                                    // 0 = on hook, 2 = off hook
                                    device.lineState = if ("true".equals(value, ignoreCase = true)) 0 else 2
                                }
                                "diverted".equals(name, ignoreCase = true) -> {
                                    // "true" in any case gives 2; anything else, including an
                                    // empty element, gives 1.
                                    val status: Byte = if ("true".equals(value, ignoreCase = true)) 2 else 1
                                    device.diversionState.status = status
                                    // Copied whether or not the device is diverted, so a missing
                                    // destination-all stores an empty address.
                                    device.forwardingState.forwardingAddress = _childElement.getAttribute("destination-all")
                                }
                                "info".equals(name, ignoreCase = true) -> {
                                    val strHvdCode = _childElement.getAttribute("code")
                                    // An info child without a code is skipped; continue moves on
                                    // to this buddy's next child.
                                    if (strHvdCode.isEmpty()) continue

                                    val hvdCode = strHvdCode.toInt()
                                    // The code is stored even when no return-date follows. The
                                    // name and status text change only when a return-date is
                                    // present.
                                    device.diversionState.hvdCode.id = hvdCode

                                    val tmpReturnDate = _childElement.getAttribute("return-date")

                                    if (tmpReturnDate.isNotEmpty()) {
                                        // The server time is shifted by _utcOffset, then rendered
                                        // relative to now by getBuddyDateString.
                                        val returnDate = DateHelper.convertFromServerTimeToLocalTime(tmpReturnDate, _utcOffset)
                                        val tmpDateStr = DateHelper.getBuddyDateString(appContext, now, returnDate)
                                        // If the code has no known name, the element's text is
                                        // used instead; if that is empty too, the reason stays
                                        // empty.
                                        var reason = DiversionInfo.getNameFromHvdCode(appContext, hvdCode)
                                        if (reason.length == 0) {
                                            // no known name for the code, use the element's own text
                                            val text = _childElement.firstChild?.nodeValue ?: ""
                                            if (text.length > 0) reason = text
                                        }
                                        device.diversionState.hvdCode.name = reason
                                        // The date string is appended directly, with no separator
                                        // added here.
                                        device.diversionState.statusText = reason + tmpDateStr
                                    }
                                }
                            }
                        }
                    }
                } else if ("user".equals(childName, ignoreCase = true)) {
                    val idStr = childElement.getAttribute("id")
                    val id = idStr.toInt()
                    val extension = childElement.getAttribute("extension")

                    val monitoredUser = bss.getOrCreateUser(searchMonitorTag, searchIndex, id, extension)
                    with(monitoredUser) {
                        voicemailExtension = settings.voicemailExtension
                        // Plain search hits are stored as non-buddies. Their child elements are
                        // then parsed exactly as in the buddy branch.
                        isBuddy = false
                    }
                    val device = monitoredUser.device
                    if (device != null) {
                        // Unlike the buddy branch, the line state is reset to on hook first, so a
                        // user with no onhook child shows as on hook.
                        device.lineState = 0
                        val dialableNumberStr = childElement.getAttribute("dialable_number")
                        device.dialableNumber = dialableNumberStr
                    }
                    if (childElement.hasAttribute("image-hash"))
                        monitoredUser.imageHash = childElement.getAttribute("image-hash")

                    val _items = childElement.childNodes
                    val _count = _items.length
                    for (j in 0.._count - 1) {
                        val _child = _items.item(j)
                        if (Node.TEXT_NODE == _child.nodeType) continue

                        val _childElement = _child as Element
                        val name = _childElement.nodeName
                        val value = if (_childElement.hasChildNodes()) _childElement.firstChild.nodeValue else ""
                        // The loop does not stop here, so if several name children appear, the
                        // last one wins.
                        if ("name".equals(name, ignoreCase = true))
                            monitoredUser.displayname = value
                        else if (device != null) {
                            when {
                                "onhook".equals(name, ignoreCase = true) && value.isNotEmpty() -> {
                                    device.lineState = if ("true".equals(value, ignoreCase = true)) 0 else 2
                                }
                                "diverted".equals(name, ignoreCase = true) -> {
                                    val status: Byte = if ("true".equals(value, ignoreCase = true)) 2 else 1
                                    device.diversionState.status = status
                                    device.forwardingState.forwardingAddress = _childElement.getAttribute("destination-all")
                                }
                                "info".equals(name, ignoreCase = true) -> {
                                    val strHvdCode = _childElement.getAttribute("code")
                                    // Same as the buddy branch: an info child without a code is
                                    // skipped and the loop moves to the next child.
                                    if (strHvdCode.isEmpty()) continue

                                    // A non-numeric code throws here, as with the id.
                                    val hvdCode = strHvdCode.toInt()
                                    device.diversionState.hvdCode.id = hvdCode

                                    val tmpReturnDate = _childElement.getAttribute("return-date")

                                    if (tmpReturnDate.isNotEmpty()) {
                                        val returnDate = DateHelper.convertFromServerTimeToLocalTime(tmpReturnDate, _utcOffset)
                                        val tmpDateStr = DateHelper.getBuddyDateString(appContext, now, returnDate)
                                        var reason = DiversionInfo.getNameFromHvdCode(appContext, hvdCode)
                                        if (reason.length == 0) {
                                            val text = _childElement.firstChild?.nodeValue ?: ""
                                            if (text.length > 0) reason = text
                                        }
                                        device.diversionState.hvdCode.name = reason
                                        device.diversionState.statusText = reason + tmpDateStr
                                    }
                                }
                            }
                        }
                    }
                } else if ("telephony-group".equals(childName, ignoreCase = true)) {
                    val idStr = childElement.getAttribute("id")
                    // Group ids are kept as strings and never parsed, so any id text is accepted.
                    val id = idStr

                    val monitoredGroup = bss.getOrCreateGroup(searchMonitorTag, searchIndex, id)
                    with(monitoredGroup) {
                        address = childElement.getAttribute("extension")
                        dialableNumber = childElement.getAttribute("dialable_number")
                        // member and loggedOn are true only for "true" in any case, and open only
                        // for "1". A missing attribute reads as "", which gives false.
                        isMember = "true".equals(childElement.getAttribute("member"), ignoreCase = true)
                        loggedOn = "true".equals(childElement.getAttribute("loggedOn"), ignoreCase = true)
                        // The mode attribute is stored as given, or as "" when it is absent.
                        modeName = childElement.getAttribute("mode")
                        isOpen = "1".equals(childElement.getAttribute("open"), ignoreCase = true)
                    }

                    val _items = childElement.childNodes
                    val _count = _items.length
                    for (j in 0.._count - 1) {
                        val _child = _items.item(j)
                        if (Node.TEXT_NODE == _child.nodeType) continue

                        val _childElement = _child as Element
                        // Only name children that have content set the group name; with several,
                        // the last one wins.
                        if (_childElement.nodeName.equals("name", ignoreCase = true) && _childElement.hasChildNodes()) {
                            val name = _childElement.firstChild.nodeValue
                            monitoredGroup.name = name
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles older replies. There is no clear call and no timestamp. Each buddy or user gets the
     * on-hook default and its dialable number, and telephony-group elements are ignored.
     */
    private fun parseElementV5(element: Element, settings: AppSettings) {
        if ("search_results".equals(element.nodeName, ignoreCase = true)) {
            val items = element.childNodes;
            val count = items.length;
            val aContext = appContext;
            val bss = aContext.buddySearchService
            for (i in 0..count - 1) {
                val child = items.item(i);
                if (Node.TEXT_NODE == child.nodeType) continue;

                val childElement = child as Element;
                val childName = childElement.nodeName;
                if ("buddy".equals(childName, ignoreCase = true)) {
                    val idStr = childElement.getAttribute("id");
                    // As in version 6, a missing or non-numeric id throws.
                    val id = idStr.toInt();
                    val dialableNumber = childElement.getAttribute("dialable_number");
                    val extension = childElement.getAttribute("extension");

                    val user = bss.getOrCreateUser(searchMonitorTag, searchIndex, id, extension);
                    user.isBuddy = true;
                    user.voicemailExtension = settings.voicemailExtension;
                    val device = user.device;
                    // The defaults are applied before any child is read, because this path never
                    // reads onhook or diversion children.
                    if (device != null) {//set default state
                        device.lineState = 0;
                        device.dialableNumber = dialableNumber;
                    }

                    val _items = childElement.childNodes;
                    val _count = _items.length;
                    for (j in 0.._count - 1) {
                        val _child = _items.item(j);
                        if (Node.TEXT_NODE == _child.nodeType) continue;

                        val _childElement = _child as Element;
                        val name = _childElement.nodeName;
                        // An element child with no child node gives an empty value.
                        val value = _childElement.firstChild?.nodeValue ?: "";
                        if ("name".equals(name, ignoreCase = true))  //got the real name --> quit the loop
                        {
                            user.displayname = value;
                            break;
                        }
                    }


                } else if ("user".equals(childName, ignoreCase = true)) {
                    val idStr = childElement.getAttribute("id");
                    val id = idStr.toInt();
                    val dialableNumber = childElement.getAttribute("dialable_number");
                    val extension = childElement.getAttribute("extension");

                    val user = bss.getOrCreateUser(searchMonitorTag, searchIndex, id, extension);
                    // Version 5 sets isBuddy before voicemailExtension, and the order has no
                    // effect. Only the flag differs from the buddy branch.
                    user.isBuddy = false;
                    user.voicemailExtension = settings.voicemailExtension;
                    val device = user.device;
                    if (device != null) {//set default state
                        device.lineState = 0;
                        device.dialableNumber = dialableNumber;
                    }
                    val _items = childElement.childNodes;
                    val _count = _items.length;
                    // The loop breaks at the first name child, so later name children are ignored;
                    // the version 6 path keeps the last one instead.
                    for (j in 0.._count - 1) {
                        val _child = _items.item(j);
                        if (Node.TEXT_NODE == _child.nodeType) continue;

                        val _childElement = _child as Element;
                        val name = _childElement.nodeName;
                        val value = _childElement.firstChild?.nodeValue ?: "";
                        if ("name".equals(name, ignoreCase = true))  //got the real name --> quit the loop
                        {
                            user.displayname = value;
                            break;
                        }
                    }
                }


            }
        }
    }

    companion object
}
