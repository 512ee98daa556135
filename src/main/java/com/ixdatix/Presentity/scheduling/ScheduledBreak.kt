package com.ixdatix.Presentity.scheduling

import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.extensions.isAllFalse

/**
 * A scheduled break, containing all the details of a break.
 */
class ScheduledBreak : Cloneable {
    /**
     * The pabx code name of the break.
     */
    var pabxCodeName = ""

    /**
     * The PabxCodeId associated with the break.
     */
    var pabxCodeId = -1

    /**
     * The time the break starts.
     */
    var closeTime = ""

    /**
     * The time the break ends.
     */
    var openTime = ""

    /**
     * String specifying the DDI to redirect the break to.
     */
    var redirectNumber = ""

    /**
     * The CallProfileId associated with the break.
     */
    var callProfileId = ""

    /**
     * Array of flags, one for each day of the break.
     * Every flag position can be either true or false.
     * True means that the break is active on that day, false if not.
     */
    var days: BooleanArray = BooleanArray(7)

    /**
     * Description of the break
     */
    var description = ""
        set(value) {
            field = value
        }

    /**
     * Flags that indicate whether a phone device is diverted and/or if the whole schedule is
     * an open diversion.
     */
    var flags = 0

    /**
     * Checks if the fixed phone device is diverted or not
     * @return True, if the fixed phone is diverted, otherwise False
     */
    var divertFixedDevice: Boolean
        /**
         * Checks if the fixed phone device is diverted or not
         * @return True, if the fixed phone is diverted, otherwise False
         */
        get() {
            // The setter below changes only bit 0x10 and leaves every other flag bit as it was.
            return DiversionInfo.isFixedDiverted(flags)
        }
        /**
         * Set the flag to indicate whether the fixed phone device is diverted off or not
         */
        set(divert) {
            // True ORs in 0x10; false clears just that bit. For example, flags 0x31 becomes 0x21
            // when set to false, and 0x21 becomes 0x31 when set to true.
            flags = if (divert)
                flags or 0x10
            else
                flags and 0x10.inv()
        }

    /**
     * Checks if the mobile phone device is diverted or not
     * @return True, if the mobile phone is diverted, otherwise False
     */
    var divertMobileDevice: Boolean
        /**
         * Checks if the mobile phone device is diverted or not
         * @return True, if the mobile phone is diverted, otherwise False
         */
        get() {
            return DiversionInfo.isMobileDiverted(flags)
        }
        /**
         * Set the flag to indicate whether the mobile phone device is diverted off or not
         */
        set(divert) {
            // Only bit 0x20 changes. For example, flags 0x11 becomes 0x31 when set to true, and
            // 0x31 becomes 0x11 when set to false.
            flags = if (divert)
                flags or 0x20
            else
                flags and 0x20.inv()
        }

    /**
     * Checks if the schedule is a Divert Open or Divert Closed
     * @return True, if the schedule is a Divert Open schedule, otherwise False
     */
    var openDiversion: Boolean
        get() {
            // Only bit 0x1 decides the result; bit 0x2 is not read here.
            return (flags and 0x1) == 1
        }
        set(openDiversion) {
            // Bits 0x1 and 0x2 are always set opposite to each other. The infix operators evaluate
            // left to right, so true turns 0x30 into 0x31 and false turns 0x30 into 0x32.
            flags = if (openDiversion)
                flags or 0x1 and 0x2.inv()
            else
                flags and 0x1.inv() or 0x2
        }

    /**
     * @constructor: Create Scheduled break instance with given ScheduledBreak item.
     * @param breakItem : ScheduledBreak template item.
     */
    constructor(breakItem: ScheduledBreak) {
        pabxCodeName = breakItem.pabxCodeName
        pabxCodeId = breakItem.pabxCodeId
        closeTime = breakItem.closeTime
        openTime = breakItem.openTime
        redirectNumber = breakItem.redirectNumber
        callProfileId = breakItem.callProfileId
        // The days array gets its own copy so editing the new break's days leaves the template
        // unchanged; the strings are immutable, so they are shared.
        days = breakItem.days.clone()
        flags = breakItem.flags
        description = breakItem.description
    }

    /**
     * @constructor: Create Scheduled break instance with default parameter value.
     */
    constructor()

    public override fun clone(): Any {
        // Builds the copy through the copy constructor rather than super.clone(), so the copy gets
        // a separate days array.
        return ScheduledBreak(this)
    }

    companion object {
        /**
         * Checks if the break has any errors.
         * @param scheduledBreak : ScheduledBreak instance to check.
         * @return True, if there are error in the schedule.
         */
        fun hasErrors(scheduledBreak: ScheduledBreak): Boolean {
            // A break is valid with a close time and at least one active day. Open time and
            // redirect number are not checked, so an empty redirect passes.
            if (scheduledBreak.closeTime.isEmpty()) return true
            if (scheduledBreak.days.isAllFalse()) return true
            return false
        }
    }
}
