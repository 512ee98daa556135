/*
 * Fills one buddy-details row for a user: the name, the photo or a default profile drawable, a
 * buddy marker, a colored divert-status strip, a number, and the call, transfer and SMS buttons.
 * All of it is set in bind, which receives the user, two flags that gate the call and transfer
 * buttons, and two callbacks. Each button click passes this holder, the clicked view, the row
 * position and a ViewClickedEventData to clickListener, while long presses go to
 * longPressListener. Views are looked up lazily on first access and then cached for the holder's
 * lifetime.
 */
package com.ixdatix.Presentity.buddies

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice

class BuddyDetailsUserViewHolder( view: View) : RecyclerView.ViewHolder(view) {

    private val photo: ImageView by lazy { itemView.findViewById(R.id.photo) }
	private val divertState: ImageView by lazy { itemView.findViewById(R.id.divertstate) }
	private val text1: TextView by lazy { itemView.findViewById(R.id.text1) }
	private val text2: TextView by lazy { itemView.findViewById(R.id.text2) }
	private val call: ImageView by lazy { itemView.findViewById(R.id.call) }
	private val transfer: ImageView by lazy { itemView.findViewById(R.id.transfer) }
	private val sms: ImageView by lazy { itemView.findViewById(R.id.sms) }

	fun bind(user: UserInfo, showCall: Boolean, showTransfer: Boolean,
			 clickListener: (BuddyDetailsUserViewHolder, View, Int, ViewClickedEventData) -> Unit,
			 longPressListener: (BuddyDetailsUserViewHolder, View, Int) -> Boolean) {
		val context = itemView.context
		// Settings are loaded on every bind, and only prioritizeMobilenumbers is read, to pick the
		// number that is shown.
		val presentitySettings = PresentitySettings.load(context)
		text1.text = user.displayname
		val device: TelephonyManagerDevice? = user.device
		val photo = user.photo
		if (photo != null) {
			this.photo.setImageBitmap(photo)
		} else {
			this.photo.setImageDrawable(
					ContextCompat.getDrawable(context, R.drawable.profile_large))
		}
		// Both branches set the end drawable because a recycled holder may still show the marker
		// from its previous user.
		if (user.isBuddy) {
			text2.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.buddy_marker, 0)
		} else {
			text2.setCompoundDrawables(null, null, null, null)
		}
		// With no device, or a device that is not monitored, the status is gray, no number is
		// shown, and the call, transfer and SMS actions are hidden.
		if (device == null || !device.shouldBeMonitored) {
			divertState.setBackgroundColor(
					ContextCompat.getColor(context, R.color.buddies_profile_gray))
			text2.text = ""
			call.visibility = ViewGroup.GONE
			transfer.visibility = ViewGroup.GONE
			sms.visibility = ViewGroup.GONE
		} else {
			if (user.isForwardedToVoicemail) divertState.setBackgroundColor(
            ContextCompat.getColor(context, R.color.buddies_profile_red)) else divertState.setBackgroundColor(
            ContextCompat.getColor(context, R.color.buddies_profile_green))
			// The number shown and sent with call and transfer events is the mobile number only
			// when the user has one and settings prioritize mobile numbers. For example, a user
			// with a mobile number but prioritization off gets the device extension.
			var number: String = if (user.haveMobileDialabelNumber && presentitySettings.prioritizeMobilenumbers)
				user.mobileDialableNumber else device.extension
			text2.text = number
			// An empty smsNumber hides the SMS button below, so a user without a mobile dialable
			// number gets no SMS action.
			var smsNumber = if (user.haveMobileDialabelNumber) user.mobileDialableNumber else ""
			if (showCall) {
				call.visibility = ViewGroup.VISIBLE
				call.setOnClickListener{
					// absoluteAdapterPosition is read when the click happens, not at bind time, so
					// the callback gets the row's current position even after items have shifted.
					clickListener(this, call, absoluteAdapterPosition, ViewClickedEventData(
                    "make-call", number, device.dialableNumber))

				}
				call!!.setOnLongClickListener {
					longPressListener(this, call, absoluteAdapterPosition)
				}
			} else {
				call.visibility = ViewGroup.GONE
			}
			if (showTransfer) {
				transfer.visibility = ViewGroup.VISIBLE
				transfer.setOnClickListener {
					clickListener(this,transfer, absoluteAdapterPosition, ViewClickedEventData(
							"transfer", number, device.dialableNumber))
				}
				transfer!!.setOnLongClickListener{
					longPressListener(this, transfer, absoluteAdapterPosition)
				}
			} else {
				transfer.visibility = ViewGroup.GONE
			}
			if (smsNumber.isNotEmpty()) {
				sms.visibility = ViewGroup.VISIBLE
				sms.setOnClickListener {
					clickListener(this,  sms, absoluteAdapterPosition, ViewClickedEventData(
							"send-sms", smsNumber, ""))
				}
				sms.setOnLongClickListener { 
					longPressListener(this, sms, absoluteAdapterPosition)}
			} else {
				sms.visibility = ViewGroup.GONE
			}
		}
	}
}
