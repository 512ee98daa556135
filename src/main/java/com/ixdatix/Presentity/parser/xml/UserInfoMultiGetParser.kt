/*
 * Updates users in the user registry from a userinfos response. Each userinfo element is matched
 * to an existing user, or creates one, by id and extension, and then the user's name, email,
 * buddy, status and voicemail fields are overwritten. The dialable number, diverted state and
 * active_ic absence details are written only when the user has a device. Settings supply the
 * voicemail extension applied to each user and the UTC offset used to convert return dates.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.parser.ParserResult
import org.joda.time.DateTime
import org.w3c.dom.Element

/**
 * Get user information for one or multiple buddies.
 */
class UserInfoMultiGetParser : ParserBase("UserInfoMultiGetParser") {

    /**
     * Method that is called for each element in main document.
     *
     * @param element DOM Element of a main document.
     */
    override fun parseElement(resp: ParserResult, element: Element) {
        // There should be only one item of 'userinfos' element in main document node.
        if ("userinfos".equals(element.nodeName, ignoreCase = true)) {
            val context = appContext
            val settings = context.settings
            val userRegistry = context.userRegistry
            // The offset is read once before the loop and used for every return-date conversion.
            val utcOffset = settings.utcOffset
            val bufferNodeList = element.getElementsByTagName("userinfo")
            val len = bufferNodeList.length

            for (i in 0 until len) {
                val ce = bufferNodeList.item(i) as Element
                var attributeValue = ce.getAttribute("id")
                // Integer.parseInt throws NumberFormatException on a missing or non-numeric id,
                // which stops processing of the remaining userinfo elements.
                val userId = Integer.parseInt(attributeValue)
                attributeValue = ce.getAttribute("extension")
                val user = userRegistry.getOrCreateUser("BuddyDetails", userId, attributeValue)
                user.device?.let { device ->
                    attributeValue = ce.getAttribute("dialable_number")
                    device.dialableNumber = attributeValue
                }

                attributeValue = ce.getAttribute("firstname")
                user.setFirstname(attributeValue)
                attributeValue = ce.getAttribute("lastname")
                user.setSurname(attributeValue)
                attributeValue = ce.getAttribute("email")
                user.email = attributeValue
                attributeValue = ce.getAttribute("buddy")
                user.isBuddy = "true".equals(attributeValue, ignoreCase = true)
                attributeValue = ce.getAttribute("status-info")
                user.status = attributeValue

                // From version 8.0 on, the voicemail-user attribute decides, so a missing
                // attribute in such documents means false.
                user.isVoicemailUser = if (documentVersion >= 8.0) {
                    attributeValue = ce.getAttribute("voicemail-user")
                    "true".equals(attributeValue, ignoreCase = true)
                } else {
                    // If version indicates that there is no attribute then declare user to have
                    // a voicemail box attached.
                    true
                }
                user.voicemailExtension = settings.voicemailExtension

                val xnums = ce.getElementsByTagName("diverted")
                // Only the first diverted element counts. Its text "true", in any case, yields
                // status 2 and anything else yields 1; destination-all is stored even when it is
                // empty.
                if (xnums.length > 0) {
                    val n = xnums.item(0) as Element
                    user.device?.let { device ->
                        // 2 when diverted, 1 otherwise
                        device.diversionState.status =
                            if ("true".equals(n.textContent, ignoreCase = true))
                                2
                            else 1
                        attributeValue = n.getAttribute("destination-all")
                        device.forwardingState.forwardingAddress = attributeValue
                    }
                }
                // active_ic
                val anums = ce.getElementsByTagName("active_ic")
                if (anums.length > 0) {
                    // Fill forwarding state info
                    val bn = anums.item(0) as Element
                    val diversionInfoParams = user.device?.diversionState
                    // All of this is skipped when the user has no device, leaving the previous
                    // diversion state in place.
                    diversionInfoParams?.let { state ->
                        attributeValue = bn.getAttribute("code")
                        // Unlike the other numeric fields in this file, code and flag use toInt,
                        // so a missing or non-numeric value throws NumberFormatException.
                        val hvdCodeId = attributeValue.toInt()
                        state.hvdCode.id = hvdCodeId
                        val hvdCodeName = DiversionInfo.getNameFromHvdCode(appContext, hvdCodeId)
                        state.hvdCode.name = hvdCodeName
                        attributeValue = bn.getAttribute("flag")
                        state.flags = attributeValue.toInt()
                        attributeValue = bn.getAttribute("return-date")
                        // Without a return-date, the element text becomes the status text. With
                        // one, the server time is shifted by the settings UTC offset and formatted
                        // relative to the current time.
                        if (attributeValue == null || attributeValue.isEmpty()) {
                            attributeValue = bn.textContent
                            state.statusText = attributeValue
                        } else {
                            // The user is inactive until the given time
                            val timeInfo = DateHelper.convertFromServerTimeToLocalTime(attributeValue, utcOffset)
                            val dateStr = DateHelper.getBuddyDateString(appContext, DateTime.now(), timeInfo)
                            // Inactive until the given time
                            state.statusText = "$hvdCodeName$dateStr"
                        }
                    }
                }
            }
        }
    }

    companion object
}
