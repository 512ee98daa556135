/*
 * Fills one row of a group call-history list from either a call record or a voicemail record,
 * inside a RecyclerView holder. For each bind, the adapter calls bindCallHistory or bindVoicemail.
 * Both attach click and long-press listeners and set the avatar icon. Each then hands off to a
 * private populate method that writes the shared text views, icons and status strip. Holders are
 * recycled, so the populate steps set visibility in both branches and reset colours, which stops a
 * row from keeping state from the item it showed before.
 */
package com.ixdatix.Presentity.groups

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.adapter.ViewHolderLongpressListener
import com.ixdatix.Presentity.callhistory.CallHistoryInfo
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.voicemail.VoicemailInfo

import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class GroupCallHistoryItemViewHolder (view: View) : RecyclerView.ViewHolder(view) {

    companion object { }

    /**
     * Each view is looked up once, on first use, and cached for the life of the holder. NONE skips
     * locking, so the first access must not come from two threads at once.
     */
    private val icon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    private val icon2 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon2) }
    private val icon3 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon3) }
    private val status by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.status) }

    val text1 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text1) }
    private val text2 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text2) }
    private val text3 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text3) }
    private val text4 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text4) }
    private val text5 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text5) }


    fun bindCallHistory(item: GroupCallHistoryItemView, clickListener: ViewHolderClickListener<RecyclerView.ViewHolder>, longpressListener: ViewHolderLongpressListener<RecyclerView.ViewHolder>)
    {
        // The position is read when the click happens, not at bind time, so it follows later
        // moves. It is RecyclerView.NO_POSITION if the row is no longer bound.
        itemView.setOnClickListener { clickListener.onItemClicked(this, itemView, bindingAdapterPosition, itemView) }
        itemView.setOnLongClickListener { longpressListener.onItemLongpressed(this, itemView, bindingAdapterPosition) }

        val info = item.info
        // The thumbnail is used only when hasThumbnail is true. A thumbnail present alongside a
        // false flag still falls back to the default profile image.
        val thumbnail: Bitmap? = when {
            item.hasThumbnail -> item.thumbnail
            else -> null
        }

        // Set icon according to availability of thumbnail
        when {
            thumbnail == null -> { icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.profile_small)) }
            else -> { icon.setImageBitmap(thumbnail) }
        }

        val context = itemView.context
        // Only type 1 fills the text fields. For any other type, this bind sets just the listeners
        // and the avatar.
        when (info.type)
        {
            // Inbound call
            1 -> populateInboundCallView(context, item, info)
        }
    }

    fun bindVoicemail(item: GroupVoicemailCallHistoryItemView, clickListener: ViewHolderClickListener<RecyclerView.ViewHolder>, longpressListener: ViewHolderLongpressListener<RecyclerView.ViewHolder>)
    {
        itemView.setOnClickListener { clickListener.onItemClicked(this, itemView, bindingAdapterPosition, itemView) }
        itemView.setOnLongClickListener { longpressListener.onItemLongpressed(this, itemView, bindingAdapterPosition) }

        val info = item.info
        if (item.hasThumbnail)
        {
            icon.setImageBitmap(item.thumbnail)
        }
        else
        {
            icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.profile_small))
        }

        populateVoicemailFromVoicemailInfo(itemView.context, item, info)
    }

    private fun populateInboundCallView(context: Context, view: GroupCallHistoryItemView, info: CallHistoryInfo) {
        // Name
        if (view.otherPartyName.isNotEmpty()){
            text1.text = view.otherPartyName
        }
        else text1.text = info.otherPartyNumber.ifEmpty { context.getString(R.string.unknown) }
        // Colours for all five text views are set on every bind, so a recycled row does not keep a
        // missed-call red title.
        text1.setTextColor(ContextCompat.getColor(context, if (info.isMissed) R.color.voicemail_missed_red_title else R.color.dark_gray_title))
        text2.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))
        text3.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))
        text4.setTextColor(ContextCompat.getColor(context, R.color.group_history_reserved))
        text5.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))

        // Missed call
        if (info.isMissed) {
            text2.visibility = VISIBLE
            text2.text = context.getString(R.string.missed_call)
        }
        else {
            text2.visibility = GONE
        }

        // Wait Time
        val waitTime = info.waitTime
        // A wait time of zero or below hides the line. A wait time of 95 shows it, with
        // DateHelper's formatting of 95 seconds inside the waittime_in_queue text.
        if (waitTime <= 0) {
            text3.visibility = GONE
        }
        else {
            text3.visibility = VISIBLE
            text3.text = context.getString(R.string.waittime_in_queue, DateHelper.getFormattedTimeFromSeconds(waitTime, true))
        }

        // Reserved By
        val reservedByUserId = info.reservedByUserId
        val reservedByName = info.reservedByName
        // An empty reservedByName hides the line even if reservedByUserId is set. Otherwise the
        // user id decides the text: the current user's id shows reserved_by_me, and any other id
        // shows reserved_by with the name.
        if (reservedByName.length > 0) {
            text4.text = if (PresentityApplication.instance().appUser.isCurrentUserId(reservedByUserId)
            ) context.getString(R.string.reserved_by_me) else context.getString(R.string.reserved_by, reservedByName)
            text4.visibility = VISIBLE
        }
        else {
            text4.visibility = GONE
        }

        // Status Icon
        val call = if (info.isMissed) R.drawable.call_incoming_missed else R.drawable.call_incoming
        icon2.setImageDrawable(ContextCompat.getDrawable(context, call))
        // The recording drawable is set only when the icon is shown. The GONE branch leaves the
        // previous drawable in place but hidden.
        icon3.visibility = when {
            info.hasRecording -> {
                icon3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_recording_gray))
                VISIBLE
            }
            else -> GONE
        }

        // Status
        status.setBackgroundColor(if (info.isMissed) ContextCompat.getColor(context, R.color.history_inbound_missed) else ContextCompat.getColor(context, R.color.history_inbound))

        // Date Time
        text5.text = info.dateGeneratedShort
    }

    private fun populateVoicemailFromVoicemailInfo(context: Context, view: GroupVoicemailCallHistoryItemView, info: VoicemailInfo)
    {
        // Name
        when{
            // Three-step fallback: the item's display name, then aniName, then ani, and the
            // unknown string if all three are empty.
            view.otherPartyName.isNotEmpty() -> text1.text = view.otherPartyName
            info.aniName.isNotEmpty() -> text1.text = info.aniName
            else -> text1.text = info.ani.ifEmpty { context.getString(R.string.unknown) }
        }

        text1.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))
        text2.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))
        // Voicemail rows always show text2 and hide the wait-time and reserved lines that call
        // rows may have made visible.
        text2.visibility = VISIBLE
        text3.visibility = GONE
        text4.visibility = GONE
        text5.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))

        // Call type and length
        text2.text = context.getString(R.string.voicemail_call) + ", " + DateHelper.getFormattedTimeFromSeconds(info.length, true)

        // Date Time
        text5.text = info.dateCreatedShort

        // Status color by voicemail state
        try {
            // Status 0 picks history_voicemail_new, 4 picks history_voicemail_archived, and 1 or
            // any other value picks history_voicemail_old. A failure while setting the colour is
            // logged, and the rest of the bind still runs.
            when (info.status)
            {
                0 -> status.setBackgroundColor(ContextCompat.getColor(context, R.color.history_voicemail_new))
                1 -> status.setBackgroundColor(ContextCompat.getColor(context, R.color.history_voicemail_old))
                4 -> status.setBackgroundColor(ContextCompat.getColor(context, R.color.history_voicemail_archived))
                else -> status.setBackgroundColor(ContextCompat.getColor(context, R.color.history_voicemail_old))
            }
        } catch (e: Exception) {
            Log.e("GroupCallHistoryItemViewHolder", Log.getStackTraceString(e))
        }

        icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call_voicemail))
        // Hides the recording icon that a recycled call row may have left visible.
        icon3.visibility = GONE
    }
}
