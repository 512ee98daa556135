/*
 * Fetches call history from the server and merges three kinds of rows into a local history
 * provider: call recordings, voicemails and plain history entries. sendRequest reads the target
 * address and load-more count from the intent, finds the date of the oldest stored entry when
 * paging, and issues the request. processResponse runs three parsers over the same response,
 * resolves names and photos through one reused PhoneLookup, and writes the rows to the provider
 * chosen by the target address. The private fields carry state from sendRequest into
 * processResponse and notifyResult, so sendRequest has to run first.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.graphics.Bitmap
import android.util.SparseArray

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.callhistory.CallHistoryInfo
import com.ixdatix.Presentity.callhistory.CallHistoryProvider
import com.ixdatix.Presentity.callhistory.CallRecordingInfo
import com.ixdatix.Presentity.core.contacts.CachedContactBook
import com.ixdatix.Presentity.core.contacts.ContactBook
import com.ixdatix.Presentity.core.http.ClientResponse
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.parser.FakeResponse
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.CallHistoryGetParser
import com.ixdatix.Presentity.parser.xml.CallRecordingsGetParser
import com.ixdatix.Presentity.parser.xml.VoicemailGetParser
import com.ixdatix.Presentity.voicemail.VoicemailInfo

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class CallHistoryGet(appContext: PresentityApplication, processorContext: ProcessorContext) :
        ProcessorBase(appContext, processorContext), Processor {

    /**
     * Holds the client's response so that RequestResultBase can wrap it.
     */
    private var _clientResponse: ClientResponse? = null
    /**
     * An empty value selects the application-wide history provider; any other value is matched
     * against group extensions in both request and response handling.
     */
    private var _targetAddress = ""
    /**
     * -1 means a full refresh that clears stored history; 0 or above marks a paging fetch that
     * appends to what is already stored.
     */
    private var _loadXmore = -1
    /**
     * Stays empty unless a paging fetch finds a stored oldest item; it is passed to the client
     * together with the target address and count.
     */
    private var _oldestCreateDate = ""

    override fun sendRequest(): RequestResult {
        // -1 when no extra number of results is requested
        _loadXmore = this.processorContext.intent.getIntExtra("extra.call_history_load_x_more", -1)
        _targetAddress = this.processorContext.intent.getStringExtra("extra.call_history_target_address", "")

        // If loading more results form the server determine the date of the oldest loaded call history result
        if (_loadXmore > -1) {
            val callHistory: CallHistoryProvider?

            callHistory = if (_targetAddress.isNotEmpty()) {
                val group = PresentityApplication.instance().groupService.getGroup("", _targetAddress)
                group?.historyProvider
            } else
                PresentityApplication.instance().callHistoryProvider

            if (callHistory != null) {
                // If the provider holds no items or the oldest has no date, the cutoff stays
                // empty.
                val oldest = callHistory.getOldestHistoryItem()
                _oldestCreateDate = oldest?.dateGenerated ?: ""
            }
        }
        this._clientResponse = client.getCallHistory(_targetAddress, _oldestCreateDate, _loadXmore)
        return RequestResultBase(this._clientResponse!!)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val now = DateTime.now()
        // Every date string parsed below must match this pattern, including a numeric zone offset;
        // a string that does not match throws, which aborts the whole response while the finally
        // block still clears the contact cache.
        val dtParser = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
        val groups = PresentityApplication.instance().groupService.allGroups

        // Determine which call history provider to use based on the targetAddress associated with this request
        var callHistoryProvider: CallHistoryProvider? = null
        if (_targetAddress.isEmpty()) {
            callHistoryProvider = PresentityApplication.instance().callHistoryProvider
        } else {
            // The first group whose extension equals the target is used; no match gives a null
            // provider.
            val groupInfo = groups.firstOrNull { it.extension == _targetAddress }
            callHistoryProvider = groupInfo?.historyProvider
        }
        if (callHistoryProvider == null)
            // Returning here happens before clear(), so stored history is left untouched when no
            // provider exists.
            return FakeResponse(false)
        // Clear the call history unless this is an additional fetch
        if (_loadXmore == -1) {
            callHistoryProvider.clear()
        }
        val callHistory = ArrayList<CallHistoryInfo>()
        // These localized unit words and the "and" word are passed to formatDuration for every
        // row.
        val shortHour = appContext.getString(R.string.short_hour)
        val shortMinutes = appContext.getString(R.string.short_minutes)
        val shortSeconds = appContext.getString(R.string.short_seconds)
        val stringAnd = appContext.getString(R.string.general_string_and)

        // The cached contact book is shared by all rows and is released in the outer finally
        // block.
        val cbService = CachedContactBook(ContactBook(appContext))
        // One PhoneLookup instance is reused for every row; each row's finally calls clear() so
        // one row's name, photo or contact flag cannot carry over to the next.
        val phoneLookup = PhoneLookup(cbService)
        // A null features object counts as disabled, so recording parsing is skipped entirely.
        val canGetCallRecordings = appContext.features?.enableCallRecording == true
        try {
            var recordings: List<CallRecordingInfo>? = null
            // Keyed by history id, so that plain history entries parsed later can pick up their
            // recording id.
            val recordingsToMessages = SparseArray<CallRecordingInfo>()
            if (canGetCallRecordings) {

                val parser3 = CallRecordingsGetParser()
                val recordingResult = parser3.parse(result)
                if (recordingResult.success) {
                    recordings = parser3.getRecordings()

                    recordings!!.forEach {
                        val history = CallHistoryInfo()

                        if (it.hasHistoryId())
                            // Only recordings that carry a history id are indexed; the rest still
                            // become rows but cannot be linked.
                            recordingsToMessages.append(it.historyId, it)

                        history.id = it.historyId
                        // Type 5 marks recording rows and type 3 voicemail rows; plain history
                        // entries keep the type their parser gives them.
                        history.type = 5
                        history.dateGenerated = it.dateCreated
                        history.dateGeneratedShort = it.dateCreatedShort
                        history.recordingId = it.id
                        history.isMissed = false
                        history.otherPartyNumber = it.ani
                        history.dialableNumber = it.dialableNumber
                        history.dialableNumberExistInPhonebook = cbService.phoneNumberExistInContactBook(it.ani, true)
                        history.duration = it.length
                        history.formattedDuration = formatDuration(
                                it.length,
                                shortHour,
                                shortMinutes,
                                shortSeconds,
                                stringAnd
                        )
                        history.voicemailStatus = it.status
                        history.generatedToday = DateHelper.isFromDate(dtParser.parseDateTime(it.dateCreated), now)

                        history.note = it.note

                        try {
                            // With override set and a non-empty forwarder name, the lookup returns
                            // that name without querying contacts, so isContact stays false and no
                            // photo is set.
                            val lookup = phoneLookup(true, it.dialableNumber, it.forwarderName, "")
                            history.senderName = lookup.name
                            history.senderDeviceTypeName = lookup.deviceTypeName
                            history.senderThumbnailUri = lookup.photoUri
                            history.isContact = lookup.isContact
                            lookup.photo?.let { photo ->
                                history.senderThumbnail = photo
                            }
                        } finally {
                            phoneLookup.clear()
                        }

                        callHistory.add(history)
                    }
                }
            }

            var vmails: List<VoicemailInfo>? = null
            // Keyed by voicemail id, which plain history entries of type 3 reference through
            // messageId.
            val vmailMap = SparseArray<VoicemailInfo>()
            val parser2 = VoicemailGetParser()
            val voicemailResult = parser2.parse(result)
            if (voicemailResult.success) {
                vmails = parser2.voicemail

                // Create Call history objects for the return value and add voicemail objects to the lookup
                vmails!!.forEach {
                    vmailMap.append(it.id, it)

                    val history = CallHistoryInfo()

                    // For example, historyId 0 and id 42 give a row id of 42, while historyId 7
                    // gives 7.
                    history.id = if (it.historyId > 0) it.historyId else it.id //handles newer servers that give history id's, and older servers
                    history.type = 3
                    history.dateGenerated = it.dateCreated
                    history.dateGeneratedShort = it.dateCreatedShort
                    // Keeps the voicemail id even when the row id comes from historyId.
                    history.messageId = it.id //to handles ties to the vmailMap
                    history.isMissed = false
                    history.otherPartyNumber = it.ani
                    history.dialableNumber = it.dialableNumber
                    history.dialableNumberExistInPhonebook = cbService.phoneNumberExistInContactBook(it.ani, true)
                    history.duration = it.length
                    history.formattedDuration = formatDuration(
                            it.length,
                            shortHour,
                            shortMinutes,
                            shortSeconds,
                            stringAnd
                    )
                    history.voicemailStatus = it.status
                    history.generatedToday = DateHelper.isFromDate(dtParser.parseDateTime(it.dateCreated), now)

                    history.note = it.note

                    try {
                        val lookup = phoneLookup(true, it.dialableNumber, it.aniName, "")
                        history.senderName = lookup.name
                        history.senderDeviceTypeName = lookup.deviceTypeName
                        history.senderThumbnailUri = lookup.photoUri
                        history.isContact = lookup.isContact
                        lookup.photo?.let { photo ->
                            history.senderThumbnail = photo
                        }
                    } finally {
                        phoneLookup.clear()
                    }

                    callHistory.add(history)
                }
            }

            // Plain entries are parsed last, and their parse result is what this method returns.
            val parser = CallHistoryGetParser()
            val getHistoryResult = parser.parse(result)
            if (getHistoryResult.success) {
                parser.callHistory.forEach {
                    if (canGetCallRecordings) {
                        // SparseArray.get returns null for an absent key, so entries without a
                        // matching recording keep their recordingId.
                        val rec = recordingsToMessages.get(it.id)
                        if(rec != null && rec.hasHistoryId()){
                            it.recordingId = rec.id
                        }
                    }

                    // Voicemail entries take their length from the matching voicemail when there is one
                    val length = if (it.type == 3)
                        // For example, a type 3 entry with messageId 42 whose voicemail has length
                        // 65 takes 65; if no voicemail 42 was parsed, its own duration is kept.
                        vmailMap.get(it.messageId)?.length ?: it.duration
                    else it.duration

                    it.duration = length
                    it.formattedDuration = formatDuration(
                            length,
                            shortHour,
                            shortMinutes,
                            shortSeconds,
                            stringAnd
                    )
                    // Unlike recording and voicemail rows, which check the ani, plain entries
                    // check their dialable number against the phonebook.
                    it.dialableNumberExistInPhonebook = cbService.phoneNumberExistInContactBook(it.dialableNumber, true)
                    it.generatedToday = DateHelper.isFromDate(dtParser.parseDateTime(it.dateGenerated), now)
                    try {
                        // A non-empty server-supplied name is kept as is; an empty one is replaced
                        // by the contact's display name when the number matches a contact.
                        val lookup = phoneLookup(true, it.dialableNumber, it.otherPartyName, "")
                        it.otherPartyName = lookup.name
                        it.senderDeviceTypeName = lookup.deviceTypeName
                        it.senderThumbnailUri = lookup.photoUri
                        it.isContact = lookup.isContact
                        lookup.photo?.let { photo ->
                            it.senderThumbnail = photo
                        }
                    } finally {
                        phoneLookup.clear()
                    }

                    // The parsed entry itself is updated and added, so no copy is made here.
                    callHistory.add(it)
                }
            }

            // Add all of the processed rows
            callHistoryProvider.addRows(callHistory)
            recordings?.let {
                // Empty lists are not forwarded to the provider.
                if (recordings.any())
                    callHistoryProvider.addRecordings(it)
            }
            vmails?.let {
                if (vmails.any())
                    callHistoryProvider.addVoicemails(vmails)
            }
            // This is set whenever no exception occurred, even if one or more parsers reported
            // failure.
            appContext.isCallHistoryLoaded = true

            // A failed recording or voicemail parse does not change this result; only the history
            // parser's outcome is reported.
            return getHistoryResult
        } finally {
            cbService.clear()
        }
    }


    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        // The broadcast is sent whatever success and errorMessage hold, carrying the target
        // address so listeners can tell which history changed.
        IntentUtils.CallHistory.broadcastCallHistoryUpdated(context, _targetAddress)
    }

    /**
     * A mutable holder whose invoke fills its properties and returns itself; callers read the
     * properties right away and must call clear() before the next lookup.
     */
    private class PhoneLookup(private val ccb: CachedContactBook) {
        var isContact = false
            private set
        private var phoneNumber = ""
        var name = ""
            private set
        var deviceTypeName = ""
            private set
        var photoUri = ""
            private set
        var photo: Bitmap? = null
            private set


        fun clear() {
            isContact = false
            phoneNumber = ""
            name = ""
            deviceTypeName = ""
            photoUri = ""
            photo = null
        }

        /**
         * With override set and a non-empty name, the call returns without a contact query.
         * Otherwise, a matched contact sets isContact, the photo URI and the bitmap. An unmatched
         * number leaves the given name and device type in place.
         */
        operator fun invoke(overrideDbName: Boolean, newPhoneNumber: String, newName: String, newDeviceTypeName: String): PhoneLookup {
            phoneNumber = newPhoneNumber
            name = newName
            deviceTypeName = newDeviceTypeName
            if ((overrideDbName) && (newName.isNotEmpty()))
                return this

            val contact = ccb.getContactForPhoneNumber(newPhoneNumber)
            contact?.let {
                isContact = true
                // The loop runs once per phone, so deviceTypeName ends as the last phone's label;
                // a contact with no phones keeps the passed name and device type.
                contact.phones.forEach {
                    if (overrideDbName) {
                        name = contact.displayName ?: ""
                    }
                    deviceTypeName = it.typeLabel ?: ""
                }
                contact.thumbnailUri?.let {
                    photoUri = it.toString()
                }
                contact.profileImage?.let {
                    photo = it
                }
            }
            return this
        }
    }

    companion object {
        /**
         * Builds a string from the hours, minutes and seconds that getTimeFromSeconds returns,
         * skipping zero parts. For example, 1, 2 and 5 give "1 h 2 m and 5 s", using whatever unit
         * words are passed in; zero seconds in total gives an empty string.
         */
        fun formatDuration(seconds: Int, shortHour:String, shortMinutes:String, shortSeconds: String, stringAnd: String): String {
            val timeObj = DateHelper.getTimeFromSeconds(seconds)
            val sb = StringBuilder()

            var printAnd = false
            if (timeObj.hours > 0) {
                sb.append(timeObj.hours)
                        .append(" ")
                        .append(shortHour)
                        .append(" ")
            }
            if (timeObj.minutes > 0) {
                sb.append(timeObj.minutes)
                        .append(" ")
                        .append(shortMinutes)
                        .append(" ")
                // Only a non-zero minutes part enables "and", so hours followed directly by
                // seconds are joined without it.
                printAnd = true
            }
            if (timeObj.seconds > 0) {
                if (printAnd) {
                    sb.append(stringAnd)
                            .append(" ")
                            .append(timeObj.seconds)
                            .append(" ")
                            .append(shortSeconds)
                } else {
                    sb.append(timeObj.seconds)
                            .append(" ")
                            .append(shortSeconds)
                }
            }

            // When the seconds part is zero, the result keeps the trailing space after the last
            // unit word.
            return sb.toString()
        }
    }

}
