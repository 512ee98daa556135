/*
 * Models the named, semicolon-delimited messages of a telephony text protocol, each framed by STX
 * and ETX control characters. The companion parse strips the framing, splits out the name and
 * parameters, and picks a request/response class or an event class by that name; unknown names
 * give null. The constructor stores the parameters and builds the framed wire string once. equals,
 * hashCode and toString all work on that string, so two transactions with the same name and
 * parameters compare equal whatever their letter case. Subclasses read their fields by position
 * from params and use the equalsParam helpers to pair responses with requests.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.telephony.event.CallStateEvent
import com.ixdatix.Presentity.telephony.event.ForwardingStateEvent
import com.ixdatix.Presentity.telephony.event.GroupCallHistoryUpdatedEvent
import com.ixdatix.Presentity.telephony.event.GroupChangedEvent
import com.ixdatix.Presentity.telephony.event.GroupInfoEvent
import com.ixdatix.Presentity.telephony.event.GroupModeInfoEvent
import com.ixdatix.Presentity.telephony.event.GroupPresenceInfoEvent
import com.ixdatix.Presentity.telephony.event.InitializedEvent
import com.ixdatix.Presentity.telephony.event.LineStateEvent
import com.ixdatix.Presentity.telephony.event.LookupEvent
import com.ixdatix.Presentity.telephony.event.MonitorUnloadedEvent
import com.ixdatix.Presentity.telephony.event.PresenceInformationEvent
import com.ixdatix.Presentity.telephony.event.RecordingStateEvent

/**
 * Outgoing requests, built through subclass createRequest methods, and incoming messages, built by
 * parse, both go through this constructor. So name is the request name for the first and the
 * received response or event name for the second.
 */
abstract class Transaction protected constructor(val name: String, vararg params: String) {

