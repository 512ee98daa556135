/*
 * Fetches call history for either the user's own history or one group's history, then turns
 * recordings, voicemails and call records from a single server response into rows for the matching
 * history provider. sendRequest must run first: it reads the intent extras into _loadXmore and
 * _targetAddress, and processResponse later reuses both to pick the provider and to decide whether
 * to clear it. When paging, the date of the oldest stored item is sent so the server can return
 * older entries. processResponse runs three parsers over the same result and fills names and
 * photos through one shared PhoneLookup backed by a CachedContactBook. It adds all rows to the
 * provider at the end, and notifyResult broadcasts an update for the target address.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.graphics.Bitmap
import android.util.SparseArray

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.callhistory.CallHistoryInfo
import com.ixdatix.Presentity.callhistory.CallRecordingInfo
import com.ixdatix.Presentity.core.contacts.CachedContactBook
import com.ixdatix.Presentity.core.contacts.ContactBook
import com.ixdatix.Presentity.core.http.ClientResponse
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.AppFeatures
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.parser.FakeResponse
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.CallHistoryGetParser
import com.ixdatix.Presentity.parser.xml.CallRecordingsGetParser
import com.ixdatix.Presentity.parser.xml.VoicemailGetParser
import com.ixdatix.Presentity.voicemail.VoicemailInfo

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

internal class CallHistoryGetItem(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    /**
     * Filled in sendRequest, then wrapped in the RequestResult that the base flow later hands to
     * processResponse.
     */
    private var _clientResponse: ClientResponse? = null
    /**
     * -1 means a full reload, and processResponse then clears the provider. Any value from 0 up
     * asks for more items and makes processResponse append to the stored rows. The value is also
     * passed through to the client call.
     */
    private var _loadXmore = -1
    /**
     * An empty address selects the user's own call history provider. Any other value is matched
     * against a group's extension.
     */
    private var _targetAddress: String = ""
    /**
     * Stays empty unless this is a paging request and the provider already holds an item, so a
     * full reload sends an empty date.
     */
    private var _oldestCreateDate = ""

    override fun sendRequest(): RequestResult {
        _loadXmore = processorContext.intent.getIntExtra("extra.call_history_load_x_more", -1)
        _targetAddress = processorContext.intent.getStringExtra("extra.call_history_target_address","")
        val address = _targetAddress;

        // Example: if the extra is absent the value is -1, so this block is skipped and
        // _oldestCreateDate stays empty.
        if (_loadXmore  > -1) {
            // Lets find the oldest for paging
            val historyProvider =
                if (address.isNotEmpty()) {
                    // This finds the group through getGroup, while processResponse finds it by
                    // matching the extension in allGroups. A change to either lookup should keep
                    // the two in step.
                    PresentityApplication.instance().groupService.getGroup("", address)?.historyProvider
                } else {
                    PresentityApplication.instance().callHistoryProvider
                }
            if (historyProvider != null) {
                _oldestCreateDate = historyProvider.getOldestHistoryItem()?.dateGenerated ?: ""
            }
        }

        _clientResponse = client.getCallHistory(_targetAddress, _oldestCreateDate, _loadXmore)
        return RequestResultBase(_clientResponse!!)
    }

    /**
     * Builds rows in a fixed order: recordings, then voicemails, then call records, and adds them
     * to the provider only after all three have run. The call history parser's result is returned,
     * so a failed recordings or voicemail parse does not change success.
     */
    override fun processResponse(result: RequestResult): ParserResult {
        val today = DateTime.now()
        val dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
        val gms = PresentityApplication.instance().groupService
        val groupList = gms.allGroups

        // The provider is resolved again here instead of being kept from sendRequest.
        val historyProvider = if (_targetAddress.isEmpty()) PresentityApplication.instance().callHistoryProvider else groupList.firstOrNull({ g -> g.extension == _targetAddress })?.historyProvider

        if (historyProvider != null) {
            // Only a full reload wipes existing rows. A paging request keeps them so the older
            // page is appended.
            if (_loadXmore == -1) {
                historyProvider.clear()
            }
        } else {
            // Returning early skips parsing and leaves isCallHistoryLoaded unset.
            return FakeResponse(false)
        }

        val rows = ArrayList<CallHistoryInfo>()
        val shortHour = appContext.getString(R.string.short_hour)
        val shortMinutes = appContext.getString(R.string.short_minutes)
        val shortSeconds = appContext.getString(R.string.short_seconds)
        val andLabel = appContext.getString(R.string.general_string_and)
        val features: AppFeatures? = appContext.features
        // Stays null when the feature is off or parsing fails. The call record loop checks this to
        // decide whether to attach recording ids.
        var recordings : List<CallRecordingInfo>? = null
        var voicemail : MutableList<VoicemailInfo>? = null

        // One cache serves every number lookup in this pass, and the outer finally clears it even
        // when parsing throws.
        val ccb = CachedContactBook(ContactBook(appContext))
        val lookupPhone = PhoneLookup(ccb)
        var parserResult: ParserResult
        try {
            // Recordings keyed by the call history id they belong to
            val callRecordings = SparseArray<CallRecordingInfo>()

            // A null features object counts as disabled.
            if (features?.enableCallRecording == true) {
                // Add call recording details first so we can provide the ID to the call history link
                val recordingsParser = CallRecordingsGetParser()
                val recordingsResult = recordingsParser.parse(result)
                if (recordingsResult.success) {
                    recordings = recordingsParser.getRecordings()

                    for (recording in recordings) {
                        val row = CallHistoryInfo()
                        // Only recordings tied to a history id are indexed, so the call record
                        // with that id can later get this recording's id.
                        if (recording.hasHistoryId()) {
                            callRecordings.append(recording.historyId, recording)
                        }
                        // Type 5 marks a recording row. Voicemail rows use 3, the same value the
                        // call record loop checks to find a voicemail's length.
                        row.type = 5
                        row.dateGenerated = recording.dateCreated
                        row.dateGeneratedShort = recording.dateCreatedShort
                        row.recordingId = recording.id
                        row.isMissed = false
                        row.otherPartyNumber = recording.ani
                        row.dialableNumber = recording.dialableNumber
                        // The phonebook check uses the raw ani, while the name lookup below uses
                        // dialableNumber.
                        row.dialableNumberExistInPhonebook = ccb.phoneNumberExistInContactBook(
                            recording.ani,
                            true
                        )
                        row.duration = recording.length
                        row.formattedDuration =
                            formatDuration(
                                recording.length,
                                shortHour,
                                shortMinutes,
                                shortSeconds,
                                andLabel
                            )
                        row.voicemailStatus = recording.status
                        // parseDateTime throws on a date that does not match the pattern. The
                        // exception leaves this method, the contact book is still cleared, and no
                        // rows reach the provider.
                        row.generatedToday = DateHelper.isFromDate(
                            dtf.parseDateTime(recording.dateCreated),
                            today
                        )
                        row.note = recording.note
                        // Get the information from the cached contact book
                        try {
                            // With prioritization on, a non-empty forwarderName is kept and the
                            // contact book is not consulted. An empty name triggers the lookup.
                            val lookupResult = lookupPhone.invoke(
                                true,
                                recording.dialableNumber,
                                recording.forwarderName,
                                ""
                            )
                            row.senderName = lookupResult.name
                            row.senderDeviceTypeName = lookupResult.deviceTypeName
                            row.senderThumbnailUri = lookupResult.photoUri
                            row.isContact = lookupResult.isContact
                            lookupResult.photo?.let { row.senderThumbnail = it }
                        } finally {
                            // PhoneLookup is reused for every row and only overwrites isContact,
                            // photo and photoUri when a contact is found. Without this reset, one
                            // number's contact data would leak into the next row.
                            lookupPhone.clear()
                        }

                        // The rows are added to the provider right at the end

                        rows.add(row)
                    }
                }
            }

            // Voicemails keyed by their message id
            val voicemailRecords = SparseArray<VoicemailInfo>()
            val vmParser = VoicemailGetParser()
            val vmResult = vmParser.parse(result)
            if (vmResult.success) {
                voicemail = vmParser.voicemail

                for (item in voicemail) {
                    // Keyed by the voicemail id so a type 3 call record can find its voicemail
                    // through messageId.
                    voicemailRecords.append(item.id, item)
                    val row = CallHistoryInfo()
                    row.id = item.id
                    row.type = 3
                    row.dateGenerated = item.dateCreated
                    row.dateGeneratedShort = item.dateCreatedShort
                    row.messageId = item.id
                    row.isMissed = false
                    row.otherPartyNumber = item.ani
                    row.dialableNumber = item.dialableNumber
                    row.dialableNumberExistInPhonebook = ccb.phoneNumberExistInContactBook(
                        item.ani,
                        true
                    )
                    row.duration = item.length
                    row.formattedDuration =
                        formatDuration(
                            item.length,
                            shortHour,
                            shortMinutes,
                            shortSeconds,
                            andLabel
                        )
                    row.voicemailStatus = item.status
                    row.generatedToday = DateHelper.isFromDate(
                        dtf.parseDateTime(item.dateCreated),
                        today
                    )
                    row.note = item.note
                    // Get the information from the cached contact book
                    try {
                        val lookupResult = lookupPhone.invoke(
                            true,
                            item.dialableNumber,
                            item.aniName,
                            ""
                        )
                        row.senderName = lookupResult.name
                        row.senderDeviceTypeName = lookupResult.deviceTypeName
                        row.senderThumbnailUri = lookupResult.photoUri
                        row.isContact = lookupResult.isContact
                        lookupResult.photo?.let { row.senderThumbnail = it }
                    } finally {
                        lookupPhone.clear()
                    }

                    // The rows are added to the provider right at the end
                    rows.add(row)
                }
            }

            val callHistoryParser = CallHistoryGetParser()
            // This assignment decides the method's return value.
            parserResult = callHistoryParser.parse(result)
            if (parserResult.success) {
                for (record in callHistoryParser.callHistory) {
                    if (recordings != null) {
                        // Add recording identifier to history item
                        val callRecording = callRecordings.get(record.id)
                        // callRecordings is keyed by history id, so the record's own id finds the
                        // recording that belongs to this call.
                        if (callRecording?.hasHistoryId() == true)
                        {
                            record.recordingId = callRecording.id
                        }
                    }

                    // Example: a type 3 record with messageId 42, where voicemail 42 has length
                    // 75, gets duration 75 and not the record's own duration. If there is no
                    // voicemail with that id, or the record is another type, record.duration is
                    // used.
                    val length =
                        if (record.type == 3)
                            voicemailRecords.get(record.messageId)?.length
                                ?: record.duration
                        else
                            record.duration
                    record.dialableNumberExistInPhonebook =
                        ccb.phoneNumberExistInContactBook(
                            record.dialableNumber,
                            true
                        )
                    record.duration = length
                    record.formattedDuration =
                        formatDuration(
                            length,
                            shortHour,
                            shortMinutes,
                            shortSeconds,
                            andLabel
                        )
                    record.generatedToday = DateHelper.isFromDate(
                        dtf.parseDateTime(record.dateGenerated),
                        today
                    )

                    // Get the information from the cached contact book
                    try {
                        // The record's own name is passed in and then replaced by the result. An
                        // empty name is filled from the contact book, and a non-empty one comes
                        // back unchanged.
                        val lookupResult = lookupPhone.invoke(
                            true,
                            record.dialableNumber,
                            record.otherPartyName,
                            ""
                        )
                        record.otherPartyName = lookupResult.name
                        record.senderDeviceTypeName = lookupResult.deviceTypeName
                        record.senderThumbnailUri = lookupResult.photoUri
                        record.isContact = lookupResult.isContact
                        // A missing photo leaves any thumbnail the parser already set.
                        if (lookupResult.photo != null)
                            record.senderThumbnail = lookupResult.photo
                    } finally {
                        lookupPhone.clear()
                    }

                    // The rows are added to the provider right at the end
                    rows.add(record)
                }
            }

            // Ok, now add things to provider.  The info items always expect to be added
            historyProvider.addRows(rows)
            // Only non-empty lists are passed on.
            if (recordings != null && recordings.any()) historyProvider.addRecordings(recordings)
            if (voicemail != null && voicemail.any()) historyProvider.addVoicemails(voicemail)
        }
        finally {
            // Clear the contact book no matter what
           ccb.clear()
        }

        // Reached only when a provider was found and nothing threw.
        appContext.isCallHistoryLoaded = true
        return parserResult
    }

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        IntentUtils.CallHistory.broadcastCallHistoryUpdated(context, _targetAddress)
    }

    /**
     * A reusable holder: invoke fills its properties and returns itself so the caller can read
     * them, and clear must run between uses.
     */
    private class PhoneLookup(private val ccb: CachedContactBook) {
        private var phoneNumber : String = ""
        var name : String = ""
            private set
        var deviceTypeName : String = ""
            private set
        var photoUri : String = ""
            private set
        var photo : Bitmap? = null
            private set
        var isContact : Boolean = false
            private set

        fun clear() {
            isContact = false
            phoneNumber = ""
            name = ""
            deviceTypeName = ""
            photoUri = ""
            photo = null
        }

        /// Just return our properties after doing a lookup
        operator fun invoke(prioritizeContactBookName : Boolean, phoneNumberToLookup : String, infoName : String, infoDeviceTypeName : String) : PhoneLookup {
            this.phoneNumber = phoneNumberToLookup
            this.name = infoName
            this.deviceTypeName = infoDeviceTypeName

            // Example: with prioritization on and infoName "Desk", the contact book is skipped, so
            // the name stays "Desk", isContact stays false and there is no photo.
            if (!prioritizeContactBookName || infoName.isEmpty()) {
                val lookup = ccb.getContactForPhoneNumber(phoneNumberToLookup)
                if (lookup != null) {
                    isContact = true
                    // Each pass overwrites the same fields, so deviceTypeName ends as the last
                    // phone's label, whichever number matched. If the contact has no phones,
                    // isContact is still true but the name and device type keep the values passed
                    // in.
                    for (phone in lookup.phones) {
                        // Only stash in memory
                        if (prioritizeContactBookName) this.name =
                            lookup.displayName ?: ""
                        this.deviceTypeName = phone.typeLabel ?: ""
                    }
                    lookup.thumbnailUri?.let { this.photoUri = it.toString() }
                    lookup.profileImage?.let { this.photo = it }
                }
            }

            return this
        }

    }

    companion object {
        /**
         * Returns an empty string for zero. Example: hours 1, minutes 2, seconds 5 gives "1 h 2 m
         * and 5 s" with the given labels. Minutes without seconds leave a trailing space, and
         * hours with seconds but no minutes skip the "and".
         */
        fun formatDuration(duration : Int, shortHour: String, shortMinutes: String, shortSeconds:    String, andString:       String) : String {
            val time = DateHelper.getTimeFromSeconds(duration)
            val s = StringBuilder()
            if (time.hours > 0) s.append(time.hours.toString()).append(" ").append(shortHour).append(" ")

            val appendTrailingSpace = if (time.minutes > 0) {
                s.append(time.minutes.toString()).append(" ").append(shortMinutes).append(" ")
                true
            }
            else {
                false
            }

            if (time.seconds > 0) {
                if (appendTrailingSpace) {    // If we had shown minutes, we need to again show and label so its all grammatically correct
                    s.append(andString).append(" ").append(time.seconds.toString()).append(" ").append(shortSeconds)
                }
                else {                        // Otherwise we can skip the 'and' label
                    s.append(time.seconds.toString()).append(" ").append(shortSeconds)
                }
            }

            return s.toString()
        }
    }
}
