/*
 * Fills one recycled row of the search list with a buddy's name, chosen number, photo and presence
 * status. It wires the row and transfer-button clicks to the shared listener. If the buddy's
 * device is monitored, diversion, forwarding and hook state decide the green or red colours, the
 * status text, the message badge, the divert icon and the phone icon. Otherwise the row is reset
 * to a neutral gray. Because holders are reused, every status view is set explicitly in both
 * branches, so one row's state does not carry over to the next.
 */
package com.ixdatix.Presentity.search

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.buddies.ViewClickedEventData
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.diversion.DiversionInfo

class SearchBuddyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * With LazyThreadSafetyMode.NONE each view is looked up on first access without locking, so
     * these fields must be used from a single thread.
     */
    private val photo: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.icon) }
    private val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text1) }
    private val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text2) }
    private val text3: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text3) }
    private val text4: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text4) }
    private val statusbar: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.statusbar) }
    private val statusIcon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.status_icon) }
    private val photoLayer: ViewGroup by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.icon_layer) }
    private val icon2: ImageView by lazy(LazyThreadSafetyMode.NONE) {itemView.findViewById(R.id.icon2) }
    private val transfer: ImageView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById(R.id.transfer)
    }

    fun bind(buddyViewItem: BuddySearchResultViewItem, clickListener: ViewHolderClickListener<RecyclerView.ViewHolder>) {
        val userInfo = buddyViewItem.userInfo
        val context = itemView.context

        val presentitySettings = PresentitySettings.load(context)

        val monitorDevice = userInfo.device

        text1.text = userInfo.displayname

        // If the buddy has a mobile number and the settings prioritize mobile numbers, the mobile
        // number is shown; otherwise the device extension is shown, or an empty string when there
        // is no device. Example: a mobile number is present but prioritizeMobilenumbers is false,
        // so the extension is used.
        val mobileNumber = if (userInfo.haveMobileDialabelNumber && presentitySettings.prioritizeMobilenumbers) {
            userInfo.mobileDialableNumber
        } else {
            monitorDevice?.extension ?:""
        }
        // The device's dialable number is passed to both click events, whichever number is
        // displayed.
        val dialableNumber = monitorDevice?.dialableNumber ?: ""

        text4.text = mobileNumber
        text4.visibility = View.VISIBLE
        text4.isClickable = true
        text4.isFocusable = true

        // Both listeners capture the numbers from this bind, but they read bindingAdapterPosition
        // at click time. The event names "show-details" and "transfer" tell the listener which
        // action was requested.
        itemView.setOnClickListener {
            clickListener.onItemClicked(
                this,
                itemView,
                bindingAdapterPosition,
                ViewClickedEventData( "show-details", mobileNumber, dialableNumber)
            )
        }

        transfer.visibility = View.VISIBLE

        transfer.setOnClickListener {
            clickListener.onItemClicked(
                this,
                transfer,
                bindingAdapterPosition,
                ViewClickedEventData( "transfer", mobileNumber, dialableNumber)
            )
        }


        val bitmap = userInfo.photo
        if (bitmap != null) {
            photo.setImageBitmap(bitmap)
        } else {
            photo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_small))
        }

        // Only a device that exists and should be monitored gets the status colours; every other
        // case falls through to the gray reset below.
        if (monitorDevice != null && monitorDevice.shouldBeMonitored) {
            val forwardingState = monitorDevice.forwardingState
            val diversionState = monitorDevice.diversionState
            // Negative codes are raised to 0, and both 0 and 99 count as no code. Example: an id
            // of -1 becomes 0 and is not present; 99 is not present; 5 is present.
            val hvd: Int = diversionState.hvdCode.id.coerceAtLeast(0)
            val hvdpresent: Boolean = (hvd > 0) && (hvd != 99)
            // A device counts as diverted if any one of three signals holds: the diverted flag, a
            // present code, or status text.
            val diverted: Boolean = diversionState.isDiverted || hvdpresent || diversionState.hasStatusText
            var open = true
            var statusText = ""
            val openForMobileDivert: Boolean = userInfo.isForwardedToVoicemail
            val mobileToVoicemail: Boolean = openForMobileDivert
            val isPhoneForwarded = forwardingState.isForwarded
            val deviceOnHook: Boolean = monitorDevice.isOnHook
            var closed: Boolean = DiversionInfo.isClosed(diversionState.flags)


            try {
                // The status text is the diversion text when diverted, the "redirected" string
                // when only forwarded, and empty otherwise. The row turns red only when it is
                // diverted and either closed or forwarded while voicemail forwarding is set.
                // Example: diverted, not closed, forwarded, forwarded to voicemail gives open =
                // false. A closed device that is not diverted stays green.
                if (diverted) {
                    statusText = diversionState.statusText

                    // closed, or forwarded to voicemail, is shown as unavailable
                    if (closed || (isPhoneForwarded && mobileToVoicemail)) {
                        open = false
                    }
                }
                else if (isPhoneForwarded) {
                        statusText = context.getString(R.string.redirected)

                }


                if (open) {
                    statusbar.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.buddies_profile_green
                        )
                    )
                    photoLayer.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.buddies_background_green
                        )
                    )
                } else {
                    statusbar.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.buddies_profile_red
                        )
                    )
                    photoLayer.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.buddies_background_red
                        )
                    )
                }

                // Hide Badge if there is no message in diversionState
                val message: String = diversionState.message
                if (message.isEmpty()) {
                    text3.visibility = View.GONE
                } else {
                    text3.visibility = View.VISIBLE
                    text3.text = message
                }


                // show additional diversion info if present
                val mobileDiverted = DiversionInfo.isMobileDiverted(diversionState.flags)
                val fixedDiverted = DiversionInfo.isFixedDiverted(diversionState.flags)

                // The divert icon appears only when exactly one of the mobile and fixed flags is
                // set. Both set or neither set hides it.
                if (mobileDiverted xor fixedDiverted) {
                    icon2.visibility = View.VISIBLE
                    if (fixedDiverted)
                        icon2.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.divert_icon_fixed
                            )
                        )
                    else if (mobileDiverted)
                        icon2.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.divert_icon_mobile
                            )
                        )
                } else {
                    icon2.visibility = View.GONE
                }

                // Set Diversion status text
                text2.text = statusText

                // set phone icon next to status text

                if (deviceOnHook)
                    // On hook hides the phone icon. Off hook shows the closed variant only when
                    // the device is diverted and forwarded to voicemail; every other off-hook case
                    // shows the open variant.
                    statusIcon.visibility = View.GONE
                else {
                    if (diverted && mobileToVoicemail)// if inactive
                        statusIcon.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.offhook_2_closed
                            )
                        )
                    else
                        statusIcon.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.offhook_2_open
                            )
                        )
                    statusIcon.visibility = View.VISIBLE
                }


            } catch (e: Exception) {
                // Any exception is logged, and the status updates after the failing step are
                // skipped, so those views keep the values from their previous bind.
                Log.e("SearchBuddyViewHolder", "Failed to update status views", e)
            }
        } else {
            // For an unmonitored device, every status view the monitored branch sets is reset
            // here, so a reused row carries none of the previous buddy's state.
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            statusbar.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_profile_gray))
            photoLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_background_gray))
            icon2.visibility = View.GONE
            text2.text = ""
            text3.visibility = View.GONE
            statusIcon.visibility = View.GONE
        }
    }

}
