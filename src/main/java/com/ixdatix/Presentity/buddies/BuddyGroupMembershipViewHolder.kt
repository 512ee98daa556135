package com.ixdatix.Presentity.buddies

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.groups.GroupInfo
import com.ixdatix.Presentity.groups.GroupMemberInfo

/**
 * Row for one group on a buddy's details screen. The check box shows whether the buddy is logged
 * on in the group, and tapping the row toggles it.
 */
class BuddyGroupMembershipViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    private val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text1) }
    private val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text2) }
    private val text3: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text3) }
    private val text4: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text4) }

    val check1: CheckBox by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.check1) }
    val progress1: ProgressBar by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.progress1) }

    /** Not used on this screen */
    private val transfer: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.transfer) }

    init {
        // Hidden until bind finds at least one call on the group's device.
        text4.visibility = View.GONE
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Forwards a row tap to the check box, so the row and the box fire the same listener. This
        // only happens while bind leaves the row enabled.
        check1.performClick()
    }

    fun bind(adapter: BuddyDetailsAdapter, groupMembershipView: BuddyGroupMembershipView, group: GroupInfo, buddy: UserInfo?, listener: (vh: BuddyGroupMembershipViewHolder, buttonView: CompoundButton, adapterPosition: Int, isChecked: Boolean) -> Unit) {
        // If loading then show the progress bar and not the check box
        if (groupMembershipView.isLoading) {
            progress1.visibility = View.VISIBLE
            check1.visibility = View.GONE
        }
        else {
            progress1.visibility = View.GONE
            check1.visibility = View.VISIBLE
        }

        // Get the group members for this group
        val groupService = PresentityApplication.instance().groupService
        val groupMembers = groupService.getGroupMembers(group.id)

        // The group name
        text1.text = group.name

        // The group extension
        val groupExtension = group.extension

        // For example, extension 201 shows "(201)". An empty extension sets empty text, so a
        // recycled row shows no stale value.
        text3.text = if (groupExtension.isNotEmpty()) "($groupExtension)" else ""

        // The extension of the buddy attached to this screen, or empty if there is none
        val buddyExtension = buddy?.device?.extension ?: ""

        // The group member with the same extension as the buddy attached to this screen, if there is one,
        // otherwise this may be null.
        val memberWithBuddyUsername = if (buddyExtension.isNotEmpty()) {
            // Look in the group members for the user with an extension matching the extension of the buddy attached to this screen
            groupService.getMemberWithExtension(
                group.id,
                buddyExtension
            )
        } else null

        // Number of users logged in
        val (countUsersLoggedInLabel, numUsersLoggedIn) = formatNumLoggedInUsers(itemView.context, groupMembers)

        text2.text = countUsersLoggedInLabel

        // Red if nobody is logged in, dark gray otherwise
        text2.setTextColor(ContextCompat.getColor(itemView.context, if (numUsersLoggedIn == 0) R.color.warning_red else R.color.dark_gray_title))

        // Check the buddy's login status for the group
        check1.setOnCheckedChangeListener(null)
        // The listener was detached just above, so this assignment doesn't report a toggle. With
        // no matching member the box is unchecked, which includes an empty buddy extension.
        check1.isChecked = memberWithBuddyUsername?.isLoggedOn == true

        // Users can log in/out if the group is configured to allow login of other users, or if it's the current user
        val enableCanLoginOthers = adapter.groupAllowLoginOthers || isCurrentUserSelf(group, adapter.myExtension, buddyExtension)
        itemView.isClickable = enableCanLoginOthers
        itemView.isEnabled = enableCanLoginOthers

        // The check box should be disabled for if it's not available for this user
        check1.isEnabled = if (enableCanLoginOthers) {
            // bindingAdapterPosition is read when the box changes, not at bind time, so a row that
            // has moved reports its current position.
            check1.setOnCheckedChangeListener { buttonView, isChecked -> listener(this, buttonView, bindingAdapterPosition, isChecked) }
            true
        } else false

        // Number of calls on the group's device
        val callCount = group.device?.calls?.getCount() ?: 0
        if (callCount > 0) {
            text4.text = callCount.toString()
        }
        // Hidden at zero, so a recycled row never keeps an earlier count.
        text4.visibility = if (callCount > 0) View.VISIBLE else View.GONE

        // A missing mode or a missing state does not equal "unavailable", so the row shows green.
        if (adapter.enableGroupModes) {
            // Red background if the active group mode is unavailable, green otherwise
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, if (group.activeGroupMode?.state.equals("unavailable", true)) R.color.groups_background_red else R.color.groups_background_green))
        } // else leave as whatever it was

        transfer.visibility = View.GONE
    }

    /**
     * True when both extensions match ignoring case, e.g. "201" and "201". Otherwise true only
     * when the group's own extension equals mine.
     */
    private fun isCurrentUserSelf(info: GroupInfo, myExtension: String?, selectedExtension: String?): Boolean = when {
        myExtension.equals(selectedExtension, true) -> true
        info.extension.isNotEmpty() -> info.extension.equals(myExtension, true)
        else -> false
    }

    /**
     * Returns the label and the count. For example, 5 members with 2 logged on gives args 2 and 5
     * and count 2. An empty list gives 0 of 0, which bind shows in red.
     */
    private fun formatNumLoggedInUsers(context: Context, groupMembers: List<GroupMemberInfo>): Pair<String, Int> {
        // Number of users logged in
        val numUsersLoggedIn = groupMembers.asSequence().count { it.isLoggedOn }

        // String for "{0} of {1} users logged in"
        return Pair(
            context.getString(
                R.string.group_users_logged_in,
                numUsersLoggedIn,
                groupMembers.size
            ),
            numUsersLoggedIn
        )
    }
}
