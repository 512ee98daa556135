/*
 * Models one schedule: a name, workday times, seven workday flags, breaks and a flags bit field,
 * with hasErrors as the validity check that list rows display. The copy constructor, which clone
 * also uses, gives the copy its own workdays array and breaks list, so edits to the copy don't
 * reach the source. equals and hashCode look only at the name, the start and end times, the
 * workdays and the breaks.
 */
package com.ixdatix.Presentity.scheduling

import android.content.Context
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.extensions.isAllFalse

class Schedule : Cloneable {
    companion object {
        /**
         * Returns true on the first failing rule: an empty name, no workday set, an empty start
         * time, or any break that ScheduledBreak.hasErrors rejects. workdayEnds is not checked.
         */
        fun hasErrors(schedule: Schedule): Boolean {
            if (schedule.name.isEmpty()) {
                return true
            }

            if (schedule.workdays.isAllFalse()) {
                return true
            }

            if (schedule.workdayStarts.isEmpty()) {
                return true
            }

            for (sbr in schedule.breaks) {
                if (ScheduledBreak.hasErrors(sbr)) {
                    return true
                }
            }

            return false
        }
    }

    var name : String = ""
    var id : String = ""
    var description : String = ""
    var callProfileId : String = ""
    var pabxCodeId : Int = -1
    var pabxCodeName : String = ""
    var workdayStarts : String = ""
    var workdayEnds : String = ""
    var redirectNumber : String = ""
    var redirectNumberName : String = ""
    var workdays : BooleanArray
    var breaks : MutableList<ScheduledBreak>
    var order : Int = 0
    var active : Boolean = false
    var inherited : Boolean = false
    var flags : Int = 0

    var isTemplate: Boolean = false

    /**
     * Runs before either constructor body, so the copy constructor replaces these defaults
     * afterwards.
     */
    init {
        //default
        workdays = BooleanArray(7)

        for (i in 0 until 7) {
            workdays[i] = false
        }

        breaks = mutableListOf()
    }

    constructor() {

    }

    constructor(source: Schedule) {
        this.name = source.name
        this.id = source.id
        this.description = source.description
        this.order = source.order
        this.active = source.active
        this.inherited = source.inherited
        this.callProfileId = source.callProfileId
        this.pabxCodeId = source.pabxCodeId
        this.pabxCodeName = source.pabxCodeName
        this.workdayStarts = source.workdayStarts
        this.workdayEnds = source.workdayEnds
        this.redirectNumber = source.redirectNumber
        this.redirectNumberName = source.redirectNumberName
        // copyOf gives the copy its own array, so toggling a day on the copy leaves the source
        // unchanged.
        this.workdays = source.workdays.copyOf()

        this.breaks = mutableListOf()
        source.breaks.forEach {
            this.breaks!!.add(ScheduledBreak(it))
        }

        this.flags = source.flags
        this.isTemplate = source.isTemplate
    }

    fun updateDisplayName(context: Context) {
        // Overwrites any existing name with the prefix string formatted with order.
        name = context.getString(R.string.schedule_name_prefix, order)
    }

    public override fun clone(): Any {
        return Schedule(this)
    }

    var divertFixedDevice: Boolean
        get() = DiversionInfo.isFixedDiverted(flags)
        set(divert) {
            flags = if (divert) {
                flags or 16 //1 << 4
            } else {
                flags and 16.inv()
            }
        }

    var divertMobileDevice: Boolean
        get() = DiversionInfo.isMobileDiverted(flags)
        set(divert) {
            flags = if (divert) {
                flags or 32 //1 << 5
            } else {
                flags and 32.inv()
            }
        }

    var openDiversion: Boolean
        get() = (flags and 0x01) == 0x01
        set(open) {
            // Bit 0 and bit 1 are kept opposite. For example, setting open on flags 6 gives (6 or
            // 1) and not 2 = 5, and clearing it from 5 gives (5 and not 1) or 2 = 6.
            flags = if (open) {
                (flags or 0x01) and (0x02.inv())
            } else {
                (flags and 0x01.inv()) or 0x02
            }
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Schedule

        // id, order, flags, description and the other remaining fields are ignored, so two
        // schedules that differ only there count as equal.
        if (name != other.name) return false
        if (workdayStarts != other.workdayStarts) return false
        if (workdayEnds != other.workdayEnds) return false
        if (!workdays.contentEquals(other.workdays)) return false
        if (breaks != other.breaks) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same five fields as equals, so equal schedules hash alike.
        var result = name.hashCode()
        result = 31 * result + workdayStarts.hashCode()
        result = 31 * result + workdayEnds.hashCode()
        result = 31 * result + workdays.contentHashCode()
        result = 31 * result + breaks.hashCode()
        return result
    }

    override fun toString(): String {
        return name
    }
}
