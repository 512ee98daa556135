/*
 * Binds one UserInfo to a buddy list row: the name, a number to call, the photo and, for monitored
 * devices, a presence decoration built from the device's diversion and forwarding state. Clicks on
 * the row, the number text and the transfer icon all go to the ViewHolderClickListener with the
 * row's bindingAdapterPosition and either the row view or a ViewClickedEventData. Each view is
 * looked up once, on first use, and kept for the holder's lifetime. Both branches of bind set the
 * status bar, photo background, status texts and icons, so a recycled row is redrawn for its new
 * user.
 */
package com.ixdatix.Presentity.buddies

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.diversion.DiversionInfo

/**
 * ViewHolder for the BuddyListAdapter.
 * Handles binding change of UserInfo to UI.
 */
class BuddyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * LazyThreadSafetyMode.NONE skips locking, so these views must only be touched from the thread
     * that binds rows; findViewById runs once per holder.
     */
    private val photo: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.icon) }

    private val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text1) }

    /*
     * text2 shows the presence status text.
     */
    private val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text2) }

    /*
     * text3 shows the diversion message, hidden when there is none.
     */
    private val text3: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text3) }

    /**
     * text4 shows the primary number and starts a call when tapped.
     */
    private val text4: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text4) }
    /**
     * statusbar is colored green, red or gray from the presence state computed in bind.
     */
    private val statusbar: ImageView  by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.statusbar) }

    /*
     * This statusIcon will be used to show the off-hook state of the device.
     */
    private val statusIcon: ImageView  by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.status_icon) }
    /**
     * photoLayer gets the background shade that matches the statusbar color.
     */
    private val photoLayer: ViewGroup by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.icon_layer)  }

    /*
     * icon2 will be used to show the divert status (fixed or mobile diverted).
     */
    private val icon2: ImageView  by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.icon2) }
    /**
     * transfer is shown only while the adapter has call transfer enabled and active calls.
     */
    private val transfer: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.transfer) }

    /**
     * Called on every (re)bind, so each listener set here replaces the one from the holder's
     * previous user.
     */
    fun bind(
            user: UserInfo,
            adapter: BuddyListAdapter,
            listener: ViewHolderClickListener<BuddyViewHolder>) {

        val context = itemView.context
        // Settings are loaded again on each bind, so a change of the mobile-priority setting shows
        // on the next bind.
        val buddyListPrefs = PresentitySettings.load(context)
        val buddyDevice = user.device
        text1.text = user.displayname
        // Primary number: the mobile number when the user has one and the settings prefer it, else
        // the device extension, else empty. Example: no mobile number and extension "123" gives
        // "123".
        var mobileNumber = "" // first number to call

        if (user.haveMobileDialabelNumber && buddyListPrefs.prioritizeMobilenumbers) {
            mobileNumber = user.mobileDialableNumber
        } else if (buddyDevice != null) {
            mobileNumber = buddyDevice.extension ?: ""
        }
        // The alternative is the device's dialable number, empty when there is no device.
        val mobileNumberAlt = buddyDevice?.dialableNumber ?: "" // possible alternative

        text4.text = mobileNumber
        text4.setVisibility(View.VISIBLE)
        text4.setClickable(true)
        text4.setFocusable(true)
        text4.setOnClickListener {
            // The position is read when tapped, not when bound, so it matches the row's current
            // place in the adapter.
            listener.onItemClicked(this, text4, bindingAdapterPosition, ViewClickedEventData("make-call", mobileNumber, mobileNumberAlt))
        }

        val image = user.photo
        if (image != null) {
            photo.setImageBitmap(image)
        } else {
            photo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_small))
        }

        /*
         * Indicate that the item was clicked
         */
        itemView.setOnClickListener {
            // A plain row click passes itemView itself as the event data.
            listener.onItemClicked(this, itemView, bindingAdapterPosition, itemView)
        }
        /*
         * This part is to decorate the list items of devices with enabled presence based features.
         */
        if (buddyDevice != null && buddyDevice.shouldBeMonitored) {
            val clientofDevice = buddyDevice
            val clientofDevicePresenceText: String?

            val forwardingState = clientofDevice.forwardingState
            val divertingState = clientofDevice.diversionState

            // Negative codes are clamped to 0, so they count as no diversion code; e.g. -1 becomes
            // 0 and only isDiverted or a status text can then mark the device as diverting.
            var diversionCode = divertingState.hvdCode.id
            if (diversionCode < 0) diversionCode = 0

            // diverted, a diversion code other than 0 and 99, or a status text to show
            val isDivertingAttribute = divertingState.isDiverted
                    || ((0 < diversionCode) && (diversionCode != 99))
                    || divertingState.hasStatusText

            // Assigned in both branches of the if below before the !! reads it.
            var shouldStatusGreen: Boolean? = null

            val isVoicemailOnly = user.isForwardedToVoicemail

            val isDivertedByHercules = forwardingState.isForwarded

            val isOnHook = clientofDevice.isOnHook

            val isClosed = DiversionInfo.isClosed(divertingState.flags)

            try {
                // With a diverting attribute, the row is green unless closed, or forwarded while
                // voicemail-only; e.g. forwarded plus voicemail-only gives red.
                if (isDivertingAttribute) {
                    clientofDevicePresenceText = divertingState.statusText
                    shouldStatusGreen = !(isClosed
                            || (isDivertedByHercules && isVoicemailOnly))
                } else {
                    // Without a diverting attribute the row is always green, and the text reads
                    // "redirected" only when forwarding is active.
                    clientofDevicePresenceText = if (isDivertedByHercules) {
                        context.getString(R.string.redirected)
                    } else {
                        ""
                    }
                    shouldStatusGreen = true
                }

                if (shouldStatusGreen!!) {
                    statusbar.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_profile_green))
                    photoLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_background_green))
                } else {
                    statusbar.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_profile_red))
                    photoLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_background_red))
                }

                val statusInfo = divertingState.message
                // An empty message hides text3 so it takes no space in the row.
                if (statusInfo.length == 0) {
                    text3.visibility = View.GONE
                } else {
                    text3.visibility = View.VISIBLE
                    text3.text = statusInfo
                }
                // divert status icons
                val divertedFixed = DiversionInfo.isFixedDiverted(divertingState.flags)
                val divertedMobile = DiversionInfo.isMobileDiverted(divertingState.flags)
                // The divert icon appears only when exactly one of fixed or mobile is diverted.
                if (divertedFixed xor divertedMobile) {
                    icon2.visibility = View.VISIBLE
                    if (divertedFixed) {
                        icon2.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.divert_icon_fixed))
                    }
                    else if (divertedMobile) {
                        icon2.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.divert_icon_mobile))
                    }
                }
                else {
                    icon2.visibility = View.GONE // no icon for both endpoints diverted or none
                }

                /*
                 * Text2 (user) will be used to show the presence status text.
                 */
                text2.text = clientofDevicePresenceText
                /*
                 * Show an off-hook icon while the device is off-hook.
                 */
                if (isOnHook) {
                    // The off-hook icon is hidden while the device is on hook.
                    statusIcon.visibility = View.GONE
                } else {
                    // Off hook, the closed variant is shown only when diverting and
                    // voicemail-only; otherwise the open one.
                    statusIcon.setImageDrawable(
                            if (isDivertingAttribute && isVoicemailOnly) {
                                ContextCompat.getDrawable(context, R.drawable.offhook_2_closed)
                            } else {
                                ContextCompat.getDrawable(context, R.drawable.offhook_2_open)
                            }
                    )
                    statusIcon.visibility = View.VISIBLE
                }
                // The transfer click carries the same primary and alternative numbers as the call
                // click.
                if (adapter.enableCallTransfer && adapter.haveActiveCalls) {
                    transfer.visibility = View.VISIBLE
                    transfer.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.action_transfer))
                    transfer.setOnClickListener {
                        listener.onItemClicked(
                                this,
                                transfer,
                                bindingAdapterPosition,
                                ViewClickedEventData("transfer", mobileNumber, mobileNumberAlt)
                        )
                    }
                } else {
                    /*
                     * Hide the transfer symbol
                     */
                    transfer.visibility = View.GONE
                }

            } catch (e: Exception) {
                // Any exception aborts the rest of the decoration; it is logged, and views not yet
                // set keep what they showed for this holder's previous user.
                Log.e("BuddyViewHolder", Log.getStackTraceString(e))
            }
        } else {
            /*
             * Device is not monitored: gray decoration.
             */
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            // Gray marks a device that is absent or not monitored.
            statusbar.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_profile_gray))
            photoLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_background_gray))
            /*
             * Don't show a second icon
             */
            icon2.visibility = View.GONE
            // Presence text, message, divert and off-hook icons are cleared so no state from a
            // recycled monitored row remains.
            text2.text = ""
            text3.visibility = View.GONE
            statusIcon.visibility = View.GONE
            /*
             * Hide the transfer symbol
             */
            transfer.visibility = View.GONE
        }

    }

    companion object
}
