/*
 * Holds one diversion code's permission flags and its default duration, and derives three defaults
 * from them: which return-time kind to use, the duration in seconds, and the clock time now plus
 * that duration.
 */
package com.ixdatix.Presentity.diversion

import android.text.format.DateFormat
import java.util.Calendar

class HvdCodeInfo(var hvdCodeId: Int = 0, var name: String = "",
                  var allowFromDate: Boolean = false, var allowFromTime: Boolean = false,
                  var allowToDate: Boolean = false, var allowToTime: Boolean = false,
                  var allowContinuos: Boolean = false, var allowNextWorkingDay: Boolean = false,
                  var isDefaultOpen: Boolean = false, var allowOpen: Boolean = false,
                  var defaultNumDays: Int = 0, var defaultNumHours: Int = 0,
                  var defaultNumMinutes: Int = 0, var description: String? = null,
                  var isDefaultContinuos: Boolean = false, var isDefaultNextWorkingDay: Boolean = false,
                  var defaultDivertFixedDevices: Boolean = true, var defaultDivertMobileDevices: Boolean = false,
                  var callProfileId: String = "") {

    /**
     * Continuous wins over next working day. For example, if both flags are true the result is
     * ReturnTimeContinuos, and only when both are false is an add-time value built from this info.
     */
    val defaultReturnTimeValues: ReturnTime get() {
        if (isDefaultContinuos)
            return ReturnTimeContinuos()
        else if (isDefaultNextWorkingDay)
            return ReturnTimeNwd()
        else
            return ReturnTimeAddTime(this)
    }

    /**
     * Days, hours and minutes are summed as seconds, e.g. 1 day, 2 hours and 30 minutes gives
     * 86400 + 7200 + 1800 = 95400.
     */
    val defaultReturnTimeInSeconds: Int get() {
        var time: Int = 0
        time += defaultNumDays * 24 * 60 * 60
        time += defaultNumHours * 60 * 60
        time += defaultNumMinutes * 60

        return time
    }

    /**
     * Any string rendering of this object shows only the name.
     */
    override fun toString(): String {
        return name
    }

    /**
     * Seconds are zeroed first so the result lands on a whole minute. For example, at 14:05:37
     * with a 90 minute default (5400 s) the clock reads 14:05:00 plus 5400 s, formatted as 15:35.
     */
    val defaultReturnTime: String get() {
        val cal : Calendar = Calendar.getInstance()
        cal.set(java.util.Calendar.SECOND, 0)
        cal.add(java.util.Calendar.SECOND, defaultReturnTimeInSeconds)
        val sDate = DateFormat.format("kk:mm", cal).toString()
        return sDate
    }
}
