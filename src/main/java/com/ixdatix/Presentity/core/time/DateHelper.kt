/*
 * Formats and parses Joda DateTime values for display and server exchange: relative labels such as
 * today, tomorrow or a weekday, offset-aware parsing of server timestamps, and duration text built
 * from a second count. The relative-label methods share the day-window helpers (isFromDate,
 * wasYesterday, isTomorrow and the one-week checks), each of which rebuilds day boundaries from a
 * reference DateTime. Duration text comes from getTimeFromSeconds, which splits seconds into a
 * TimeInterval. Shared formatters are lazily built once and then reused, and some methods read
 * localized strings through PresentityApplication.instance() instead of a passed Context.
 */
package com.ixdatix.Presentity.core.time

import android.content.Context
import android.text.format.DateFormat
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateHelper {
    /**
     * Each formatter is built on first access and reused afterwards; Joda formatters are
     * immutable, so sharing one instance across calls is fine.
     */
    private val DEFAULT_TIMEFORMAT by lazy { DateTimeFormat.forPattern("HH:mm") }
    private val DEFAULT_TIMEFORMAT_12 by lazy { DateTimeFormat.forPattern("hh:mm a") }
    /**
     * Full timestamp with a numeric offset such as +0100, used both to parse server strings and to
     * print them back.
     */
    val DEFAULT_LONG_DATE_TIME by lazy { DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ") }

    private val SHORT_24H_FORMAT by lazy { DateTimeFormat.forPattern("HH:mm") }
    /**
     * "hh" runs 1–12, so noon prints as "12:00 PM", as getTimeFormat's does.
     */
    private val SHORT_12H_FORMAT by lazy { DateTimeFormat.forPattern("hh:mm a") }
    /**
     * Matched by prefix in isContinuosDivertString and isContinuosDiversion, but by whole-string
     * equality in isContinuosDiversionString.
     */
    private const val CONTINUOS_DIVERSION_DATE = "2999-01-01T00:00:00"


    fun getJavaEpochTimeNow() : Long {
        return DateTime().millis
    }

    /**
     * Picks from an explicit flag, while getTimeFormatter reads the device's 24-hour setting; both
     * use the same two patterns.
     */
    fun getTimeFormat(is24Hour: Boolean): DateTimeFormatter {
        if (is24Hour) return DEFAULT_TIMEFORMAT
        return DEFAULT_TIMEFORMAT_12
    }

    /**
     * Consecutive delimiters yield empty entries, but a trailing delimiter adds no empty last
     * entry, so "a:b:" gives ["a","b"]; null or empty input gives an empty array.
     */
    private fun split(text: String?, delimiter: Char): Array<String> {
        if (text.isNullOrEmpty()) return arrayOf()
        val list = mutableListOf<String>()
        val current = StringBuilder()
        for (i in 0 until text.length) {
            val c = text[i]
            if (c == delimiter) {
                list.add(current.toString())
                current.clear()
            } else current.append(c)
        }
        // Add final part if necessary
        if (current.isNotEmpty()) list.add(current.toString())
        return list.toTypedArray()
    }

    /**
     * Branch order matters: today gives the time alone, yesterday gives the label plus the time,
     * anything before the start of the day six days back gives "day month time", and all else,
     * including future dates past today, gives the weekday name plus the time.
     */
    fun getShortDateTimeStringFromUtcString2(context: Context, now: DateTime, inDate: DateTime) : String {
        return if (isToday(now,inDate)) {
            inDate.toString(getTimeFormatter(context))
        } else if (wasYesterday(now,inDate))
            context.getString(R.string.general_date_string_yesterday) + " " + inDate.toString(getTimeFormatter(context))
        else if (isMoreThanOneWeekAgo(now, inDate))
            inDate.dayOfMonth.toString() + " " + getMonthAbbreviated(inDate) + " " + inDate.toString(getTimeFormatter(context))
        else
            getDayOfWeek(inDate) + " " + inDate.toString(getTimeFormatter(context))
    }


    /**
     * Appends an offset such as "+0200" built from offsetSeconds to the local string; null or
     * empty input returns an empty string instead of a bare offset.
     */
    fun getUtcTimeFromLocalTime(localDate: String?, offsetSeconds: Int): String {
        if (localDate.isNullOrEmpty())
            return ""
        return localDate + getUtcOffsetStringFromOffset(offsetSeconds)
    }

    fun formatServerDateTime(clientLocalTime: String): String {
        if (clientLocalTime.isEmpty())
            return ""
        return formatServerDateTime(clientLocalTime, PresentitySettings.getUtcOffset())
    }

    /**
     * Parses a timestamp carrying its own offset, then re-expresses the same instant at
     * serverOffset seconds; "...T10:00:00+0000" with serverOffset 3600 prints "...T11:00:00+0100".
     * A string not matching DEFAULT_LONG_DATE_TIME makes parseDateTime throw.
     */
    fun formatServerDateTime(clientLocalTime: String, serverOffset: Int): String {
        if (clientLocalTime.isEmpty())
            return ""
        val dt = DEFAULT_LONG_DATE_TIME.parseDateTime(clientLocalTime).toDateTime(DateTimeZone.UTC)
        val timezone = DateTimeZone.forOffsetMillis(serverOffset * 1000)
        val localTime = DateTime(dt.toInstant(), timezone)
        return localTime.toString(DEFAULT_LONG_DATE_TIME)
    }

    /**
     * Integer division keeps whole hours only, so -25200 gives -7, which prints "-0700", and 39600
     * gives 11, which prints "+1100".
     */
    fun getUtcOffsetStringFromOffset(offset: Int): String {
        var hours = if (offset != 0) {
            offset / 3600
        } else {
            0
        }
        val offsetpre = if (hours > 0) "+" else "-"
        if (hours < 0)
            hours *= -1
        return offsetpre + if (hours >= 10) "$hours" + "00" else "0" + hours.toString() + "00"
    }


    // UTILITY METHODS
    fun getBuddyDateString(context: Context, now: DateTime, date: DateTime): String {
        // Read once so every branch formats times by the same device setting.
        val is24hour = DateFormat.is24HourFormat(context)
        // Dates in these three years get the continuous label, whatever their day or time.
        if (date.year == 1970 || date.year == 2998 || date.year == 2999)
            return ", " + context.getString(R.string.general_date_time_continuos)
        else if (date.year == now.year && date.monthOfYear == now.monthOfYear && date.dayOfMonth == now.dayOfMonth)
            return ", " + context.getString(R.string.general_returning).lowercase(Locale.ROOT) + " " + context.getString(R.string.general_date_string_today) + " " + context.getString(R.string.short_clock) + " " + date.toString(getTimeFormat(is24hour))
        else if (date.year == now.plusDays(1).year && date.monthOfYear == now.plusDays(1).monthOfYear && date.dayOfMonth == now.plusDays(1).dayOfMonth)
            return ", " + context.getString(R.string.general_returning).lowercase(Locale.ROOT) + " " + context.getString(R.string.general_date_string_tomorrow) + " " + date.toString(getTimeFormat(is24hour))
        else if (isLessThanOneWeekAhead(now, date)) {
            val pattern = if (is24hour) DateTimeFormat.forPattern("EEEE HH:mm") else DateTimeFormat.forPattern("EEEE hh:mm a")
            return ", " + context.getString(R.string.general_returning).lowercase(Locale.ROOT) + " " + date.toString(pattern)
        } else {
            val pattern = if (is24hour) DateTimeFormat.forPattern("EEE d MMM HH:mm") else DateTimeFormat.forPattern("EEE d MMM hh:mm a")
            return ", " + date.toString(pattern)
        }
    }

    /**
     * Strict comparison against the exact moment six days later, so it does not align to a day
     * boundary as the other window checks do.
     */
    private fun isMoreThanOneWeekAhead(reference: DateTime, date: DateTime): Boolean {
        return date.isAfter(reference.plusDays(6))
    }

    private fun isMoreThanOneWeekAgo(reference: DateTime, date: DateTime): Boolean {
        val startDate = reference.minusDays(6)
        // Built in the default zone at midnight, so the whole day six days back still counts as
        // within the week.
        val startOfDay = DateTime(startDate.year, startDate.monthOfYear, startDate.dayOfMonth, 0, 0, 0)
        return date.isBefore(startOfDay)
    }

    private fun isLessThanOneWeekAhead(reference: DateTime, date: DateTime): Boolean {
        val endDate = reference.plusDays(6)
        // Upper bound is 23:59:59 on the sixth day ahead; the date must also be strictly after the
        // reference.
        val endOfDate = DateTime(endDate.year, endDate.monthOfYear, endDate.dayOfMonth, 23, 59, 59)
        return date.isAfter(reference) && date.isBefore(endOfDate)
    }

    fun isFromDate(date1: DateTime, date2: DateTime): Boolean {
        // Compare against the whole day of date1, ignoring its time of day
        val startOfDate = DateTime(date1.year, date1.monthOfYear, date1.dayOfMonth, 0, 0, 0)
        val endOfDate = DateTime(date1.year, date1.monthOfYear, date1.dayOfMonth, 23, 59, 59)
        // Both bounds are exclusive, so midnight exactly and the last second 23:59:59 are not
        // inside the window.
        return date2.isAfter(startOfDate) && date2.isBefore(endOfDate)
    }

    fun isToday(now: DateTime, theDate: DateTime): Boolean {
        return isFromDate(now, theDate)
    }

    private fun isTomorrow(reference: DateTime, date: DateTime): Boolean {
        // Compare against the whole next day, ignoring the time of day
        val tomorrow = reference.plusDays(1)
        val tomorrowsDate = DateTime(tomorrow.year, tomorrow.monthOfYear, tomorrow.dayOfMonth, 0, 0, 0)
        val tomorrowsDateEnd = DateTime(tomorrow.year, tomorrow.monthOfYear, tomorrow.dayOfMonth, 23, 59, 59)
        return date.isAfter(tomorrowsDate) && date.isBefore(tomorrowsDateEnd)
    }

    private fun wasYesterday(reference: DateTime, date: DateTime): Boolean {
        // Compare against the whole previous day, ignoring the time of day
        val yesterday = reference.minusDays(1)
        val yesterdaysDate = DateTime(yesterday.year, yesterday.monthOfYear, yesterday.dayOfMonth, 0, 0, 0)
        val yesterdaysDateEnd = DateTime(yesterday.year, yesterday.monthOfYear, yesterday.dayOfMonth, 23, 59, 59)
        return date.isAfter(yesterdaysDate) && date.isBefore(yesterdaysDateEnd)
    }

    /**
     * Only the zone of the result is used by callers; the offset is divided down to whole hours,
     * so 7200 seconds gives UTC+2.
     */
    private fun getServerTimeCalendarInstance(serverOffset: Int): DateTime {
        val utcOffset = serverOffset / 3600
        return DateTime.now(DateTimeZone.forOffsetHours(utcOffset))
    }

    /**
     * Empty or null input throws IllegalArgumentException; strings with a "+" offset, or with a
     * "-" after the date part, are parsed as full timestamps, and any other string is read as
     * server wall time and moved to the device's default zone.
     */
    fun convertFromServerTimeToLocalTime(inDate_: String?, serverOffset: Int): DateTime {
        val inDate = inDate_ ?: ""
        if (inDate.isEmpty())
            throw IllegalArgumentException("Value must be specified for inDate")

        // Case 1 : yyyy-MM-dd'T'HH:mm:ssZ"
        if (inDate.contains("+")) {
            return DEFAULT_LONG_DATE_TIME.parseDateTime(inDate)
        }

        // Case 2 : the new format is '2012-01-30T09:44:37-07:00'
        if (inDate.length > 10) {
            // Skips the first ten characters, the "yyyy-MM-dd" part, so its own dashes are not
            // mistaken for a negative offset.
            val dt = inDate.substring(10)
            if (dt.contains("-")) {
                return DEFAULT_LONG_DATE_TIME.parseDateTime(inDate)
            }
        }


        // CASE 3 old format without offset: "2010-07-24T17:43:59", taken as server time
        val serverTimeNow = getServerTimeCalendarInstance(serverOffset)
        // Expects "date T time" with three dash and three colon parts; fewer parts throw an index
        // error and non-numeric parts throw NumberFormatException from toInt.
        val splitDateTime = split(inDate, 'T')
        val splitDate = split(splitDateTime[0], '-')
        val splitTime = split(splitDateTime[1], ':')
        // A trailing "Z" on the seconds is stripped, but the value is still treated as server
        // time, not UTC.
        return DateTime(splitDate[0].toInt(), splitDate[1].toInt(), splitDate[2].toInt(),
            splitTime[0].toInt(), splitTime[1].toInt(), splitTime[2].replace("Z", "").toInt(), serverTimeNow.chronology.zone).toDateTime(DateTimeZone.getDefault())
    }


    /**
     * Compares calendar fields only, so two instants in different zones can match if their local
     * dates agree.
     */
    fun isSameDate(date1: DateTime, date2: DateTime): Boolean {
        return (date1.year == date2.year) &&
                (date1.monthOfYear == date2.monthOfYear) &&
                (date1.dayOfMonth == date2.dayOfMonth)
    }

    private fun getDayOfWeek(time: DateTime): String {
        return time.toString("EEEE")
    }

    private fun getMonthAbbreviated(time: DateTime): String {
        return time.toString("MMM")
    }

    /**
     * When getDateString yields nothing, the clock label and time are returned alone.
     */
    fun getDateTimeString(context: Context, now: DateTime, date: DateTime): String {
        val dateString = getDateString(context, now, date)
        return if (dateString.isNotEmpty()) dateString + " " + context.getString(R.string.short_clock) + " " + date.toString(getTimeFormatter(context))
        else context.getString(R.string.short_clock) + " " + date.toString(getTimeFormatter(context))
    }

    /**
     * Today, tomorrow and yesterday are tested first because the one-week-ahead window would
     * otherwise also match later today; past days two to six back fall through to the final "EEE d
     * MMM" pattern.
     */
    fun getDateString(context: Context, now: DateTime, date: DateTime): String {
        return if (isToday(now, date))
            context.getString(R.string.general_date_string_today)
        else if (isTomorrow(now, date))
            context.getString(R.string.general_date_string_tomorrow)
        else if (wasYesterday(now,date))
            context.getString(R.string.general_date_string_yesterday)
        else if (isLessThanOneWeekAhead(now, date))
            getDayOfWeek(date)
        else if (isMoreThanOneWeekAhead(now, date) || isMoreThanOneWeekAgo(now, date))
            date.dayOfMonth.toString() + " " + getMonthAbbreviated(date)
        else
            date.toString(DateTimeFormat.forPattern("EEE d MMM"))
    }

    /**
     * An empty codeDescription returns an empty string without looking at returnTime.
     */
    fun formatReturnDateTimeString(context: Context, codeDescription: String, now: DateTime, returnTime: DateTime): String {
        if (codeDescription.isNotEmpty()) {
            return if (isContinuosDiversion(returnTime))
                codeDescription + ", " + context.getString(R.string.general_date_time_continuos)
            else
                codeDescription + ", " + context.getString(R.string.general_returning).lowercase(Locale.ROOT) + " " + getDateTimeString(context, now, returnTime)
        }
        return ""
    }

    /**
     * Joda equality also requires the same chronology and zone, so equal instants in different
     * zones fall through to the field comparison, which itself ignores zone.
     */
    fun representSameTime(time1: DateTime?, time2: DateTime?, checkSecond: Boolean): Boolean {
        if (time1 == null || time2 == null) return false
        // equal values are the same time
        if (time1 == time2)
            return true

        // otherwise compare field by field
        if (time1.year == time2.year && time1.monthOfYear == time2.monthOfYear
            && time1.dayOfMonth == time2.dayOfMonth && time1.hourOfDay == time2.hourOfDay
            && time1.minuteOfHour == time2.minuteOfHour)
            return if (checkSecond) time1.secondOfMinute == time2.secondOfMinute else true
        return false
    }

    // 2999-01-01T00:00:00
    fun isContinuosDivertString(date: String) : Boolean {
        return date.startsWith(CONTINUOS_DIVERSION_DATE)
    }

    // 2999-01-01T00:00:00
    private fun isContinuosDiversion(time: DateTime): Boolean {
        // The time is printed in its own zone before the prefix check, so the same instant shown
        // in another zone may not match.
        return time.toString(DEFAULT_LONG_DATE_TIME).startsWith(CONTINUOS_DIVERSION_DATE)
    }

    fun isContinuosDiversionString(s: String?): Boolean {
        // Null is treated as an empty string, so it returns false.
        return CONTINUOS_DIVERSION_DATE.equals(s ?: "", ignoreCase = true)
    }

    fun getTimeFormatter(context: Context): DateTimeFormatter {
        return if (DateFormat.is24HourFormat(context)) {
            SHORT_24H_FORMAT
        } else {
            SHORT_12H_FORMAT
        }
    }

    /**
     * Hours are folded into minutes but days are not added; 3725 gives 1 hour, 2 minutes and 5
     * seconds, printed "62:05".
     */
    fun getShortDurationFromSeconds(durationInSeconds: Int): String {
        if (durationInSeconds == 0) return "0:00"
        val interval = getTimeFromSeconds(durationInSeconds)

        val minutes = interval.minutes + interval.hours * 60
        val prefixSeconds = if (interval.seconds < 10) "0" else ""
        return "$minutes:$prefixSeconds${interval.seconds}"
    }

    /**
     * With showSeconds, 3661 gives "1 <hour> 1 <minutes> <and> 1 <seconds>"; the "and" word
     * appears only when a minutes part was written, otherwise the parts are separated by a single
     * space.
     */
    fun getFormattedTimeFromSeconds(durationInSeconds: Int, showSeconds: Boolean) : String {
        val context = PresentityApplication.instance()
        if (durationInSeconds == 0) return "0 " + context.getString(R.string.short_seconds)

        var addedValue = false
        val result = StringBuilder()

        val interval = getTimeFromSeconds(durationInSeconds)

        // Days
        if (interval.days == 1) {
            result.append(interval.days)
            result.append(" ")
            result.append(context.getString(R.string.general_string_day))
        } else if (interval.days > 1) {
            result.append(interval.days)
            result.append(" ")
            result.append(context.getString(R.string.short_days))
        }

        // Hours
        if (result.isNotEmpty() && interval.hours > 0) result.append(" ")
        if (interval.hours == 1) {
            result.append(interval.hours)
            result.append(" ")
            result.append(context.getString(R.string.short_hour))
        } else if (interval.hours > 1) {
            result.append(interval.hours)
            result.append(" ")
            result.append(context.getString(R.string.short_hours))
        }

        // minutes
        if (result.isNotEmpty() && interval.minutes > 0) result.append(" ")
        if (interval.minutes > 0) {
            result.append(interval.minutes)
            result.append(" ")
            result.append(context.getString(R.string.short_minutes))
            addedValue = true
        }

        // Seconds
        if (showSeconds && interval.seconds > 0) {
            if (addedValue) {
                result.append(" ")
                result.append(context.getString(R.string.general_string_and))
                result.append(" ")
            } else if (result.isNotEmpty()) {
                result.append(" ")
            }
            result.append(interval.seconds)
            result.append(" ")
            result.append(context.getString(R.string.short_seconds))
        }


        return result.toString()
    }

    /**
     * Peels off days, hours and minutes in turn, leaving the remainder as seconds; 90061 gives 1
     * day, 1 hour, 1 minute and 1 second.
     */
    fun getTimeFromSeconds(durationInSeconds: Int): TimeInterval {
        val days = durationInSeconds / 86400
        val daysSum = days * 86400

        val hours = (durationInSeconds - daysSum) / 3600
        val hoursSum = hours * 3600

        val minutes = (durationInSeconds - (daysSum + hoursSum)) / 60
        val minutesDuration = minutes * 60

        val seconds = durationInSeconds - (daysSum + hoursSum + minutesDuration)

        return TimeInterval(days, hours, minutes, seconds)
    }

    fun getDateString(dateTime: CharSequence): String {
        if (dateTime.isEmpty()) return ""

        // Parsing uses the default locale and zone; any parse failure is swallowed and the input
        // is returned unchanged at the end.
        try {
            val sdf1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            // SimpleDateFormat.parse either returns a date or throws ParseException, so the
            // non-null assertion holds.
            val dateMessage = sdf1.parse(dateTime.toString())!!

            val calMessageSent: Calendar = Calendar.getInstance()
            calMessageSent.time = dateMessage

            val calToday: Calendar = Calendar.getInstance()
            if (calMessageSent.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) &&
                    calMessageSent.get(Calendar.MONTH) == calToday.get(Calendar.MONTH) &&
                    calMessageSent.get(Calendar.DATE) == calToday.get(Calendar.DATE)) {
                return String.format(PresentityApplication.instance().getString(R.string.general_date_string_today) + " %02d:%02d", calMessageSent.get(Calendar.HOUR_OF_DAY),
                        calMessageSent.get(Calendar.MINUTE))

            } else {

                // Copies today and steps back one calendar day so month and year rollovers are
                // handled by Calendar.
                val calYesterday: Calendar = Calendar.getInstance()
                calYesterday.time = calToday.time
                calYesterday.add(Calendar.DATE, -1)

                if (calMessageSent.get(Calendar.YEAR) == calYesterday.get(Calendar.YEAR) &&
                        calMessageSent.get(Calendar.MONTH) == calYesterday.get(Calendar.MONTH) &&
                        calMessageSent.get(Calendar.DATE) == calYesterday.get(Calendar.DATE)) {
                    return String.format(PresentityApplication.instance().getString(R.string.general_date_string_yesterday) + " %02d:%02d", calMessageSent.get(Calendar.HOUR_OF_DAY),
                            calMessageSent.get(Calendar.MINUTE))

                } else {
                    return SimpleDateFormat("yyyy-MM-dd HH:mm").format(dateMessage)
                }
            }
        } catch (e: ParseException) {
        }
        return dateTime.toString()
    }

}
