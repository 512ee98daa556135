/*
 * Sends an edit of one existing call diversion to the server and reports the outcome to the
 * receiver inside DiversionEditViewModel. The constructor reads every field from the processor
 * context's extras, so each instance stands for one fixed request. sendRequest converts the local
 * from and to date and time into server time with the stored UTC offset, then passes all fields to
 * the client. processResponse parses the reply with the update parser and copies that parser's
 * success flag onto the result. notifyResult then broadcasts only that flag locally.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.diversion.DiversionEditViewModel
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.DiversionUpdateParser

class DiversionUpdate(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext), Processor {
    private val _extension: String?
    private val _userId: Int
    private val _diversionId: Int
    private val _codeId: Int
    private val _fromDate: String?
    private val _fromTime: String?
    private val _toDate: String?
    private val _toTime: String?
    private val _openPhone: Boolean
    /**
     * DiversionInfo turns this into separate fixed and mobile flags when the request is sent.
     */
    private var _targetDevices: Int
    private val _destination: String?
    private var _nwd = false
    private var _ufn = false
    private val _message: String
    private var _callProfileId: String?

    init {
        val extras = processorContext.extras
        _extension = extras.getString("extra.user_extension")
        // A missing user id reads as -1 and is sent as 0. An absent extra gives _userId = 0, while
        // 42 stays 42.
        val userId = extras.getInt("extra.user_id", -1)
        _userId = if (userId == -1) 0 else userId
        _diversionId = extras.getInt("extra.diversion_id")
        _codeId = extras.getInt("extra_diversion_code_id")
        _fromDate = extras.getString("extra.diversion_from_date")
        _fromTime = extras.getString("extra.diversion_from_time")
        _toDate = extras.getString("extra.diversion_to_date")
        _toTime = extras.getString("extra.diversion_to_time")
        _openPhone = extras.getBoolean("extra.diversion_is_open_phone")
        _targetDevices = extras.getInt("extra.target_devices", 0)
        // An open-phone diversion ignores the destination extra and always sends an empty
        // destination.
        _destination = if (_openPhone) "" else extras.getString("extra.diversion_destination")
        _message = extras.getString("extra.diversion_message", "")
        if (extras.containsKey("extra.diversion_to_time_flag")) {
            // The !! assumes that a present key never maps to null, so a key stored with a null
            // value throws here. The comparison ignores case, so "EXTRA.DIVERSION_FLAG_NWD" also
            // sets _nwd.
            val flag = extras.getString("extra.diversion_to_time_flag")!!
            _nwd = "extra.diversion_flag_nwd".equals(flag, true)
            _ufn = "extra._diversion_flag_ufn".equals(flag, true)
        }
        // This stays null when absent and is handed to the client as it is.
        _callProfileId = extras.getString("extra.diversion_call_profile_id", null)
    }

    override fun sendRequest(): RequestResult {
        val utcOffset = PresentitySettings.getUtcOffset()

        // All four date and time extras must be present. A missing one throws at its !! before any
        // network call is made.
        val fromDateTimeConverter =
            DiversionAdd.LocalToServerTimeConverter(_fromDate!!, _fromTime!!, utcOffset)
        val toDateTimeConverter = DiversionAdd.LocalToServerTimeConverter(_toDate!!, _toTime!!, utcOffset)

        // A null extension or destination is sent as an empty string.
        val response = client.updateDiversion(
            _extension ?: "",
            _userId,
            _diversionId,
            _codeId,
            fromDateTimeConverter.destDate,
            fromDateTimeConverter.destTime,
            toDateTimeConverter.destDate,
            toDateTimeConverter.destTime,
            _openPhone,
            _destination ?: "",
            _nwd,
            _ufn,
            _message,
            DiversionInfo.isFixedDiverted(_targetDevices),
            DiversionInfo.isMobileDiverted(_targetDevices),
            _callProfileId
        )

        return RequestResultBase(response)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parser = DiversionUpdateParser()
        val parserResult = parser.parse(result)
        // This overrides whatever success value parse() put on the result with the parser's own
        // flag.
        parserResult.success = parser.success

        return parserResult
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        // The intent carries only the success flag, and errorMessage is not added to it.
        val intent = Intent(context, DiversionEditViewModel.DiversionReceiver::class.java)
        intent.setAction("com.ixdatix.presentity.action.diversion_status_updated")
        intent.putExtra("com.ixdatix.presentity.extra.STATUS", success)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override val usesTicket: Boolean
        get() = true
}
