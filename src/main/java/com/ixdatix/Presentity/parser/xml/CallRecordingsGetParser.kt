/*
 * Converts a <callrecordings> element into CallRecordingInfo objects, one per <callrecording>
 * element below it, and appends each to the list returned by getRecordings. parseCallRecording
 * reads the id and history id from attributes. It then walks the element's direct children and
 * copies the text of recognised child elements into fields. Creation dates are shifted by the
 * configured UTC offset and stored twice: as a string with a numeric zone offset, and as a short
 * string relative to a "now" fixed when the parser was created. The list is never cleared between
 * parses.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.callhistory.CallRecordingInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.parser.ParserResult
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class CallRecordingsGetParser : ParserBase(CallRecordingsGetParser::class.java.simpleName) {

    private val _recordings = ArrayList<CallRecordingInfo>()
    /**
     * Captured at construction and used for every recording this instance converts.
     */
    private val _utcOffset = PresentitySettings.utcOffset
    /**
     * Fixed when the parser is constructed, not per parse, so the short dates from a long-lived
     * instance are relative to that moment.
     */
    private val now = DateTime.now()
    /**
     * The pattern ends with a numeric zone offset such as +0200 after the seconds.
     */
    private val fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")

    fun getRecordings(): List<CallRecordingInfo> = _recordings

    override fun parseElement(resp: ParserResult, element: Element) {

        var callrecordingNodes: NodeList
        var callRecordingNode: CallRecordingInfo

        if ("callrecordings".equals(element.nodeName, ignoreCase=true)) {
            callrecordingNodes = element.getElementsByTagName("callrecording")
            val numNodes = callrecordingNodes.length
            var i = 0
            while (i < numNodes) {
                val rnode = callrecordingNodes.item(i)
                if (rnode.nodeType != Node.TEXT_NODE) {
                    callRecordingNode = parseCallRecording(rnode as Element)
                    _recordings.add(callRecordingNode)
                }
                ++i
            }
        }
    }

    fun parseCallRecording(recordingElement: Element): CallRecordingInfo {
        val preparedCallRecord = CallRecordingInfo()

        val cattrs = recordingElement.attributes
        // getNamedItem returns null for a missing attribute, so id must be present, and its value
        // must be numeric for toInt.
        val recordingId = cattrs.getNamedItem("id").nodeValue
        preparedCallRecord.id = recordingId.toInt()

        val callHistoryIdString = cattrs.getNamedItem("call_history_id").nodeValue
        // An empty call_history_id leaves historyId at its default.
        if (callHistoryIdString.isNotEmpty()) {
            preparedCallRecord.historyId = callHistoryIdString.toInt()
        }

        val crChildList = recordingElement.childNodes
        /* Go over this <callrecording>'s children */
        val listCount = crChildList.length
        // Uses childNodes, so only direct children are read, unlike the descendant search for
        // <callrecording>. Text nodes, such as whitespace between tags, are skipped.
        for (i in 0 until listCount) {
            val crChildNode = crChildList.item(i)
            if (crChildNode.nodeType != Node.TEXT_NODE) {
                val crchildel = crChildNode as Element
                val nodename = crchildel.nodeName
                if ("status".equals(nodename, ignoreCase = true) && crchildel.hasChildNodes()) {
                    // An empty <status/> leaves the default in place.
                    val rStatusStr =  crchildel.firstChild.nodeValue
                    // Status text must be numeric or toInt throws; for example, 2 is stored as 2.
                    val rStatusVal = rStatusStr.toInt()
                    // Status 3 is reported as 0
                    preparedCallRecord.status = if (rStatusVal == 3) 0 else rStatusVal
                } else if ("ani".equals(nodename, ignoreCase = true)) {
                    if (crchildel.hasChildNodes()) {
                        preparedCallRecord.ani =  crchildel.firstChild.nodeValue
                    }
                } else if ("dialable_number".equals(nodename, ignoreCase = true)) {
                    if (crchildel.hasChildNodes())
                        preparedCallRecord.dialableNumber =  crchildel.firstChild.nodeValue
                } else if ("length".equals(nodename, ignoreCase = true)) {
                    if (crchildel.hasChildNodes())
                        preparedCallRecord.length = crchildel.firstChild.nodeValue.toInt()
                } else if ("sender".equals(nodename, ignoreCase = true)) {
                    /* Forwarder name without surrounding whitespace */
                    if (crchildel.hasChildNodes()) {
                        val value =  crchildel.firstChild.nodeValue
                        // Trimming with it <= ' ' strips spaces and ASCII control characters from
                        // both ends, so "  desk\n" becomes "desk".
                        preparedCallRecord.forwarderName = value.trim { it <= ' ' }
                    }
                } else if ("date_created".equals(nodename, ignoreCase = true)) {
                    if (crchildel.hasChildNodes()) {
                        val recdateStr =  crchildel.firstChild.nodeValue
                        // The date text is converted with _utcOffset. It is formatted with fmt for
                        // dateCreated and made relative to now for dateCreatedShort.
                        val parsedTime = DateHelper.convertFromServerTimeToLocalTime(recdateStr,this._utcOffset)
                        val timeShort = DateHelper.getShortDateTimeStringFromUtcString2(appContext, now, parsedTime)
                        val formattedTime = parsedTime.toString(fmt)
                        preparedCallRecord.dateCreated = formattedTime
                        preparedCallRecord.dateCreatedShort = timeShort
                    }
                } else if ("note".equals(nodename, ignoreCase = true)) {
                    if (crchildel.hasChildNodes()) {
                        val noteStr =  crchildel.firstChild.nodeValue
                        // An empty note is skipped, so note keeps its default.
                        if (noteStr.isNotEmpty()) {
                            preparedCallRecord.note = noteStr
                        }
                    }
                } else if ("transscript".equals(nodename, ignoreCase = false)) {
                    if (crchildel.hasChildNodes()) {
                        val transcriptStr =  crchildel.firstChild.nodeValue
                        if (transcriptStr.isNotEmpty()) {
                            preparedCallRecord.transscript = transcriptStr
                            // lcid is read only when the transcript text is non-empty; a missing
                            // or non-numeric lcid leaves transscriptLcid unchanged.
                            val toBeLcid = crchildel.getAttribute("lcid")
                            toBeLcid.toIntOrNull()?.let {
                                preparedCallRecord.transscriptLcid = it
                            }
                        }
                    }
                }
            }
        }
        // Fields with no matching child keep CallRecordingInfo's defaults, and a later duplicate
        // child element overwrites an earlier one.
        return preparedCallRecord
    }
}
