/*
 * Holds one diversion as a read-only Parcelable value, built directly or through Builder. Builder
 * accepts dates as strings in the pattern yyyy-MM-dd'T'HH:mm:ssZ and parses them with Joda-Time,
 * and the same pattern formats them back to strings. The companion object adds lookups that need
 * no instance: a display name for an hvd code, a check whether a device forwards to its voicemail
 * address, and bit tests on a flags value.
 */
package com.ixdatix.Presentity.diversion

import android.os.Parcelable
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.helpers.Helper
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.telephony.ForwardingStateInfo
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice
import kotlinx.parcelize.Parcelize
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

@Parcelize
class DiversionInfo(val id: Int,
                    val reasonId: Int,
                    val name: String,
                    val description: String?,
                    private val fromDate: DateTime?,
                    private val endDate: DateTime?,
                    val destination: String,
                    val isRemovable: Boolean,
                    val isOpenPhone: Boolean,
                    val isContinuos : Boolean,
                    val isUntilNextWorkingDay : Boolean,
                    val isModifiable : Boolean,
                    val isActive : Boolean,
                    val source : Int,
                    val message : String?,
                    val flags : Int,
                    val callProfileId : String?) : Parcelable {


    /**
     * A null builder destination becomes an empty string, so isDivertedToOther is false for it.
     */
    private constructor(builder : Builder) : this(builder.id,
        builder.reasonId,
        builder.name,
        builder.description,
        builder.fromDate,
        builder.endDate,
        builder.destination ?: "",
        builder.isRemovable,
        builder.isOpenPhone,
        builder.isContinuos,
        builder.isUntilNextWorkingDay,
        builder.isModifiable,
        builder.isActive,
        builder.source,
        builder.message,
        builder.flags,
        builder.callProfileId)

    val isDivertedToOther : Boolean
        get() = destination.length > 0

    /**
     * The builder's default message is an empty string, which counts as no message.
     */
    val haveMessage : Boolean
        get()= !message.isNullOrEmpty()

    /**
     * Returns an empty string when there is no start date, whereas endDateTimeString returns null
     * in that case.
     */
    fun fromDateTimeString(): String {
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
        return fromDate?.toString(formatter) ?: ""
    }

    fun endDateTimeString(): String? {
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
        return endDate?.toString(formatter)
    }

    class Builder {
        var id = 0
        var reasonId = 0
        var name = ""
        var description: String? = null
        var fromDate: DateTime? = null
            private set
        var endDate: DateTime? = null
            private set
        var destination: String? = ""
        var isRemovable = false
        var isOpenPhone = false
        var isContinuos = false
        var isUntilNextWorkingDay = false
        var isModifiable = false
        var isActive = false
        var source = -1
        var message = ""
        var flags = 0
        var callProfileId: String? = null

        fun build(): DiversionInfo {
            return DiversionInfo(this)
        }

        fun setFromDateString(dateTime: String) {
            val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
            // Joda-Time throws on text that does not match the pattern, unlike setEndDateString,
            // which swallows the error.
            fromDate = formatter.parseDateTime(dateTime)
        }

        /**
         * Null or empty input leaves endDate and isContinuos untouched. isContinuos is assigned
         * before parsing, so it keeps that result even when the date fails to parse and endDate
         * stays null.
         */
        fun setEndDateString(dateTime: String?) {
            if (dateTime != null && dateTime.isNotEmpty()) {
                try {
                    isContinuos = DateHelper.isContinuosDivertString(dateTime)
                    val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                    endDate = formatter.parseDateTime(dateTime)
                } catch (ignored: Exception) {
                    // Ignore invalid date string
                }
            }
        }
    }

    companion object {

        /**
         * Codes 96 and 98 map to fixed string resources and 99 to an empty name without consulting
         * the list. Any other code uses the matching hvd code's name, or an empty string when none
         * matches.
         */
        fun getNameFromHvdCode(appContext: PresentityApplication, hvdCodeId : Int) : String {
            if(hvdCodeId == 96) {
                return appContext.getString(R.string.divert_reason_multiple)
            }
            if(hvdCodeId == 98) {
                return appContext.getString(R.string.divert_reason_busy)
            }
            if(hvdCodeId == 99) {
                return ""
            }
            val hvdCodes : List<HvdCodeInfo> = PresentityApplication.instance().hvdCodes
            val hvdCodeInfo = hvdCodes.firstOrNull{it.hvdCodeId == hvdCodeId}

            return hvdCodeInfo?.name ?: ""
        }

        /**
         * The three overloads each peel off one nullable level, so a null device, forwarding state
         * or forwarding address yields false. Otherwise the voicemail address, formatted with the
         * extension (empty if null), must equal the forwarding address ignoring case.
         */
        fun isForwardedToVoicemail(voicemailAddress: String, device: TelephonyManagerDevice?) : Boolean {
            return device != null &&
                    isForwardedToVoicemail(voicemailAddress, device.extension, device.forwardingState)
        }

        private fun isForwardedToVoicemail(voicemailAddress: String, extension: String?, info: ForwardingStateInfo?) : Boolean {
            return info != null &&
                    isForwardedToVoicemail(voicemailAddress, extension, info.forwardingAddress)
        }

        private fun isForwardedToVoicemail(voicemailAddress: String, extension: String?, forwardingAddress: String?) : Boolean {
            return forwardingAddress != null &&
                    Helper.formatAddress(voicemailAddress, extension.orEmpty()).equals(forwardingAddress, ignoreCase = true)
        }

        /**
         * Each flag test masks a single bit, so several can be true together: flags 0x21 makes
         * isOpen and isMobileDiverted true and isClosed and isFixedDiverted false.
         */
        fun isOpen(flags : Int) : Boolean {
            return flags and 0x1 == 0x1
        }

        fun isClosed(flags : Int) : Boolean {
            return flags and 0x2 == 0x2
        }

        fun isFixedDiverted(flags : Int) : Boolean {
            return flags and 0x10 == 0x10
        }

        fun isMobileDiverted(flags : Int) : Boolean {
            return flags and 0x20 == 0x20
        }
    }
}
