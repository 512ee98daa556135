/*
 * Adds a diversion for a user. The constructor reads every field from the request extras once.
 * sendRequest converts the from and to date and time from device time into the server's UTC offset
 * and passes them, with the other fields, to client.addDiversion. processResponse parses the reply
 * and, on success, refreshes diversions, active status and groups for the signed-in user, or user
 * info for another user. notifyResult then broadcasts the outcome to the diversion edit receiver.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.diversion.DiversionEditViewModel
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.DiversionAddParser
import com.ixdatix.Presentity.processor.receivers.DelayReceiver
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class DiversionAdd(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext), Processor {

    companion object

    private val _extension: String?
    private val _userId: Int
    private val _codeId: Int
    private val _fromDate: String?
    private val _fromTime: String?
    private val _toDate: String?
    private val _toTime: String?
    private val _openPhone: Boolean
    private var _targetDevices: Int
    private val _destination: String?
    private var _nwd = false
    private var _ufn = false
    private val _message: String
    private val _callProfileId: String?

    init {
        val extras = processorContext.extras
        _extension = extras.getString("extra.user_extension")
        val uid = extras.getInt("extra.user_id", -1)
        // A missing user id (default -1) becomes 0. processResponse looks a user up by id only
        // when the id is above 0, so 0 sends it to the extension lookup instead.
        _userId = if (uid == -1) 0 else uid
        _codeId = extras.getInt("extra_diversion_code_id")
        _fromDate = extras.getString("extra.diversion_from_date")
        _fromTime = extras.getString("extra.diversion_from_time")
        _toDate = extras.getString("extra.diversion_to_date")
        _toTime = extras.getString("extra.diversion_to_time")
        _openPhone = extras.getBoolean("extra.diversion_is_open_phone")
        _targetDevices = extras.getInt("extra.target_devices", 0)
        // An open-phone diversion always sends an empty destination, whatever the extra holds.
        _destination = if (_openPhone) "" else extras.getString("extra.diversion_destination")
        // The flag is matched to two different constants, ignoring case, so at most one of _nwd
        // and _ufn becomes true; any other value leaves both false. If the key is present, its
        // value must be a non-null string or the !! throws.
        if (extras.containsKey("extra.diversion_to_time_flag")) {
            val toTimeFlag = extras.getString("extra.diversion_to_time_flag")!!
            _nwd = "extra.diversion_flag_nwd".equals(toTimeFlag, ignoreCase = true)
            _ufn = "extra._diversion_flag_ufn".equals(toTimeFlag, ignoreCase = true)
        }
        // The message defaults to empty and the call profile id to null when their extras are
        // absent.
        _message = extras.getString("extra.diversion_message", "")
        _callProfileId = extras.getString("extra.diversion_call_profile_id",null)
    }

    /**
     * Converts one date and time pair into the zone given by localTzOffset. The offset is in
     * seconds and is integer-divided to whole hours, so 7200 gives a fixed +2 zone and 19800 gives
     * +5.
     */
    class LocalToServerTimeConverter(sourceDate: String, sourceTime: String, localTzOffset: Int) {

        private val _serverTimeZone: DateTimeZone = DateTimeZone.forOffsetHours(localTzOffset/3600)
        var destDate = ""
            private set
        var destTime = ""
            private set

        init {
            // Dates are yyyyMMdd, times HHmm; empty values fall back to the current local time.
            var year: Int
            var month: Int
            var day: Int
            var hour: Int
            var minute: Int

            val now = DateTime.now()

            if ("".equals(sourceDate, ignoreCase = true)) {
                year = now.year
                month = now.monthOfYear
                day = now.dayOfMonth
            } else {
                // A non-empty date must have at least 8 digit characters and a non-empty time at
                // least 4; shorter or non-numeric input throws while the processor builds the
                // request.
                year = sourceDate.substring(0, 4).toInt()
                month = sourceDate.substring(4, 6).toInt()
                day = sourceDate.substring(6, 8).toInt()
            }
            if ("".equals(sourceTime, ignoreCase = true)) {
                hour = now.hourOfDay
                minute = now.minuteOfHour
            } else {
                hour = sourceTime.substring(0, 2).toInt()
                minute = sourceTime.substring(2, 4).toInt()
            }

            // The fields are read as device-default local time. Joda rejects a local time that
            // falls in a daylight-saving gap, so such input throws here.
            val src = DateTime(year, month, day, hour, minute, DateTimeZone.getDefault())
            // Gives the same instant in the server zone. Example: device at +01:00, offset 7200,
            // time "0930" becomes "1030"; "2330" becomes "0030", and the date moves forward one
            // day.
            val dest = src.toDateTime(_serverTimeZone)

            // An empty input stays empty in the output even though the current time filled it for
            // the conversion. The fallback only affects the other half: a date given with an empty
            // time is shifted using the current time of day.
            destDate = if ("".equals(sourceDate, ignoreCase = true)) "" else
                "${dest.year}${dest.monthOfYear.toString().padStart(2, '0')}${dest.dayOfMonth.toString().padStart(2, '0')}"
            destTime = if ("".equals(sourceTime, ignoreCase = true)) "" else
                "${dest.hourOfDay.toString().padStart(2, '0')}${dest.minuteOfHour.toString().padStart(2, '0')}"
        }
    }

    override fun sendRequest(): RequestResult {
        // The offset is in seconds; the converter divides it into hours.
        val serverTimeOffsetInSeconds = PresentitySettings.getUtcOffset()
        val timeConverterFrom = LocalToServerTimeConverter(_fromDate ?: "", _fromTime ?: "", serverTimeOffsetInSeconds)
        val timeConverterTo = LocalToServerTimeConverter(_toDate?:"", _toTime?:"", serverTimeOffsetInSeconds)

        // Null strings are sent as empty. _targetDevices is split into fixed and mobile flags by
        // DiversionInfo, and _callProfileId is passed through, possibly null.
        val operation = client.addDiversion(_extension ?: "", _userId, _codeId,
            timeConverterFrom.destDate, timeConverterFrom.destTime,
            timeConverterTo.destDate, timeConverterTo.destTime,
            _openPhone, _destination ?: "", _nwd, _ufn, _message,
            DiversionInfo.isFixedDiverted(_targetDevices),
            DiversionInfo.isMobileDiverted(_targetDevices),
            _callProfileId
        )

        return RequestResultBase(operation)
    }

    /**
     * A null or empty extension means the diversion belongs to the signed-in user. The comparison ignores
     * case.
     */
    private fun isMe(): Boolean {
        return _extension.isNullOrEmpty() || appContext.appUser.extension.equals(
            _extension,
            ignoreCase = true
        )
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parser = DiversionAddParser()
        val parserResult = parser.parse(result)
        // A reply that parses but reports failure still fails, because parserResult.success is
        // replaced by the parser's own verdict.
        if (parserResult.success) {
            parserResult.success = parser.success
            if (parser.success) {
                // For the signed-in user, diversions and active status are re-requested. Except on
                // a gateway, a group reload is also scheduled through DelayReceiver.
                if (isMe()) {
                    IntentUtils.Diversions.get(appContext)
                    IntentUtils.Diversions.getActiveStatus(appContext)
                    if (!appContext.isGateway()) {
                        var delay =
                            if (appContext.behaviours != null)
                                appContext.behaviours!!.getInt("groupReadDelay", 500)
                            else
                                500
                        // The delay comes from behaviours "groupReadDelay", or 500 without
                        // behaviours. Only exactly 1000 is raised to 2000; 500 stays 500 and 1500
                        // stays 1500.
                        if (delay == 1000) {
                            delay = 2000
                        }
                        val i = Intent(appContext, DelayReceiver::class.java)
                        i.action = "com.ixdatix.Presentity.ACTION_DELAY_GET_GROUPS"
                        i.putExtra("com.ixdatix.Presentity.ACTION_DELAY_LENGTH", delay)
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i)
                    }
                } else {
                    // For another user, a positive id is used directly. Otherwise the extension is
                    // looked up; user info is requested only if buddyService finds a buddy, and
                    // then with that buddy's userId.
                    if (_userId > 0) {
                        IntentUtils.Buddies.getUserInfo(appContext, _userId, "")
                    } else if (!_extension.isNullOrEmpty()) {
                        appContext.userRegistry.getUser(0, _extension)
                        appContext.buddyService.getBuddy(_extension)?.let{
                            IntentUtils.Buddies.getUserInfo(appContext, it.userId, _extension)
                        }
                    }
                }
            }
        }
        return parserResult
    }

    /**
     * Broadcasts the status to DiversionEditViewModel.DiversionReceiver and vibrates only on
     * success; errorMessage is not sent.
     */
    override fun notifyResult(context: Context,success: Boolean, errorMessage: String)  {
        val lbc = LocalBroadcastManager.getInstance(context)
        val i = Intent(context, DiversionEditViewModel.DiversionReceiver::class.java)
        i.action = "com.ixdatix.presentity.action.diversion_status_updated"
        i.putExtra("com.ixdatix.presentity.extra.STATUS", success)
        if(success)
            vibrateAlert()
        lbc.sendBroadcast(i)
    }
}
