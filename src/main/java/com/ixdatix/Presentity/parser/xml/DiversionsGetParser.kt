/*
 * Turns a "current_ic" element into DiversionInfo objects, one for each "ic" element inside it.
 * Each one is built from its attributes and child elements through DiversionInfo.Builder. Start
 * and end times are converted from local time to UTC, and each description is worked out against
 * one shared "now". Built diversions are appended to the list with active ones first, and the list
 * is never cleared, so several "current_ic" elements accumulate. totalDiversions holds the
 * server's reported count, while downloadedDiversions counts what was actually parsed.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.diversion.DiversionSource
import com.ixdatix.Presentity.diversion.FutureDiversionInfo
import com.ixdatix.Presentity.parser.ParserResult
import org.joda.time.DateTime
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.util.Locale

class DiversionsGetParser : ParserBase("DiversionsGetParser") {

    companion object {}

    var totalDiversions: Int = 0
        private set

    /**
     * Computed on every read from the list's current size.
     */
    val downloadedDiversions get() = _diversions.size

    private val _diversions = mutableListOf<DiversionInfo>()
    val diversions: List<DiversionInfo> get() = _diversions
    /**
     * Read once when the parser is created, so later settings changes do not reach this instance.
     */
    private val _utcOffset = PresentitySettings.utcOffset

    override fun parseElement(resp: ParserResult, element: Element) {
        if ("current_ic".equals(element.nodeName, true)) {
            // Taken once so every description in this element is worked out against the same base
            // time.
            val now = DateTime.now()

            val totalDiversions = element.getAttribute("total")
            // A missing "total" attribute reads as an empty string and keeps the previous total; a
            // non-numeric one makes toInt throw.
            if (totalDiversions.any()) {
                this.totalDiversions = totalDiversions.toInt()
            }

            // getElementsByTagName returns matching descendants at any depth in document order,
            // not only direct children.
            val children = element.getElementsByTagName("ic")

            val activeDiversions = mutableListOf<DiversionInfo>()
            val inactiveDiversions = mutableListOf<DiversionInfo>()


            // Parse all diversions
            var nChildren = children.length
            for (i in 0 until nChildren) {
                val diversionBuilder = DiversionInfo.Builder()

                val child = children.item(i)
                if (child.nodeType == Node.TEXT_NODE) {
                    continue
                }

                val diversionTag = child as Element

                val id = diversionTag.getAttribute("id")
                // A missing or non-numeric id throws NumberFormatException and aborts the rest of
                // the element.
                diversionBuilder.id = id.toInt()

                // Only a case-insensitive "true" sets these flags; a missing attribute reads as
                // empty and gives false.
                diversionBuilder.isRemovable = "true".equals(diversionTag.getAttribute("delete"), true)
                diversionBuilder.isModifiable = "true".equals(diversionTag.getAttribute("modify"), true)
                val isActive = "true".equals(diversionTag.getAttribute("active"), true)
                diversionBuilder.isActive = isActive

                val subChildren = diversionTag.childNodes
                val nSubchildren = subChildren.length
                for (j in 0 until nSubchildren) {
                    val subChild = subChildren.item(j)
                    if (subChild.nodeType == Node.TEXT_NODE) {
                        continue
                    }

                    val sub = subChild as Element
                    // Tags are lower-cased here and then compared case-sensitively to lower-case
                    // names, so matching ignores the case used in the XML.
                    val tag = sub.nodeName.lowercase(Locale.ROOT)

                    when {
                        "code".equals(tag, false) && sub.hasChildNodes() -> {
                            // A non-numeric code throws NumberFormatException.
                            diversionBuilder.reasonId = sub.firstChild.nodeValue.toInt()
                        }
                        "name".equals(tag, false) && sub.hasChildNodes() -> {
                            diversionBuilder.name = sub.firstChild.nodeValue
                        }
                        "date_start".equals(tag, false) && sub.hasChildNodes() -> {
                            val localtime = sub.firstChild.nodeValue
                            // Dates arrive in server local time and are shifted to UTC with the
                            // stored offset before being handed to the builder.
                            val utctime = DateHelper.getUtcTimeFromLocalTime(localtime, _utcOffset)

                            diversionBuilder.setFromDateString(utctime)
                        }
                        "date_end".equals(tag, false) && sub.hasChildNodes() -> {
                            val localtime = sub.firstChild.nodeValue
                            val utctime = DateHelper.getUtcTimeFromLocalTime(localtime, _utcOffset)

                            diversionBuilder.setEndDateString(utctime)
                        }
                        "phone_open".equals(tag, false) -> {
                            if (sub.hasChildNodes()) {
                                val nodeValue = sub.firstChild.nodeValue
                                diversionBuilder.isOpenPhone = "true".equals(nodeValue, true)
                            }
                        }
                        "source".equals(tag, false) -> {
                            val strId = sub.getAttribute("id")
                            // A missing or non-numeric source id falls back to 1 before being
                            // passed to sanitizedId.
                            val id = strId.toIntOrNull() ?: 1
                            diversionBuilder.source = DiversionSource.sanitizedId(id)
                        }
                        "redirect_number".equals(tag, false) -> {
                            if (sub.hasChildNodes()) {
                                val destination = sub.firstChild.nodeValue
                                diversionBuilder.destination = destination
                            }
                        }
                        "flags".equals(tag, false) -> {
                            // The ufn and nwd attributes are read even from an empty flags
                            // element; the text value defaults to 0 when it is not a number.
                            diversionBuilder.isContinuos = "true".equals(sub.getAttribute("ufn"), true)
                            diversionBuilder.isUntilNextWorkingDay = "true".equals(sub.getAttribute("nwd"), true)

                            if (sub.hasChildNodes()) {
                                val flags = sub.firstChild.nodeValue
                                diversionBuilder.flags = flags.toIntOrNull() ?: 0
                            }
                        }
                        "message".equals(tag, false) -> {
                            if (sub.hasChildNodes()) {
                                val message = sub.firstChild.nodeValue
                                diversionBuilder.message = message
                            }
                        }
                        "call_profile".equals(tag, false) -> {
                            if (sub.hasChildNodes()) {
                                val profileIdentifier = sub.firstChild.nodeValue
                                diversionBuilder.callProfileId = profileIdentifier
                            }
                        }
                    }
                }

                val callForward = diversionBuilder.apply {
                    // The description is set after all children are read, so fromDate, endDate and
                    // isContinuos are already filled in, whatever order the child elements came
                    // in.
                    description = FutureDiversionInfo.extractDateString(
                        context = appContext,
                        calcBaseDate = now,
                        from = fromDate,
                        to = endDate,
                        noExpiry = isContinuos)
                }
                // Splitting into two lists keeps document order within the active group and within
                // the inactive group.
                if (isActive) {
                    activeDiversions.add(callForward.build())
                } else {
                    inactiveDiversions.add(callForward.build())
                }
            }

            // Active diversions are listed before inactive ones
            _diversions.addAll(activeDiversions)
            // For example, ic elements A inactive, B active and C inactive end up appended as B,
            // A, C.
            _diversions.addAll(inactiveDiversions)
        }
    }
}
