/*
 * Binds one call history or group voicemail row of a RecyclerView into the call_history_row_item
 * layout. bindCallHistory and bindVoicemail each install click and long-press forwarding and pick
 * a thumbnail or placeholder avatar. They then hand off to one populate method: call history items
 * are routed by their numeric type, while group voicemail items always go to the VoicemailInfo
 * variant. Every populate method writes the same set of views: title in text1, parenthesised type
 * in text3, summary in text2, short date in text4, optional via line in text5, type icon in icon2,
 * recording marker in icon3 and the status bar color. Each one sets the visibility of text5 and
 * icon3 on every pass, because RecyclerView reuses holders across items; newInstance is how
 * holders are created.
 */
package com.ixdatix.Presentity.callhistory

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.adapter.ViewHolderLongpressListener
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.groups.GroupVoicemailCallHistoryItemView
import com.ixdatix.Presentity.voicemail.VoicemailInfo

class SectionItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
	/**
	 * Each view is looked up once, on first access, and then cached for the life of the holder.
	 * NONE drops the lazy lock, so these views are only to be touched from the thread that binds,
	 * which for RecyclerView is the UI thread.
	 */
	private val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
	private val icon2: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon2) }
	private val icon3: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon3) }
	private val status: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.status) }
	/**
	 * Title view; unlike the other views it is public, so code outside this class can read or
	 * restyle it.
	 */
	val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text1) }
	private val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text2) }
	private val text3: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text3) }
	private val text4: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text4) }
	private val text5: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text5) }

	/**
	 * Listeners are replaced on every bind, so a reused holder reports clicks for its current
	 * item, never for its previous one.
	 */
	fun bindCallHistory(item: CallHistorySectionViewItem, clickListener: ViewHolderClickListener<SectionItemViewHolder>, longpressListener: ViewHolderLongpressListener<SectionItemViewHolder>) {
		itemView.setOnClickListener {
			// The position is read when the click happens rather than at bind time, so it follows
			// later inserts or moves; it can be RecyclerView.NO_POSITION while the holder is being
			// removed, and is passed on as is.
			val pos = bindingAdapterPosition
			clickListener.onItemClicked(this, itemView, pos, itemView)
		}
		itemView.setOnLongClickListener {
			// The listener's Boolean result becomes the long-click result, deciding whether the
			// event counts as consumed.
			longpressListener.onItemLongpressed(this, itemView, bindingAdapterPosition)
		}

		val info = item.info
		// The placeholder is used both when hasThumbnail is false and when it is true but
		// thumbnail is null.
		val thumbnail = if (item.hasThumbnail) item.thumbnail else null
		if (thumbnail == null) {
			icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.profile_small))
		} else {
			icon.setImageBitmap(thumbnail)
		}
		val context = itemView.context
		// Call type codes: 1 inbound, 2 outbound, 3 voicemail, 5 recording
		when (info.type) {
			1 -> {
				populateInboundCallView(context, item, info)
			}
			2 -> {
				populateOutboundCallView(context, item, info)
			}
			3 -> {
				populateVoicemailCallRow(context, item, info)
			}
			5 -> {
				populateRecordingCallRow(context, item, info)
			}
		}
	}

	/**
	 * Same listener wiring as bindCallHistory, but every group voicemail row is drawn by
	 * populateVoicemailFromVoicemailInfo with no dispatch on a type field.
	 */
	fun bindVoicemail(item: GroupVoicemailCallHistoryItemView, clickListener: ViewHolderClickListener<SectionItemViewHolder>, longpressListener: ViewHolderLongpressListener<SectionItemViewHolder>) {
		itemView.setOnClickListener {
			val pos = bindingAdapterPosition
			clickListener.onItemClicked(this, itemView, pos, itemView)
		}
		itemView.setOnLongClickListener {
			longpressListener.onItemLongpressed(this, itemView, bindingAdapterPosition)
		}

		val info = item.info
		if (item.hasThumbnail) {
			icon.setImageBitmap(item.thumbnail)
		} else {
			icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.profile_small))
		}
		val context = itemView.context
		populateVoicemailFromVoicemailInfo(context, item, info)
	}

	/**
	 * Title prefers otherPartyName, then otherPartyNumber, then the unknown string. The
	 * description comes from numberTypeName only when a name exists: type "Mobile" gives
	 * "(mobile)", while "EXTENSION" or "anknytning" match case-insensitively and are swapped for
	 * the vmfa_view_extension_string resource before lowercasing.
	 */
	private fun populateInboundCallView(context: Context, item: CallHistorySectionViewItem, info: CallHistoryInfo) {
		var description: CharSequence = ""
		val title = if (item.otherPartyName.isNotEmpty()) {
			val str = item.otherPartyName
			val type = item.numberTypeName
			if (type.any()) {
				var typeStr = type
				if ((typeStr.equals("Extension", ignoreCase = true) || typeStr.equals("Anknytning", ignoreCase = true))) {
					typeStr = context.getString(R.string.vmfa_view_extension_string)
				}
				description = "(" + typeStr.lowercase() + ")"
			}
			str
		} else {
			val str = info.otherPartyNumber.ifEmpty { context.getString(R.string.unknown) }
			str
		}
		val deviceType = info.senderDeviceTypeName
		// Device type is the fallback: with no name, or with a name but an empty type,
		// senderDeviceTypeName "Desk Phone" gives "(desk phone)". If both are empty, text3 is set
		// to "".
		if (description.isEmpty() && deviceType.isNotEmpty()) description = "(" + deviceType.lowercase() + ")"

		text1.text = title
		text3.text = description

		// Title color
		val color = if (info.isMissed) R.color.voicemail_missed_red_title else R.color.dark_gray_title
		text1.setTextColor(ContextCompat.getColor(context, color))
		text3.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))

		// Complementary info / via
		val completaryNumber = info.completaryNumber
		// completaryName wins over completaryNumber. With both empty the via line is hidden, which
		// also removes a via line left from the holder's previous item.
		if (info.completaryName.isNotEmpty()) {
			text5.visibility = View.VISIBLE
			text5.text = context.getString(R.string.via, info.completaryName)
		} else if (completaryNumber.isNotEmpty()) {
			text5.visibility = View.VISIBLE
			text5.text = context.getString(R.string.via, completaryNumber)
		} else {
			text5.visibility = View.GONE
		}

		// Description
		val descrip = if (info.isMissed) context.getString(R.string.missed_call) else context.getString(R.string.general_string_incoming_call) +
			"  " + info.formattedDuration
		text2.text = descrip
		text4.text = info.dateGeneratedShort

		// Status icon & color
		val iconDrawable = if (info.isMissed) R.drawable.call_incoming_missed else R.drawable.call_incoming
		icon2.setImageDrawable(ContextCompat.getDrawable(context, iconDrawable))
		// The recording marker is set and shown only when hasRecording is true; otherwise it is
		// hidden so a reused row does not keep it.
		icon3.visibility =
			if (info.hasRecording) {
				icon3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_recording_gray))
				View.VISIBLE
			} else View.GONE

		// Title color, icon2 and bar color all follow isMissed, so a missed inbound call gets the
		// red title, the missed icon and the missed bar together.
		val bar = if (info.isMissed) ContextCompat.getColor(context, R.color.history_inbound_missed)	else ContextCompat.getColor(context, R.color.history_inbound)
		status.setBackgroundColor(bar)
	}

	/**
	 * Same title and description rules as the inbound row, except the device-type fallback is
	 * nested under the empty-description check. A missed outbound call reads as no_answer and gets
	 * the not-answered icon and bar.
	 */
	private fun populateOutboundCallView(context: Context, item: CallHistorySectionViewItem, info: CallHistoryInfo) {
		var description: CharSequence = ""
		val title = if (item.otherPartyName.isNotEmpty()) {
			val str = item.otherPartyName
			val type = item.numberTypeName
			if (type.any()) {
				var typeStr = type
				if ((typeStr.equals("Extension", ignoreCase = true) || typeStr.equals("Anknytning", ignoreCase = true))) {
					typeStr = context.getString(R.string.vmfa_view_extension_string)
				}
				description = "(" + typeStr.lowercase() + ")"
			}
			str
		} else {
			val str = info.otherPartyNumber.ifEmpty { context.getString(R.string.unknown) }
			str
		}
		if (description.isEmpty()) {
			val deviceType = info.senderDeviceTypeName
			if (deviceType.isNotEmpty()) description = "(" + deviceType.lowercase() + ")"
		}

		text1.text = title

		// Title color
		val color = if (info.isMissed) R.color.voicemail_missed_red_title else R.color.dark_gray_title
		text1.setTextColor(ContextCompat.getColor(context, color))

		text3.text = description
		text3.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))

		// As with inbound, only the else branch gets the duration, here after a single space.
		text2.text = if (info.isMissed) context.getString(R.string.no_answer) else context.getString(R.string.outbound_call) + " " + info.formattedDuration
		text4.text = info.dateGeneratedShort

		// Complementary info / via
		val completaryNumber = info.completaryNumber
		val completaryName = info.completaryName
		if (completaryName.isNotEmpty()) {
			text5.visibility = View.VISIBLE
			text5.text = context.getString(R.string.via, completaryName)
		} else if (completaryNumber.isNotEmpty()) {
			text5.visibility = View.VISIBLE
			text5.text = context.getString(R.string.via, completaryNumber)
		} else {
			text5.visibility = View.GONE
		}
		icon3.visibility =
			if (info.hasRecording) {
				icon3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_recording_gray))
				View.VISIBLE
			} else View.GONE
		if (info.isMissed) {
			icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_outgoing_missed))
			status.setBackgroundColor(ContextCompat.getColor(context, R.color.history_outbound_not_answered))
		} else {
			icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_outgoing))
			status.setBackgroundColor(ContextCompat.getColor(context, R.color.history_outbound))
		}
	}

	/**
	 * The title falls through otherPartyName from the group item, then aniName, then ani, and
	 * finally the unknown string if ani is empty. Both named branches take the type from
	 * view.numberTypeName, and the device fallback uses aniDeviceTypeName. The title is always
	 * dark gray because this row has no missed state.
	 */
	private fun populateVoicemailFromVoicemailInfo(context: Context, view: GroupVoicemailCallHistoryItemView, info: VoicemailInfo) {
		var description: CharSequence = ""
		val title = if (view.otherPartyName.isNotEmpty()) {
			val str = view.otherPartyName
			val type = view.numberTypeName
			if (type.any()) {
				var typeStr = type
				if ((typeStr.equals("Extension", ignoreCase = true) || typeStr.equals("Anknytning", ignoreCase = true))) {
					typeStr = context.getString(R.string.vmfa_view_extension_string)
				}
				description = "(" + typeStr.lowercase() + ")"
			}
			str
		} else if (info.aniName.isNotEmpty()) {
			val str = info.aniName
			val type = view.numberTypeName
			if (type.any()) {
				var typeStr = type
				if ((typeStr.equals("Extension", ignoreCase = true) || typeStr.equals("Anknytning", ignoreCase = true))) {
					typeStr = context.getString(R.string.vmfa_view_extension_string)
				}
				description = "(" + typeStr.lowercase() + ")"
			}
			str
		} else {
			val str = info.ani.ifEmpty { context.getString(R.string.unknown) }
			str
		}
		if (description.isEmpty()) {
			val deviceType = info.aniDeviceTypeName
			if (deviceType.isNotEmpty()) description = "(" + deviceType.lowercase() + ")"
		}

		text1.text = title
		text1.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))
		text3.text = description
		text3.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))

		// The summary is the voicemail_call string, a comma and a space, then the length in
		// seconds formatted by DateHelper.
		val text = context.getString(R.string.voicemail_call) + ", " +
			DateHelper.getFormattedTimeFromSeconds(info.length, true)
		text2.text = text
		text4.text = info.dateCreatedShort
		// If the color lookup throws, the error is logged and the bar keeps whatever color it had
		// before. Any status other than the three listed gets the opened color.
		try {
			// Voicemail state codes: 0 new, 1 opened, 4 archived
			val id = when (info.status) {
				0 -> R.color.history_voicemail_new
				1 -> R.color.history_voicemail_old
				4 -> R.color.history_voicemail_archived
				else -> R.color.history_voicemail_old
			}
			status.setBackgroundColor(ContextCompat.getColor(context, id))
		} catch (ex: Exception) {
			Log.e("SectionItemViewHolder", Log.getStackTraceString(ex))
		}
		icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_voicemail))
		// Group voicemail rows never show a via line or a recording marker, so both are hidden on
		// every bind.
		text5.visibility = View.GONE
		icon3.visibility = View.GONE
	}

	/**
	 * text2 and the bar are first set by the missed or non-missed path below. The later when block
	 * then overrides them for missed entries, so the order of these two steps decides what a
	 * missed row finally shows.
	 */
	private fun populateVoicemailCallRow(context: Context, item: CallHistorySectionViewItem, info: CallHistoryInfo) {
		var description: CharSequence = ""
		val title = if (item.otherPartyName.isNotEmpty()) {
			val str = item.otherPartyName
			val type = item.numberTypeName
			if (type.any()) {
				var typeStr = type
				if ((typeStr.equals("Extension", ignoreCase = true) || typeStr.equals("Anknytning", ignoreCase = true))) {
					typeStr = context.getString(R.string.vmfa_view_extension_string)
				}
				description = "(" + typeStr.lowercase() + ")"
			}
			str
		} else {
			val str = info.otherPartyNumber.ifEmpty { context.getString(R.string.unknown) }
			str
		}
		if (description.isEmpty()) {
			val deviceType = info.senderDeviceTypeName
			if (deviceType.isNotEmpty()) description = "(" + deviceType.lowercase() + ")"
		}
		text1.text = title

		// Title color
		val color = if (info.isMissed) R.color.voicemail_missed_red_title else R.color.dark_gray_title
		text1.setTextColor(ContextCompat.getColor(context, color))

		text3.text = description
		text3.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))

		val text = if (info.isMissed) {
			// For a missed entry the diversion name is looked up from hvdReason using the
			// application instance rather than this view's context.
			DiversionInfo.getNameFromHvdCode(PresentityApplication.instance(), info.hvdReason)
		} else {
			context.getString(R.string.voicemail_call) + ", " +
				DateHelper.getFormattedTimeFromSeconds(info.duration, true)
		}
		text2.text = text
		text4.text = info.dateGeneratedShort

		try {
			// Voicemail state codes: 0 new, 1 opened, 4 archived
			val id = when (info.voicemailStatus) {
				0 -> R.color.history_voicemail_new
				1 -> R.color.history_voicemail_old
				4 -> R.color.history_voicemail_archived
				else -> R.color.history_voicemail_old
			}
			status.setBackgroundColor(ContextCompat.getColor(context, id))
		} catch (ex: Exception) {
			Log.e("SectionItemViewHolder", Log.getStackTraceString(ex))
		}
		when {
			// Runs after the status try block, so for missed entries the missed bar color and
			// missed_call text replace the values set above, including the diversion name.
			info.isMissed -> {
				icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_voicemail_missed))
				status.setBackgroundColor(ContextCompat.getColor(context, R.color.history_voicemail_missed))
				text2.text = context.getString(R.string.missed_call)
			}
			else -> {
				icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_voicemail))
			}
		}
		val completaryNumber = info.completaryNumber
		val completaryName = info.completaryName
		text5.visibility =
			if (completaryName.isNotEmpty()) {
				text5.text = context.getString(R.string.via, completaryName)
				View.VISIBLE
			} else if (completaryNumber.isNotEmpty()) {
				text5.text = context.getString(R.string.via, completaryNumber)
				View.VISIBLE
			} else View.GONE
		// The recording marker never appears on voicemail rows from call history.
		icon3.visibility = View.GONE
	}

	/**
	 * text2 is the recorded_call format string with the formatted duration as its argument. The
	 * bar color comes from voicemailStatus with the same mapping used for voicemail rows, and
	 * isMissed affects only the title color here.
	 */
	private fun populateRecordingCallRow(context: Context, item: CallHistorySectionViewItem, info: CallHistoryInfo) {
		var description: CharSequence = ""
		val title = if (item.otherPartyName.isNotEmpty()) {
			val str = item.otherPartyName
			val type = item.numberTypeName
			if (type.any()) {
				var typeStr = type
				if ((typeStr.equals("Extension", ignoreCase = true) || typeStr.equals("Anknytning", ignoreCase = true))) {
					typeStr = context.getString(R.string.vmfa_view_extension_string)
				}
				description = "(" + typeStr.lowercase() + ")"
			}
			str
		} else {
			val str = info.otherPartyNumber.ifEmpty { context.getString(R.string.unknown) }
			str
		}
		if (description.isEmpty()) {
			val deviceType = info.senderDeviceTypeName
			if (deviceType.isNotEmpty()) description = "(" + deviceType.lowercase() + ")"
		}
		text1.text = title

		// Title color
		val color = if (info.isMissed) R.color.voicemail_missed_red_title else R.color.dark_gray_title
		text1.setTextColor(ContextCompat.getColor(context, color))

		text2.text = context.getString(R.string.recorded_call,
			DateHelper.getFormattedTimeFromSeconds(info.duration, true))
		text3.text = description
		text3.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))
		text4.text = info.dateGeneratedShort
		try {
			// Voicemail state codes: 0 new, 1 opened, 4 archived
			val id = when (info.voicemailStatus) {
				0 -> R.color.history_voicemail_new
				1 -> R.color.history_voicemail_old
				4 -> R.color.history_voicemail_archived
				else -> R.color.history_voicemail_old
			}
			status.setBackgroundColor(ContextCompat.getColor(context, id))
		} catch (ex: Exception) {
			Log.e("SectionItemViewHolder", Log.getStackTraceString(ex))
		}
		// icon2 always shows the gray recording icon, and icon3 is hidden below whatever
		// hasRecording says.
		icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_recording_gray))
		val completaryNumber = info.completaryNumber
		val completaryName = info.completaryName
		text5.visibility =
			if (completaryName.isNotEmpty()) {
				text5.text = context.getString(R.string.via, completaryName)
				View.VISIBLE
			} else if (completaryNumber.isNotEmpty()) {
				text5.text = context.getString(R.string.via, completaryNumber)
				View.VISIBLE
			} else View.GONE
		icon3.visibility = View.GONE
	}

	companion object {
		/**
		 * Inflates with attachToRoot false: parent supplies the layout params, and RecyclerView
		 * attaches the view itself.
		 */
		fun newInstance(parent: ViewGroup): SectionItemViewHolder {
			return SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.call_history_row_item, parent, false))
		}
	}
}
