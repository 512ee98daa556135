/*
 * Turns a <call_history> XML element into CallHistoryInfo records, one per <call> element found
 * below it, and appends them to the list exposed through callHistory. Attributes on <call_history>
 * itself decide whether the group-only fields of every call are read: answering party, wait time
 * and reservation. Each call's server time is shifted by the configured UTC offset. It is then
 * stored twice: as a long formatted string, and as a short string relative to one "now" taken per
 * parse. The list is never cleared, so records from repeated parseElement calls accumulate.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.callhistory.CallHistoryInfo
import com.ixdatix.Presentity.parser.ParserResult
import org.joda.time.DateTime
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class CallHistoryGetParser : ParserBase(CallHistoryGetParser::class.java.simpleName) {

    /**
     * Set again on each <call_history> parse from its address-type attribute; only the exact,
     * case-sensitive value "group" turns it on.
     */
    private var isAddressTypeGroup : Boolean = false
    /**
     * Read once when the parser is constructed, so later changes to the setting do not affect this
     * instance.
     */
    private var utcOffset : Int = PresentitySettings.utcOffset
    private val callHistoryList = ArrayList<CallHistoryInfo>()
    private var historyTarget: String = ""

    /**
     * Returns the backing list itself, so a caller holding it also sees records appended by later
     * parses.
     */
    val callHistory: List<CallHistoryInfo>
        get() {
            return callHistoryList
        }

    override fun parseElement(resp: ParserResult, element: Element) {
        if ("call_history".equals(element.nodeName, ignoreCase=true)) {
            // getElementsByTagName matches <call> elements at any depth below <call_history>, in
            // document order.
            var callHistoryNodes: NodeList = element.getElementsByTagName("call")
            val numNodes = callHistoryNodes.length
            var i = 0
            val fmt = DateHelper.DEFAULT_LONG_DATE_TIME
            // Taken once so all short date strings in one response are relative to the same
            // instant.
            val now = DateTime.now()
            /* Get the "address" attribute value of a <call_history> tag */
            historyTarget = if (element.hasAttribute("address")) (element.getAttribute("address")) else ""
            /* Get the "address-type" attribute value of a <call_history> tag */
            isAddressTypeGroup = "group" == (if (element.hasAttribute("address-type")) (element.getAttribute("address-type")) else "")
            while (i < numNodes) {
                val callHistoryNode = callHistoryNodes.item(i)
                if (callHistoryNode.nodeType != Node.TEXT_NODE) {
                    val callhistEl = callHistoryNode as Element
                    val preparedCallRecord = CallHistoryInfo()
                    // The id attribute must hold a number; getAttribute gives an empty string when
                    // it is absent, and toInt then throws NumberFormatException.
                    preparedCallRecord.id = callhistEl.getAttribute("id").toInt()
                    val typeAttribute = callhistEl.getAttribute("type")
                    // Type codes, compared ignoring case: outbound 2, inbound 1, voicemail 3. Any
                    // other value leaves type at whatever CallHistoryInfo starts with.
                    if ("outbound".equals(typeAttribute, ignoreCase = true)) {
                        preparedCallRecord.type = 2
                    } else if ("inbound".equals(typeAttribute, ignoreCase = true)) {
                        preparedCallRecord.type = 1
                    } else if ("voicemail".equals(typeAttribute, ignoreCase = true)) {
                        preparedCallRecord.type = 3
                    }
                    // Only "true" in any letter case marks the call missed; an absent or different
                    // value gives false.
                    preparedCallRecord.isMissed = "true".equals(callhistEl.getAttribute("missed"), true)
                    val dateTimeString = callhistEl.getAttribute("time")
                    // The time attribute is converted with this.utcOffset before both the long and
                    // the short strings are built from it.
                    val parsedTime = DateHelper.convertFromServerTimeToLocalTime(dateTimeString, this.utcOffset)
                    val formattedTime = parsedTime.toString(fmt)
                    val timeShort = DateHelper.getShortDateTimeStringFromUtcString2(appContext, now, parsedTime)
                    preparedCallRecord.dateGenerated = formattedTime
                    preparedCallRecord.dateGeneratedShort = timeShort
                    val durationString = callhistEl.getAttribute("duration")
                    // An empty or absent duration means 0; duration="95" gives 95.
                    preparedCallRecord.duration = if (durationString.isEmpty()) 0 else durationString.toInt()
                    val callVoiceMailIdString = callhistEl.getAttribute("vm-id")
                    preparedCallRecord.messageId = if (callVoiceMailIdString.isEmpty()) 0 else callVoiceMailIdString.toInt()
                    val hvdReasonString = callhistEl.getAttribute("hvd-reason")
                    // An absent hvd-reason becomes -1, keeping "no reason" apart from a reason
                    // code of 0.
                    preparedCallRecord.hvdReason = if (hvdReasonString.isEmpty()) -1 else hvdReasonString.toInt()
                    val otherPartyNumber = callhistEl.getAttribute("other-party")
                    preparedCallRecord.otherPartyNumber = otherPartyNumber
                    val otherPartyName = callhistEl.getAttribute("other-party-name")
                    preparedCallRecord.otherPartyName = otherPartyName
                    val dialableNumber = callhistEl.getAttribute("dialable-number")
                    preparedCallRecord.dialableNumber = dialableNumber
                    val completaryNumber = callhistEl.getAttribute("cmp-num")
                    preparedCallRecord.completaryNumber = completaryNumber
                    val completaryName = callhistEl.getAttribute("cmp-num-name")
                    preparedCallRecord.completaryName = completaryName
                    // Group-only fields: absent text attributes become empty strings. wait-time
                    // falls back to 0 and tag-userid to -1 when absent or non-numeric, so
                    // wait-time="abc" gives 0.
                    if (isAddressTypeGroup) {
                        preparedCallRecord.answeredByAddress = if (callhistEl.hasAttribute("answeredby-address")) callhistEl.getAttribute("answeredby-address") else ""
                        preparedCallRecord.answeredByName = if (callhistEl.hasAttribute("answeredby-name")) callhistEl.getAttribute("answeredby-name") else ""
                        preparedCallRecord.waitTime = if (callhistEl.hasAttribute("wait-time")) callhistEl.getAttribute("wait-time").toIntOrNull()?:0 else 0
                        preparedCallRecord.reservedByName = if (callhistEl.hasAttribute("tag-name")) callhistEl.getAttribute("tag-name") else ""
                        preparedCallRecord.reservedByUserId = if (callhistEl.hasAttribute("tag-userid")) callhistEl.getAttribute("tag-userid").toIntOrNull()?: -1 else -1
                    }
                    this.callHistoryList.add(preparedCallRecord)
                }
                ++i
            }
        }
    }
}
