/*
 * Fetches a group's call history or voicemail list from the server and stores it in that group's
 * history provider, or refreshes the reservation fields of one history item. sendRequest copies
 * the intent extras into fields, finds the provider through the group service and, when appending,
 * pages from the date of the oldest stored entry. processResponse and notifyResult read those
 * fields, so sendRequest must run first. A list load clears the matching list unless appending,
 * fills in each parsed entry from the contact book through PhoneLookup, and then marks call
 * history as loaded.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.graphics.Bitmap

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.callhistory.CallHistoryInfo
import com.ixdatix.Presentity.callhistory.CallHistoryProvider
import com.ixdatix.Presentity.core.contacts.CachedContactBook
import com.ixdatix.Presentity.core.contacts.ContactBook
import com.ixdatix.Presentity.core.http.ClientResponse
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.parser.FakeResponse
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.CallHistoryGetParser
import com.ixdatix.Presentity.parser.xml.VoicemailGetParser

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class GroupCallHistoryGet(
    appContext: PresentityApplication,
    processorContext: ProcessorContext
) : ProcessorBase(appContext, processorContext), Processor {
    /**
     * Assigned only in sendRequest, so notifyResult throws UninitializedPropertyAccessException if
     * it runs before sendRequest.
     */
    private lateinit var _targetAddress: String
    private var _loadXmore: Int = 0
    private var _append: Boolean = false
    private var _clientResponse: ClientResponse? = null
    private var _isVoicemailOnly: Boolean = false
    private var _historyType = ""
    /**
     * Stays empty unless appending with a provider, and is passed to the client as is.
     */
    private var _oldestCreateDate = ""
    private var _historyProvider: CallHistoryProvider? = null
    /**
     * A positive id switches all three methods to single-item mode; the default 0 means a list
     * load.
     */
    private var _historyItemId = 0

    override fun sendRequest(): RequestResult {
        _targetAddress = processorContext.intent.getStringExtra("extra.call_history_target_address", "")
        _loadXmore = processorContext.intent.getIntExtra("extra.call_history_load_x_more", 100)
        _append = processorContext.intent.getBooleanExtra("extra.append", false)
        _historyType = processorContext.intent.getStringExtra("extra.call_history_type", "")
        // Any other value, including an absent extra, selects call history.
        _isVoicemailOnly = _historyType == "VOICEMAIL_ONLY"
        _historyItemId = processorContext.intent.getIntExtra("extra.group_call_history_id", 0)

        val groupService = PresentityApplication.instance().groupService
        // Null when no group matches; the request is still sent, but processResponse then reports
        // failure without parsing.
        _historyProvider = groupService.getGroup("", _targetAddress)?.getHistoryProvider()

        if (_historyProvider != null) {
            if (_append) {
                // Voicemail pages by the oldest voicemail's dateCreated and call history by the
                // oldest item's dateGenerated; an empty store passes an empty string to the
                // formatter.
                _oldestCreateDate = if (_isVoicemailOnly) {
                    DateHelper.formatServerDateTime(_historyProvider?.getOldestVoicemail()?.dateCreated ?: "")
                } else {
                    DateHelper.formatServerDateTime(_historyProvider?.getOldestHistoryItem()?.dateGenerated ?: "")
                }
            }
        }

        _clientResponse = client.getGroupCallHistory(
            _targetAddress,
            _historyType,
            _oldestCreateDate,
            _loadXmore,
            _historyItemId
        )
        return RequestResultBase(_clientResponse!!)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        if (_historyProvider == null) {
            return FakeResponse(false)
        }
        // Single-item mode reads only the first parsed entry. Its reservation fields are copied
        // only if its id equals the requested id and the provider holds a local item with that id.
        // Nothing is cleared, and isCallHistoryLoaded is not set.
        if (_historyItemId > 0) {
            val callHistoryGetParser = CallHistoryGetParser()
            val response: ParserResult = callHistoryGetParser.parse(result)
            if (response.getSuccess()) {
                val callHistoryFromServer = callHistoryGetParser.callHistory.toTypedArray().firstOrNull()
                if (callHistoryFromServer != null) {
                    val item = if (callHistoryFromServer.id == _historyItemId) {
                        _historyProvider?.findWithId(_historyItemId)
                    } else {
                        null
                    }
                    if (item != null) {
                        item.reservedByName = callHistoryFromServer.reservedByName
                        item.reservedByUserId = callHistoryFromServer.reservedByUserId
                    }
                }
            }
            return response
        }

        // A fresh load replaces only the list for this mode, so a voicemail load leaves call
        // history intact and the reverse.
        if (!_append) {
            if (_isVoicemailOnly) {
                _historyProvider?.clearVoicemail()
            } else {
                _historyProvider?.clearHistory()
            }
        }

        val dateTimeNow: DateTime = DateTime.now()
        // A dateGenerated that does not match this pattern makes parseDateTime throw
        // IllegalArgumentException. The finally block still clears the cache, but no rows are
        // added.
        val formatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")

        // One cached contact book serves the phonebook checks and the lookups for every entry in
        // this response, and it is cleared in the finally block.
        val cb: ContactBook = ContactBook(appContext)
        val ccb: CachedContactBook = CachedContactBook(cb)
        val phoneLookup: PhoneLookup = PhoneLookup(ccb)

        val response: ParserResult
        try {
            if (!_isVoicemailOnly) {
                val callHistoryEntries: ArrayList<CallHistoryInfo> = ArrayList()
                val callHistoryGetParser = CallHistoryGetParser()
                response = callHistoryGetParser.parse(result)
                if (response.getSuccess()) {
                    for (callHistoryEntry in callHistoryGetParser.callHistory) {
                        callHistoryEntry.dialableNumberExistInPhonebook =
                            ccb.phoneNumberExistInContactBook(callHistoryEntry.dialableNumber, true)
                        val generatedDate: DateTime = formatter.parseDateTime(callHistoryEntry.dateGenerated)
                        // Every entry is compared against the same dateTimeNow, taken once before
                        // the loop.
                        callHistoryEntry.generatedToday = DateHelper.isFromDate(generatedDate, dateTimeNow)

                        try {
                            // Because preferName is true, an entry whose server name is not empty
                            // returns early. It keeps that name but gets an empty device type and
                            // thumbnail URI, and isContact is false.
                            phoneLookup(
                                true,
                                callHistoryEntry.dialableNumber,
                                callHistoryEntry.otherPartyName,
                                ""
                            )

                            callHistoryEntry.otherPartyName = phoneLookup.senderName
                            callHistoryEntry.senderDeviceTypeName = phoneLookup.deviceTypeName
                            callHistoryEntry.senderThumbnailUri = phoneLookup.photoUri
                            callHistoryEntry.isContact = phoneLookup.isContact

                            // The thumbnail is overwritten only when the contact has a profile
                            // image, so otherwise any value already on the entry stays.
                            phoneLookup.photo?.let {
                                callHistoryEntry.senderThumbnail = it
                            }
                        } finally {
                            // The lookup object is reused for every entry, and the early-return
                            // path does not reset isContact or photo, so clearing here stops
                            // values carrying over to the next entry.
                            phoneLookup.clear()
                        }

                        callHistoryEntries.add(callHistoryEntry)
                    }
                }
                // Runs even when parsing failed, and then adds an empty list.
                _historyProvider?.addRows(callHistoryEntries)
            } else {
                val voicemailGetParser = VoicemailGetParser()
                response = voicemailGetParser.parse(result)
                if (response.getSuccess() && !voicemailGetParser.voicemail.isEmpty()) {
                    _historyProvider?.addVoicemails(voicemailGetParser.voicemail)
                }
            }
        } finally {
            ccb.clear()
        }
        // Set after either branch, even when the parse reported failure.
        appContext.isCallHistoryLoaded = true
        return response
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        // The success flag is not checked, so a broadcast is sent whether or not the request
        // succeeded.
        if (_historyItemId > 0) {
            IntentUtils.Groups.CallHistory.broadcastCallHistoryItemUpdated(context, _targetAddress, _historyItemId)
        } else {
            IntentUtils.Groups.CallHistory.broadcastCallHistoryUpdated(context, _targetAddress, _historyType)
        }
    }

    /**
     * Reusable result holder: invoke fills the public fields, the caller reads them, and clear
     * resets them before the next use.
     */
    private inner class PhoneLookup(private val ccb: CachedContactBook) {
        var isContact = false
            private set
        var senderName = ""
            private set
        var deviceTypeName = ""
            private set
        var photoUri = ""
            private set
        var photo: Bitmap? = null
            private set

        private var phoneNumber = ""

        operator fun invoke(preferName: Boolean, newPhoneNumber: String, newSenderName: String, newDeviceTypeName: String): PhoneLookup {
            phoneNumber = newPhoneNumber
            senderName = newSenderName
            deviceTypeName = newDeviceTypeName
            // An empty name always falls through to the contact lookup.
            if (preferName && senderName.isNotEmpty())
                return this

            val contact = ccb.getContactForPhoneNumber(newPhoneNumber)
            contact?.let {
                isContact = true

                // Each pass overwrites the name and device type, so the label kept comes from the
                // contact's last listed phone. A contact with no phones keeps the name passed in,
                // yet isContact is still set.
                for (phoneNumber in it.getPhones())
                {
                    if (preferName) {
                        senderName = it.displayName ?: ""
                    }
                    deviceTypeName = phoneNumber.getTypeLabel() ?: ""
                }

                // The URI and the image are each set only when the contact has one.
                it.getThumbnailUri()?.let { uri -> photoUri = uri.toString() }
                it.getProfileImage()?.let { image -> photo = image }
            }
            return this
        }

        fun clear() {
            this.isContact = false
            this.phoneNumber = ""
            this.senderName = ""
            this.deviceTypeName = ""
            this.photoUri = ""
            this.photo = null
        }

    }
}
