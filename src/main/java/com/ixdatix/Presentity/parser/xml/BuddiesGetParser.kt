/*
 * Applies a buddy list XML response to the buddy service, creating or updating one contact per
 * buddy element along with its telephony device state. parseElement picks one of four
 * version-specific parsers from apiVersion. Each one reads the buddy's id and extension, fetches
 * or creates the contact, then walks the buddy's child elements and maps name, onhook, diverted
 * and info onto the contact and device. Version 6 also reads the mobile number, image hash,
 * monitoring flag, diversion flags and message, while version 3 takes the status text straight
 * from the info body.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice

import org.joda.time.DateTime
import org.w3c.dom.Element

class BuddiesGetParser : ParserBase("BuddiesGetParser") {

    /**
     * Number of buddy elements found by the last parse; it is set before any buddy is processed,
     * so it still counts buddies that a failing parse never reached.
     */
    var buddyCount: Int = 0
        private set

    /**
     * Read once when the parser is created and used to convert every return-date from server time
     * to local time.
     */
    private val utcOffset = PresentitySettings.utcOffset

    override fun parseElement(resp: ParserResult, element: Element) {
        // Branches are tried from the highest version down, so 5.5 goes to the version 5 parser. A
        // version above 3.0 but below 4.0, such as 3.5, matches no branch, and then nothing is
        // parsed and buddyCount keeps its old value.
        when {
            apiVersion >= 6.0 -> parseBuddiesV6(element)
            apiVersion >= 5.0 -> parseBuddiesV5(element)
            apiVersion >= 4.0 -> parseBuddiesV4(element)
            apiVersion <= 3.0 -> parseBuddiesV3(element)
        }

    }



    private fun parseBuddiesV6(element: Element) {
        // getElementsByTagName matches buddy elements at any depth below element, not only direct
        // children.
        val buddies = element.getElementsByTagName("buddy")
        // Captured once, so every buddy's return date is formatted against the same reference
        // time.
        val now = DateTime.now()
        val currentUser = appContext.settings
        val buddyService = appContext.buddyService

        buddyCount = buddies.length

        for (i in 0 until buddies.length) {
            val buddy = buddies.item(i) as Element
            // A missing or non-numeric id throws NumberFormatException, which stops the loop and
            // leaves the later buddies unprocessed.
            val xid = Integer.parseInt(buddy.getAttribute("id"))
            val extension = buddy.getAttribute("extension")
            val contact = buddyService!!.getOrCreateBuddy(xid, extension, "Buddy")!!

            // Every buddy gets the current user's voicemail extension, not a value taken from the
            // XML.
            contact.voicemailExtension = currentUser!!.voicemailExtension
            contact.isBuddy = true

            // getAttribute returns an empty string for a missing attribute, so a buddy without
            // mobile_dialable_number has its previous number overwritten with "".
            contact.mobileDialableNumber = buddy.getAttribute("mobile_dialable_number")

            val device = contact.device
            device?.let {

                it.dialableNumber = buddy.getAttribute("dialable_number")
                // Monitoring stays on only when monitor-failure is exactly "false" in any letter
                // case; a missing attribute gives "" and so switches monitoring off.
                it.shouldBeMonitored = "false".equals(
                    buddy.getAttribute("monitor-failure"), true
                )
            }



            // Unlike the other attributes, image-hash is checked first, so a missing hash keeps
            // the contact's previous value.
            if (buddy.hasAttribute("image-hash")) {
                contact.imageHash = buddy.getAttribute("image-hash")
            }

            val details = buddy.childNodes

            for (j in 0 until details.length) {
                // Stays "" when the detail element has no children; otherwise it holds the first
                // child's node value, which is the text for a plain text body.
                var value: String? = ""
                // Children of a buddy that are not elements, such as whitespace text, are skipped.
                val detail = details.item(j) as? Element ?: continue
                val propertyName = detail.nodeName
                if (detail.hasChildNodes()) {
                    value = detail.firstChild.nodeValue
                }


                when {

                    "name".equals(propertyName, true) -> contact.displayname = value!!

                    // name is matched first and applies even without a device; every other
                    // property is applied only when the contact has a device, and it is ignored
                    // otherwise.
                    device != null ->
                    {
                        // onhook "true" (any case) sets lineState 0 and any other value sets 2.
                        // diverted "true" sets status 2 and any other value sets 1.
                        when {
                            "onhook".equals(propertyName, true) -> device.lineState =
                                if ("true".equals(value, ignoreCase = true)) 0 else 2
                            "diverted".equals(propertyName, true) -> {

                                device.diversionState.status =
                                    (if ("true".equals(value, ignoreCase = true)) 2 else 1).toByte()
                                // With no destination-all attribute, the forwarding address is set
                                // to "".
                                device.forwardingState.forwardingAddress =
                                    detail.getAttribute("destination-all")
                            }
                            "info".equals(propertyName, true) ->
                            {
                                val hvdCodeString = detail.getAttribute("code")

                                // An info element without a code changes nothing. A code that is
                                // not an integer throws NumberFormatException and aborts the rest
                                // of the parse.
                                if (hvdCodeString.isNotEmpty()
                                ) {
                                    val hvdCode = (hvdCodeString).toInt()

                                    device.diversionState.hvdCode.id = hvdCode
                                    // A missing or non-numeric flag attribute gives 0; for example
                                    // flag="x" gives 0 and flag="4" gives 4.
                                    device.diversionState.flags =
                                        detail.getAttribute("flag").toIntOrNull()?:0
                                    device.diversionState.message =
                                        detail.getAttribute("message")

                                    val returnTime = detail.getAttribute("return-date")

                                    // The name and status text are refreshed only when a return
                                    // date is present; otherwise the values from an earlier parse
                                    // stay on the device.
                                    if (returnTime.isNotEmpty()) {
                                        val localReturnTime =
                                            DateHelper.convertFromServerTimeToLocalTime(
                                                returnTime,
                                                utcOffset
                                            )
                                        val returnDateString: String =
                                            DateHelper.getBuddyDateString(
                                                appContext,
                                                now,
                                                localReturnTime
                                            )
                                        var hvdName = DiversionInfo.getNameFromHvdCode(
                                            appContext,
                                            hvdCode
                                        )
                                        // A non-empty text body overrides the name derived from the code
                                        if (detail.firstChild?.nodeValue .orEmpty().isNotEmpty()) hvdName = detail.firstChild.nodeValue

                                        device.diversionState.hvdCode.name = hvdName
                                        // The name and date string are joined with no separator,
                                        // so any spacing has to come from the string
                                        // getBuddyDateString returns.
                                        device.diversionState.statusText =
                                            hvdName + returnDateString
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as version 6, but it does not read the mobile number, image hash, monitoring flag,
     * diversion flags, message or text override, and each property branch checks the device on its
     * own.
     */
    private fun parseBuddiesV5(element: Element) {

        val buddies = element.getElementsByTagName("buddy")
        val now = DateTime.now()
        val currentUser = appContext.settings
        val buddyService = appContext.buddyService

        buddyCount = buddies.length

        for (i in 0 until buddies.length) {
            val buddy = buddies.item(i) as Element
            val xid = Integer.parseInt(buddy.getAttribute("id"))
            val extension = buddy.getAttribute("extension")
            val contact = buddyService!!.getOrCreateBuddy(xid, extension, "Buddy")!!

            contact.voicemailExtension = currentUser!!.voicemailExtension
            contact.isBuddy = true

            val device = contact.device

            device?.let {

                it.dialableNumber = buddy.getAttribute("dialable_number")
            }


            val details = buddy.childNodes

            for (j in 0 until details.length) {
                val detail = details.item(j) as? Element ?: continue
                val propertyName = detail.nodeName
                // An element with no children yields "", so an empty name tag clears the display
                // name.
                val value = if (detail.hasChildNodes()) detail.firstChild.nodeValue else ""

                when {
                    "name".equals(propertyName, true) -> contact.displayname = value

                    "onhook".equals(propertyName, true) -> device?.let {
                        device.lineState =
                            if ("true".equals(value, ignoreCase = true)) 0 else 2
                    }
                    "diverted".equals(propertyName, true) -> device?.let {

                        device.diversionState.status =
                            (if ("true"
                                    .equals(value, ignoreCase = true)
                            ) 2 else 1).toByte()
                        device.forwardingState.forwardingAddress =
                            detail.getAttribute("destination-all")
                    }
                    "info".equals(propertyName, true) -> device?.let {
                        // A code attribute that is present but not numeric makes toInt throw and
                        // ends the parse.
                        val hvd_code = detail.getAttribute("code")
                        if (hvd_code.isNotEmpty()
                        ) {
                            val hvdcode = hvd_code.toInt()

                            it.diversionState.hvdCode.id = hvdcode

                            val returnDate = detail.getAttribute("return-date")

                            // Without a return-date, only the code id is updated, and the previous
                            // name and status text remain.
                            if (returnDate.isNotEmpty()) {
                                val localReturnDate =
                                    DateHelper.convertFromServerTimeToLocalTime(
                                        returnDate,
                                        utcOffset
                                    )
                                val returnDateString: String = DateHelper.getBuddyDateString(
                                    appContext,
                                    now,
                                    localReturnDate
                                )
                                val hvdName = DiversionInfo.getNameFromHvdCode(
                                    appContext,
                                    hvdcode
                                )

                                device.diversionState.hvdCode.name = hvdName
                                device.diversionState.statusText = hvdName + returnDateString
                            }
                        }


                    }

                }
            }
        }
    }

    /**
     * Same as version 5, except that the forwarding address comes from the otherPartyNumber-all
     * attribute instead of destination-all.
     */
    private fun parseBuddiesV4(element: Element) {

        val currentUser = appContext.settings
        val buddyService = appContext.buddyService

        val now = DateTime.now()

        val buddies = element.getElementsByTagName("buddy")

        buddyCount = buddies.length

        // Declared outside the loop but reassigned from each contact, so a buddy never sees the
        // previous buddy's device.
        var device: TelephonyManagerDevice?


        for (i in 0 until buddies.length) {
            val buddy = buddies.item(i) as Element


            val xid = Integer.parseInt(buddy.getAttribute("id"))
            val extension = buddy.getAttribute("extension")
            val contact = buddyService!!.getOrCreateBuddy(xid, extension, "Buddy")!!
            device = contact.device
            contact.voicemailExtension = currentUser!!.voicemailExtension
            contact.isBuddy = true

            device?.let{
                it.dialableNumber = buddy.getAttribute("dialable_number")
            }


            val details = buddy.childNodes

            for (j in 0 until details.length) {
                val detail = details.item(j) as? Element ?: continue
                val propertyName = detail.nodeName
                val value = if (detail.hasChildNodes()) detail.firstChild.nodeValue else ""

                when {
                    "name".equals(propertyName, true) -> contact.displayname = value
                    "onhook".equals(propertyName, true) -> device?.let {
                        it.lineState = if ("true".equals(value, ignoreCase = true))
                        0
                else 2
                }
                "diverted".equals(propertyName, true) -> device?.let {
                    it.diversionState.status =
                    (if ("true"
                        .equals(value, ignoreCase = true)
                    ) 2 else 1).toByte()
                    // A missing otherPartyNumber-all attribute sets the address to "".
                    it.forwardingState.forwardingAddress =
                    detail.getAttribute("otherPartyNumber-all")

                }
                "info".equals(propertyName, true) -> device?.let {
                    val hvd_code = detail.getAttribute("code")
                    if (hvd_code.isNotEmpty()
                    ) {
                        val hvdcode = hvd_code.toInt()

                        it.diversionState.hvdCode.id = hvdcode

                        val returnDate = detail.getAttribute("return-date")

                        if (returnDate.isNotEmpty()) {
                            val localReturnDate =
                                DateHelper.convertFromServerTimeToLocalTime(
                                    returnDate,
                                    utcOffset
                                )
                            val returnDateString: String = DateHelper.getBuddyDateString(
                                appContext,
                                now,
                                localReturnDate
                            )
                            val hvdName = DiversionInfo.getNameFromHvdCode(appContext, hvdcode)

                            it.diversionState.hvdCode.name = hvdName
                            it.diversionState.statusText = hvdName + returnDateString
                        }


                    }
                }

            }
            }
        }
    }




    /**
     * The oldest format: info carries no code, so no hvdCode is set, and diverted sets no
     * forwarding address.
     */
    private fun parseBuddiesV3(element: Element)
    {


        val currentUser = appContext.settings
        val buddyService = appContext.buddyService

        val now = DateTime.now()

        val buddies = element.getElementsByTagName("buddy")

        buddyCount = buddies.length

        var device:TelephonyManagerDevice?

        for (i in 0 until buddies.length) {
            val buddy = buddies.item(i) as Element


            val xid = Integer.parseInt(buddy.getAttribute("id"))
            val extension = buddy.getAttribute("extension")
            val contact = buddyService!!.getOrCreateBuddy(xid, extension, "Buddy")!!
            device = contact.device

            contact.voicemailExtension = currentUser!!.voicemailExtension
            contact.isBuddy = true

            device?.let {

                it.dialableNumber = buddy.getAttribute("dialable_number")
            }

            val details = buddy.childNodes

            for (j in 0 until details.length) {
                val detail = details.item(j) as? Element ?: continue
                val propertyName = detail.nodeName
                val value = if (detail.hasChildNodes()) detail.firstChild.nodeValue else ""

                when {
                    "name".equals(propertyName, true) -> contact.displayname = value
                    "onhook".equals(propertyName, true) -> device?.let {
                        it.lineState = if ("true".equals(value, ignoreCase = true))
                        0
                else 2
            }
        "diverted".equals(propertyName, true) -> device?.let {

                    it.diversionState.status =
                        (if ("true".equals(value, ignoreCase = true)) 2 else 1).toByte()
            }
            "info".equals(propertyName, true) ->device?.let {
                val diversionState = it.diversionState
                // The info body text becomes the status text as it is, with "" for an empty
                // element, and the formatted return date is appended to it when present.
                diversionState.statusText = value

                val returnDate = detail.getAttribute("return-date")
                if (returnDate.isNotEmpty()) {
                    val localReturnDate =
                        DateHelper.convertFromServerTimeToLocalTime(returnDate, utcOffset)
                    val returnDateString: String = DateHelper.getBuddyDateString(
                        appContext,
                        now,
                        localReturnDate
                    )
                    val tmp = diversionState
                    // Appends to the text set just above, so the result is the info text followed
                    // directly by the date string.
                    tmp.statusText=tmp.statusText + returnDateString
                }
            }
        }
            }


        }
    }

    companion object
}
