/*
 * Builds Schedule objects from a schemas response. Each schema element becomes one Schedule: its
 * weekday children become a seven-slot workday flag array, and its close children become
 * ScheduledBreak entries. Schedules marked as templates go to template and all others are appended
 * to schedules, so callers read both properties after parsing. The list is not cleared between
 * calls, so reusing one instance across documents accumulates schedules.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.scheduling.Schedule
import com.ixdatix.Presentity.scheduling.ScheduledBreak
import org.w3c.dom.Element

class SchedulesGetParser : ParserBase("ScheduleGetParser") {
    val schedules = mutableListOf<Schedule>()

    /* utc offset from the settings */
    private val utcOffset = PresentitySettings.getUtcOffset()

    /**
     * Holds the last schema whose template attribute is "1", so a later template replaces an
     * earlier one; it stays null if no template is present.
     */
    var template: Schedule? = null
        private set

    override fun parseElement(resp: ParserResult, element: Element) {

        // There should be only one item of 'schemas' element in document node.
        if ("schemas".equals(element.tagName, true)) {
            parseSchemaElements(element)
        }
    }

    /**
     * Walks every schema descendant of the schemas element, because getElementsByTagName searches
     * the whole subtree in document order, and fills one Schedule per schema from its attributes
     * and nested elements.
     */
    private fun parseSchemaElements(element: Element) {
        val app = PresentityApplication.instance()
        val schemasList = element.getElementsByTagName("schema")
        val itemCount = schemasList.length

        for (i in 0 until itemCount) {
            val schemaElement = schemasList.item(i) as Element
            val schedule = Schedule()
            // The template flag compares case-insensitively with "1", so "0", any other value or a
            // missing attribute (an empty string in DOM) all give false.
            val isTemplate = "1".equals(schemaElement.getAttribute("template"), true)
            schedule.isTemplate = isTemplate
            var attributeValue = schemaElement.getAttribute("open")
            schedule.workdayStarts = attributeValue ?: ""
            attributeValue = schemaElement.getAttribute("close")
            schedule.workdayEnds = attributeValue ?: ""
            attributeValue = schemaElement.getAttribute("id")
            schedule.id = attributeValue
            attributeValue = schemaElement.getAttribute("order")
            // A missing or non-numeric order becomes 0; for example, order="3" gives 3 and
            // order="x" gives 0.
            schedule.order = attributeValue.toIntOrNull() ?: 0
            schedule.updateDisplayName(app.applicationContext)
            // Templates get an empty description whatever their name attribute holds.
            schedule.description =
                if (schedule.isTemplate) ""
                else schemaElement.getAttribute("name")
            schedule.active = "1".equals(schemaElement.getAttribute("active"), true)
            schedule.inherited = "1".equals(schemaElement.getAttribute("inherited"), true)
            attributeValue = schemaElement.getAttribute("pabx-code")
            // An absent or non-numeric pabx-code becomes -1, and that id is still looked up; a
            // null code name falls back to an empty string.
            val id = attributeValue.toIntOrNull() ?: -1
            schedule.pabxCodeId = id
            schedule.pabxCodeName = app.getHvdCodeName(id) ?: ""
            attributeValue = schemaElement.getAttribute("flags")
            schedule.flags = attributeValue.toIntOrNull() ?: 0
            attributeValue = schemaElement.getAttribute("redirect-number")
            schedule.redirectNumber = attributeValue
            attributeValue = schemaElement.getAttribute("call-profile-id")
            schedule.callProfileId = attributeValue
            //<weekdays>
            val weekdayElements = schemaElement.getElementsByTagName("weekday")
            // Each recognised weekday id sets one slot, with Monday at index 0 through Sunday at
            // 6; unknown ids are ignored, and days not listed keep their initial value.
            for (n in 0 until weekdayElements.length) {
                val dayElement = weekdayElements.item(n) as Element
                val dayCode = dayElement.getAttribute("id")
                when {
                    "mon".equals(dayCode, true) -> schedule.workdays[0] = true
                    "tue".equals(dayCode, true) -> schedule.workdays[1] = true
                    "wed".equals(dayCode, true) -> schedule.workdays[2] = true
                    "thu".equals(dayCode, true) -> schedule.workdays[3] = true
                    "fri".equals(dayCode, true) -> schedule.workdays[4] = true
                    "sat".equals(dayCode, true) -> schedule.workdays[5] = true
                    "sun".equals(dayCode, true) -> schedule.workdays[6] = true
                }
            }
            // <close> items
            val closeElements = schemaElement.getElementsByTagName("close")
            // These are nested close elements describing breaks, which are distinct from the
            // schema's own close attribute read above.
            for (n in 0 until closeElements.length) {
                val ce = closeElements.item(n) as Element
                val name = ce.getAttribute("name")
                attributeValue = ce.getAttribute("pabx-code")
                val ccId = attributeValue.toIntOrNull() ?: -1
                // attributeValue now holds the flags string until it is parsed at the end of this
                // block, which is why the times are read through timeString instead.
                attributeValue = ce.getAttribute("flags")
                val daysValue = ce.getAttribute("days")
                val sb = ScheduledBreak()
                sb.pabxCodeId = ccId
                sb.pabxCodeName = app.getHvdCodeName(ccId) ?: ""
                var timeString = ce.getAttribute("close")
                sb.closeTime = timeString ?: ""
                timeString = ce.getAttribute("open")
                sb.openTime = timeString ?: ""
                sb.description = name
                sb.redirectNumber = ce.getAttribute("redirect-number")
                sb.callProfileId = ce.getAttribute("call-profile-id")
                sb.flags = attributeValue.toIntOrNull() ?: 0
                // Convert days sequence to a boolean value.
                val xnums = daysValue.splitToSequence(",", ignoreCase = true)
                xnums.forEach {
                    when {
                        "mon".equals(it, true) -> sb.days[0] = true
                        "tue".equals(it, true) -> sb.days[1] = true
                        "wed".equals(it, true) -> sb.days[2] = true
                        "thu".equals(it, true) -> sb.days[3] = true
                        "fri".equals(it, true) -> sb.days[4] = true
                        "sat".equals(it, true) -> sb.days[5] = true
                        "sun".equals(it, true) -> sb.days[6] = true
                    }
                }
                schedule.breaks.add(sb)
            }
            // Because of this split, a template schedule never appears in schedules.
            if (schedule.isTemplate) {
                template = schedule
            } else {
                schedules.add(schedule)
            }
        }
    }

    companion object
}
