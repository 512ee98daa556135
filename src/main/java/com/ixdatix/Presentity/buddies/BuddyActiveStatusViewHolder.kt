/*
 * Renders one buddy's phone status row. It derives a title, a detail line and an optional extra
 * message from the device's diversion state, the forwarding flags and the user's active and future
 * diversions. It then colours the whole row green or red and picks the divert-type and hook icons.
 * Users with no device, or whose device is not monitored, only get grey styling. The holder's only
 * state is its child views, each looked up once on first use.
 */
package com.ixdatix.Presentity.buddies

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.diversion.DiversionInfo

class BuddyActiveStatusViewHolder(view: View) : RecyclerView.ViewHolder(view){

    /**
     * Each view is looked up lazily on first access and then cached for this holder; NONE skips
     * locking, so these must only be touched from the thread that binds.
     */
    private val text1 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text1) } // Phone status
    private val text2 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text2) }
    private val text3 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text3) }
    private val icon1 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.status_icon) }
    private val icon2 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon2) }

    fun bind(user: UserInfo) {
        val context = itemView.context
        val device = user.device
        // Only the title colour and the background change here, and nothing else in the row is
        // updated.
        if (device == null || !device.shouldBeMonitored) {
            text1.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_title))
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey))
            return
        }
        val diverterState = device.diversionState

        // && binds tighter than ||, so this reads (id > 0 && id != 99) || hasStatusText; for
        // example id 99 with no status text counts as not diverted.
        var isDiverted = diverterState.hvdCode.id > 0 && diverterState.hvdCode.id != 99
                || diverterState.hasStatusText
        val isFwToVoicemail = user.isForwardedToVoicemail
        val isFwOn = device.forwardingState.isForwarded
        val isClosed = DiversionInfo.isClosed(diverterState.flags)
        val openColor: Boolean

        try {
            var status: String = ""
            var diverterInfo: String = ""

            if (isDiverted) {
                status = (diverterState.hvdCode.name ?: "")
                // Only the first comma is removed, so "a, b, c" becomes "a b, c".
                diverterInfo = diverterState.statusText.replaceFirst(",", "")

                // closed, or forwarded to voicemail, is not shown as open
                openColor = !(isClosed || (isFwOn && isFwToVoicemail))
            } else {
                if (isFwOn && !isFwToVoicemail) {
                    status = context.getString(R.string.redirected)
                    openColor = true
                } else {
                    // With more than one active diversion, isDiverted becomes true but status and
                    // diverterInfo stay empty.
                    val lines = user.activeDiversions
                    openColor = true
                    if (lines.isNotEmpty()) {
                        isDiverted = true
                        if (lines.size == 1) {
                            val line = lines.iterator().next()
                            status = line.name
                            diverterInfo = line.description ?: ""
                        }
                    } else {
                        status = context.getString(R.string.main_menu_phone_status_open_phone)
                        // Only the first future diversion is shown, as "<next>, <name> <from>
                        // <description>".
                        val futureDiverters: Array<DiversionInfo?> =
                            user.futureDiversions.toTypedArray<DiversionInfo?>()
                        if (futureDiverters.isNotEmpty()) {
                            diverterInfo = futureDiverters[0]?.name ?: ""
                            diverterInfo = context.getString(R.string.next_string) + ", " +
                                    diverterInfo + " " + context.getString(R.string.from) + " " +
                                    (futureDiverters[0]?.description ?: "")
                        }
                    }
                }
            }
            // Voicemail forwarding forces red even when openColor is true: forwarded-to-voicemail
            // with forwarding off takes the else branch above with openColor true, yet lands here
            // in red.
            if (openColor && !isFwToVoicemail) {

                val color = ContextCompat.getColor(context, R.color.buddies_green_title)
                text1.setTextColor(color)
                text2.setTextColor(color)
                text3.setTextColor(color)
                itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.buddies_background_green
                    )
                )

                icon2.visibility = View.GONE
            } else {
                val redColor = ContextCompat.getColor(context, R.color.buddies_red_title)
                text1.setTextColor(redColor)
                text2.setTextColor(redColor)
                text3.setTextColor(redColor)
                itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.buddies_background_red
                    )
                )

                icon2.visibility = View.VISIBLE

                // display the diverter type icon when only one kind of diversion is active
                val divertedFixed: Boolean = DiversionInfo.isFixedDiverted(diverterState.flags)
                val divertedMobile: Boolean = DiversionInfo.isMobileDiverted(diverterState.flags)
                // A drawable is chosen only when exactly one of the mobile and fixed flags is set;
                // with both or neither, no drawable is assigned here.
                if (divertedMobile.xor(divertedFixed)) {
                    if (divertedMobile) {
                        icon2.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.divert_icon_mobile
                            )
                        )
                    } else if (divertedFixed) {
                        icon2.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.divert_icon_fixed
                            )
                        )
                    }
                }
            }

            val deviceExtraInfo = diverterState.message

            text1.text = status
            text2.text = diverterInfo
            // The extra message row takes no space when the device message is empty.
            text3.visibility =
                if (deviceExtraInfo.length > 0) View.VISIBLE else View.GONE
            text3.text = deviceExtraInfo

            if (device.isOnHook) {
                // INVISIBLE keeps the icon's layout space, so the texts do not shift between
                // on-hook and off-hook.
                icon1.visibility = View.INVISIBLE
            } else {
                // Off-hook shows the closed variant only when the row counts as diverted and the
                // user forwards to voicemail.
                icon1.setImageDrawable(
                    if ((isDiverted && isFwToVoicemail))
                        ContextCompat.getDrawable(context, R.drawable.offhook_2_closed) else ContextCompat.getDrawable(
                        context,
                        R.drawable.offhook_2_open
                    )
                )
                icon1.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            // Any failure is only logged, so the row may be left partly updated.
            Log.e("BuddyActiveStatusViewHolder", "bind failed", e)
        }
    }


}
