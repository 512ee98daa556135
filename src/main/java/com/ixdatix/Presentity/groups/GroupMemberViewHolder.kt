/*
 * Fills a RecyclerView row from a GroupMemberListViewItem and routes its clicks. bind sets the
 * photo and the name, extension and status texts. It shows either the logon checkbox or a progress
 * spinner, and shows the transfer button when the adapter allows it. updateDiversionStatus picks
 * green or red colours and the off-hook and divert icons; unmonitored members and those with a
 * userId of 0 or less get gray colours instead. Every view is looked up lazily on first use.
 * onClick sends checkbox clicks to onGroupStateChanging and all other clicks to onItemClicked.
 */
package com.ixdatix.Presentity.groups

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.diversion.DiversionInfo
import java.lang.ref.WeakReference

class GroupMemberViewHolder(
    view: View,
    listener: GroupViewHolderClickListener<GroupMemberViewHolder>) : RecyclerView.ViewHolder(view), View.OnClickListener{

    /**
     * Each lazy lookup runs findViewById once per holder and then reuses the view across rebinds.
     */
    private val iconLayer: ViewGroup by lazy {
        itemView.findViewById<ViewGroup>(R.id.icon_layer)
    }
    private val icon1: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.icon1)
    }
    private val text1: TextView by lazy {
        itemView.findViewById<TextView>(R.id.text1)
    }
    private val text2: TextView by lazy {
        itemView.findViewById<TextView>(R.id.text2)
    }
    private val text3: TextView by lazy {
        itemView.findViewById<TextView>(R.id.text3)
    }
    private val check1: CheckBox by lazy {
        itemView.findViewById<CheckBox>(R.id.check1)
    }
    private val progress1: ProgressBar by lazy {
        itemView.findViewById<ProgressBar>(R.id.progress1)
    }
    private val statusbar: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.statusbar)
    }
    private val icon2: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.icon2)
    }
    private val icon3: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.icon3)
    }
    private val transfer: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.transfer)
    }

    /**
     * Held weakly so the holder does not keep the listener alive. Once it is collected, clicks are
     * silently ignored.
     */
    private val weakClickListener = WeakReference<GroupViewHolderClickListener<GroupMemberViewHolder>>(listener)

    override fun onClick(v: View) {
        when {
            v == this.check1 -> {
                // A CheckBox toggles before its click listener runs, so isChecked is the state the
                // user just chose. bindingAdapterPosition can be RecyclerView.NO_POSITION if the
                // row is no longer bound.
                weakClickListener.get()?.onGroupStateChanging(this, this.check1.isChecked, this.bindingAdapterPosition)
            }
            v == this.transfer -> {
                weakClickListener.get()?.onItemClicked(this, this.transfer, this.bindingAdapterPosition, null)
            }
            else -> {
                weakClickListener.get()?.onItemClicked(this, this.itemView, this.bindingAdapterPosition, null)
            }
        }
    }

    fun bind(memberView: GroupMemberListViewItem, adapter: GroupMemberListAdapter) {
        val context = itemView.context
        val resources = context.resources

        val member = memberView.value

        val photo = member.user.photo
        if (photo != null)
            this.icon1.setImageBitmap(photo)
        else
            this.icon1.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.profile_small, null))

        var displayname = ""
        var extension = ""
        var status = ""
        var isOnline = false

        val device = member.user.device
        if (device != null) {
            isOnline = device.isSubscribed
            val diversionState = device.diversionState
            status = diversionState.statusText
            extension = device.extension
            // Active calls count only while the device is subscribed, so an unsubscribed device
            // never shows the off-hook icon.
            val hasActiveCalls = isOnline && device.calls.activeCalls().size > 0
            updateDiversionStatus(context, diversionState.isDiverted, diversionState.flags, hasActiveCalls)

            // This must follow updateDiversionStatus, because the gray colours overwrite the green
            // or red ones set there. icon3 is left as that method set it.
            if (member.user.userId <= 0)
            {
                this.statusbar.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_profile_gray))
                this.iconLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_background_gray))
                this.icon2.visibility = View.GONE
            }
        }
        else
        {
            // Without a device, extension stays empty, so text1 shows only the display name.
            status = member.diversionTextUnmonitored ?: ""

            this.statusbar.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_profile_gray))
            this.iconLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_background_gray))
            this.icon2.visibility = View.GONE
            this.icon3.visibility = View.GONE
        }

        displayname = member.user.displayname

        // INVISIBLE rather than GONE keeps the row layout stable while the spinner takes the
        // checkbox's place.
        if (memberView.isLoading)
        {
            this.progress1.visibility = View.VISIBLE
            this.check1.visibility = View.INVISIBLE
        }
        else
        {
            this.progress1.visibility = View.INVISIBLE
            this.check1.visibility = View.VISIBLE
        }

        // The extension stands in for a missing name. For example, name "" and extension "201" set
        // both texts to "201", and the later check then hides text2.
        this.text1.text = if (displayname.isEmpty()) extension else displayname
        this.text2.text = extension
        this.text3.text = status

        this.check1.isChecked = member.isLoggedOn

        // Logging on or off is allowed for anyone when the adapter permits it, or otherwise only
        // on the row whose extension matches the adapter's own, compared without case.
        this.check1.isEnabled = adapter.allowLoginOthersInGroups || extension.equals(adapter.myExtension, ignoreCase = true)

        this.transfer.visibility = if (adapter.enableCallTransfer && adapter.haveActiveCalls) View.VISIBLE else View.GONE

        // setOnClickListener also makes the view clickable, so isClickable must be assigned
        // afterwards. Holders are recycled, and a row with userId 0 or less may still carry the
        // listener from an earlier bind; isClickable false stops it from firing.
        if (member.user.userId > 0)
            this.itemView.setOnClickListener(this)
        this.itemView.isClickable = if (member.user.userId <= 0) false else true

        // Must run after text1 and text2 are set, because it compares their final contents.
        dontDisplayExtensionWhenMatchingName()
        this.check1.setOnClickListener(this)
        this.transfer.setOnClickListener(this)
    }

    /**
     * For example, if text1 and text2 both read "201", text2 is hidden; otherwise it is shown
     * again, which resets recycled rows.
     */
    private fun dontDisplayExtensionWhenMatchingName() {
        // don't display extension number when matching name
        text2.visibility = if (text1.text.toString() == text2.text.toString()) View.GONE else View.VISIBLE
    }

    /**
     * Sets every view it touches on both branches, so a recycled row never keeps icons from its
     * previous member. A diverted member gets red colours and the closed off-hook icon; otherwise
     * the colours are green and the off-hook icon is the open one.
     */
    private fun updateDiversionStatus(context: Context, isDiverted: Boolean, diversions: Int, hasActiveCalls: Boolean) {

        if (isDiverted) {

            this.statusbar.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_profile_red))
            this.iconLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_background_red))

            if (hasActiveCalls) {

                this.icon2.visibility = View.VISIBLE
                this.icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offhook_2_closed))
            } else {

                this.icon2.visibility = View.GONE
            }

            val isMobileDivert = DiversionInfo.isMobileDiverted(diversions);
            val isFixedDivert = DiversionInfo.isFixedDiverted(diversions);

            when {
                // The divert icon appears only when exactly one of the fixed and mobile flags is
                // set. Both or neither hide it, so the else-if branch below always holds when it
                // is reached.
                isFixedDivert xor isMobileDivert -> {
                    this.icon3.visibility = View.VISIBLE

                    if (isFixedDivert)
                        this.icon3.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.divert_icon_fixed
                            )
                        )
                    else if (isMobileDivert)
                        this.icon3.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.divert_icon_mobile
                            )
                        )
                }
                else -> {
                    this.icon3.visibility = View.GONE
                }
            }
        } else {
            this.statusbar.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_profile_green))
            this.iconLayer.setBackgroundColor(ContextCompat.getColor(context, R.color.buddies_background_green))

            if (hasActiveCalls) {
                this.icon2.visibility = View.VISIBLE
                this.icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offhook_2_open))

            } else {
                this.icon2.visibility = View.GONE
            }

            this.icon3.visibility = View.GONE
        }
    }
}