    companion object {
        private const val STX = '\u0002'
        private const val ETX = '\u0003'
        private const val DELIMITER = ';'

        private const val LOG_TAG = "Transaction"

        /**
         * Takes one received frame and returns a typed transaction, or null when the name is not
         * recognised. For example STX LineState;100;Busy; ETX is trimmed to LineState;100;Busy,
         * split into three pieces, and becomes a LineStateEvent with parameters 100 and Busy.
         */
        fun parse(transaction: String): Transaction? {
            // Each trim removes every repeated occurrence at that end, so trailing delimiters are
            // gone before splitting. This also drops trailing empty parameters: X;a;; yields only
            // the parameter a.
            val responseStrSplit = transaction
                .trimStart(STX)
                .trimEnd(ETX)
                .trimEnd(DELIMITER)
                .split(DELIMITER)
                .toTypedArray()
            // split always returns at least one element, so index 0 exists even for an empty
            // input, which then gives an empty name and falls through to null.
            val name: String = responseStrSplit[0]
            val parms: Array<String> = if (responseStrSplit.size > 1) {
                responseStrSplit.copyOfRange(1, responseStrSplit.size)
            }
            else {
                emptyArray()
            }

            // Names are compared ignoring case, and the received name, not the request name, is
            // passed on as the new transaction's name.
            return when {
                "AliveResp".equals(name, true) ->
                    KeepAlive(name, *parms)
                "SubscribeResp".equals(name, true) ->
                    Subscribe(name, *parms)
                "GetPresenceInformationResp".equals(name, true) ->
                    GetPresenceInfo(name, *parms)
                "LineState".equals(name, true) ->
                    LineStateEvent(name, *parms)
                "ForwardingState".equals(name, true) ->
                    ForwardingStateEvent(name, *parms)
                "PresenceInformation".equals(name, true) ->
                    PresenceInformationEvent(name, *parms)
                "CallState".equals(name, true) ->
                    CallStateEvent(name, *parms)
                "UnSubscribeResp".equals(name, true) ->
                    Unsubscribe(name, *parms)
                "AutoDeflectResp".equals(name, true) ->
                    AutoDeflect(name, *parms)
                "MexCallResp".equals(name, true) ->
                    MexCall(name, *parms)
                VerifyIdentity.RESP_NAME.equals(name, true) ->
                    VerifyIdentity(name, *parms)
                "TelephonyInitialized".equals(name, true) ->
                    InitializedEvent(name, *parms)
                "GetGroupsForUserResp".equals(name, true) ->
                    GetGroupsForUser(name, *parms)
                "GetGroupPresenceModesResp".equals(name, true) ->
                    GetGroupPresenceModes(name, *parms)
                "GetGroupPresenceModesV2Resp".equals(name, true) ->
                    GetGroupPresenceModesV2(name, *parms)
                "GetGroupPresenceInformationResp".equals(name, true) ->
                    GetGroupPresenceInformation(name, *parms)
                "GetLoggedOnUsersInGroupResp".equals(name, true) ->
                    GetLoggedOnUsersForGroup(name, *parms)
                "MonitorUnloaded".equals(name, true) ->
                    MonitorUnloadedEvent(name, *parms)
                "GroupInformation".equals(name, true) ->
                    GroupInfoEvent(name, *parms)
                "LoginUserToGroupResp".equals(name, true) ->
                    LoginUserToGroup(name, *parms)
                "LoginUserToGroupV2Resp".equals(name, true) ->
                    LoginUserToGroupV2(name, *parms)
                "GroupChanged".equals(name, true) ->
                    GroupChangedEvent(name, *parms)
                "GroupPresenceInformation".equals(name, true) ->
                    GroupPresenceInfoEvent(name, *parms)
                "GroupModeInformation".equals(name, true) ->
                    GroupModeInfoEvent(name, *parms)
                "TransferCallsResponse".equals(name, true) ->
                    TransferCalls(name, *parms)
                "RecordState".equals(name, true) ->
                    RecordingStateEvent(name, *parms)
                "StartResp".equals(name, true) ->
                    Start(name, *parms)
                "StopResp".equals(name, true) ->
                    Stop(name, *parms)
                "SuspendResp".equals(name, true) ->
                    Suspend(name, *parms)
                "SetDefaultContextResp".equals(name, true) ->
                    SetDefaultContext(name, *parms)
                "SetGroupPresenceInformationResp".equals(name, true) ->
                    SetGroupPresenceInformation(name, *parms)
                "QueryFeatureResp".equals(name, true) ->
                    QueryFeature(name, *parms)
                "CallHistoryUpdated".equals(name, true) ->
                    GroupCallHistoryUpdatedEvent(name, *parms)
                "Lookup".equals(name, true) ->
                    LookupEvent(name, *parms)
                "HangupResp".equals(name, true) ->
                    Hangup(name, *parms)
                else -> {
                    null
                }
            }
        }
    }

    /**
     * Declared before originalTransactionString because properties initialise in declaration
     * order, and the wire string's initialiser adds to and reads this list.
     */
    val params: Parameters = Parameters()
    // Wire format: STX name;param1;param2;... ETX
    protected val originalTransactionString: String = try {
                // Here params is the constructor's vararg array, which shadows the property, while
                // this.params is the Parameters list. Any exception while building leaves the wire
                // string empty, and that empty string then drives equals, hashCode and toString.
                if (params.isNotEmpty()) this.params.addAll(mutableListOf(*params))
                "$STX$name$DELIMITER${this.params.build(DELIMITER)}$ETX"
             } catch (ex: Exception) {
                 ""
             }

    override fun equals(other: Any?): Boolean =
        if (other is Transaction) originalTransactionString.equals(other.originalTransactionString, true)
        else super.equals(other)

    /**
     * Lowercases so that strings equal under the case-insensitive equals also hash alike.
     */
    override fun hashCode(): Int = originalTransactionString.lowercase().hashCode()

    protected fun equalsName(other: Transaction) =
        name == other.name
    /**
     * Compare the first and second parameters. Subclasses use them in isResponseToRequest to tie a
     * response to its request.
     */
    internal fun equalsParam1(other: Transaction) =
        params[0] == other.params[0]
    internal fun equalsParam2(other: Transaction) =
        params[1] == other.params[1]

    protected fun getParameterValue(idx: Int) =
        if(params.count() < idx) "" else params[idx]

    override fun toString() = originalTransactionString
}
