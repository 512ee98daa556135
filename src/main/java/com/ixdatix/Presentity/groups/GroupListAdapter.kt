/*
 * Shows GroupViewInfo entries in a RecyclerView, each wrapped in a GroupViewItem that adds a
 * pending flag. Holders reach the adapter through a weak reference and send taps back to its
 * private handlers, which find the row by its binding position. A check-box tap marks the row
 * pending and then either broadcasts a confirmation request or sends the logon or logoff at once.
 * That flag is cleared only by setData or abortGroupStateChange. Every bind reads the active-call
 * and transfer flags, so changing either one rebinds all rows.
 */
package com.ixdatix.Presentity.groups

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.provider.PresentityProvider

import java.lang.ref.WeakReference

/**
 * The user's groups (layout group_row). The check box logs the user on or off the group; while
 * that request is pending the row shows a spinner. Logging on while diverted, or logging off as
 * the last logged-on member, is first sent to VerifyLoginReceiver for confirmation. Clicks hand
 * the GroupInfo of the row to the listeners, which are held strongly: nothing else holds them, and
 * they hold their fragment only weakly.
 */
class GroupListAdapter(
    private val enableGroupModes: Boolean,
    private val showDetails: Boolean,
    private val enableGroupsAdvanced: Boolean,
    private val enableGroupsMulti: Boolean,
    itemClickListener: OnItemClickListener,
    itemLongpressListener: OnItemLongpressListener
) : RecyclerView.Adapter<GroupListAdapter.GroupViewHolder>() {

    /**
     * The item is the row's GroupInfo. The view is either the whole row or the transfer icon,
     * which tells a transfer tap from a row tap.
     */
    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, item: Any)
    }

    interface OnItemLongpressListener {
        /**
         * The default returns false, so an implementer that ignores long presses leaves them
         * unconsumed.
         */
        fun onItemLongpressed(view: View, position: Int, item: Any): Boolean {
            return false
        }
    }

    /**
     * The pending flag lives in this wrapper rather than in GroupViewInfo, so each setData starts
     * every row with the flag off.
     */
    internal class GroupViewItem(val value: GroupViewInfo) {
        var isLoading = false
    }

    private val clickListener = itemClickListener
    private val longpressListener = itemLongpressListener
    private val items = mutableListOf<GroupViewItem>()
    /**
     * Main-thread handler; abortGroupStateChange posts through it, so the list change and its
     * notify run on the thread the RecyclerView uses.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The transfer icon shows only when both of these flags are true.
     */
    private var haveActiveCalls = false
    private var enableCallTransfer = false

    /**
     * New data ends every pending state change, as it carries the server's state.
     */
    fun setData(groups: List<GroupViewInfo>) {
        items.clear()
        groups.forEach { items.add(GroupViewItem(it)) }
        notifyDataSetChanged()
    }

    fun clearData() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Rebinds only on a real change, since each change redraws every row.
     */
    fun setHaveActiveCalls(value: Boolean) {
        if (haveActiveCalls != value) {
            haveActiveCalls = value
            notifyDataSetChanged()
        }
    }

    fun setEnableCallTransfer(value: Boolean) {
        if (enableCallTransfer != value) {
            enableCallTransfer = value
            notifyDataSetChanged()
        }
    }

    /**
     * The user declined the confirmation, so the group's row shows its check box again.
     */
    fun abortGroupStateChange(groupId: String) {
        handler.post {
            // Group ids are matched ignoring case. If setData has dropped the group in the
            // meantime, the index is -1 and nothing happens.
            val index = items.indexOfFirst { groupId.equals(it.value.group.id, ignoreCase = true) }
            if (index > -1) {
                items[index].isLoading = false
                notifyItemChanged(index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.group_row, parent, false)
        // The holder keeps this adapter only weakly.
        return GroupViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    private fun onItemClicked(view: View, position: Int) {
        // bindingAdapterPosition is -1 for a row being removed or not yet laid out, so such taps
        // are dropped.
        if (position < 0 || position >= items.size) return
        clickListener.onItemClicked(view, position, items[position].value.group)
    }

    private fun onItemLongpressed(view: View, position: Int): Boolean {
        if (position < 0 || position >= items.size) return false
        return longpressListener.onItemLongpressed(view, position, items[position].value.group)
    }

    /**
     * Example of a logoff with the advanced groups feature on: two members, only the user logged
     * on, so the count is 1 and the user is the last member. With group auto logout on and
     * disableAutoGroupLogoutOnDiversion off, (!true || !false) is false, so no confirmation is
     * asked and logoff is sent directly. With auto logout off, the broadcast to
     * VerifyLoginReceiver is sent instead. A logon asks for confirmation only when both of those
     * settings are off and the user is currently diverted.
     */
    private fun onGroupStateChanging(position: Int, newState: Boolean) {
        if (position < 0 || position >= items.size) return

        val app = PresentityApplication.instance()
        val item = items[position]
        val group = item.value.group
        val myExtension = app.appUser.extension

        val autoLogoutEnabled = app.behaviours?.isGroupAutoLogoutEnabled ?: false
        val disableAutoGroupLogoutOnDiversion = app.settings.disableAutoGroupLogoutOnDiversion
        // The members are known only with the advanced groups feature; without it the user is
        // never treated as the last one.
        val isLastLoggedOnMember = enableGroupsAdvanced &&
                item.value.members.count { it.isLoggedOn } == 1 && item.value.currentUserMember?.isLoggedOn == true

        // The spinner replaces the check box before either path runs. Neither path clears it here,
        // so it stays until new data arrives or the user declines the confirmation.
        item.isLoading = true
        notifyItemChanged(position)

        val confirmLogin = newState && !disableAutoGroupLogoutOnDiversion && !autoLogoutEnabled &&
                PresentityProvider.isCurrentlyDiverted(app.contentResolver)
        val confirmLogout = !newState && isLastLoggedOnMember && (!autoLogoutEnabled || !disableAutoGroupLogoutOnDiversion)

        if (confirmLogin || confirmLogout) {
            val intent = Intent(app, VerifyLoginReceiver::class.java)
            intent.action = if (newState) VerifyLoginReceiver.ACTION_CONFIRM_GROUP_LOGIN else VerifyLoginReceiver.ACTION_CONFIRM_GROUP_LOGOUT
            intent.putExtra(VerifyLoginReceiver.EXTRA_GROUP_ID, group.id)
            intent.putExtra(VerifyLoginReceiver.EXTRA_GROUP_NAME, group.name)
            // Falls back to the user's extension when there is no member entry or it has no user.
            intent.putExtra(VerifyLoginReceiver.EXTRA_USER_NAME, item.value.currentUserMember?.user?.displayname ?: myExtension)
            intent.putExtra(VerifyLoginReceiver.EXTRA_USER_EXTENSION, myExtension)
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
        } else if (newState) {
            IntentUtils.Groups.logon(app, group.id, myExtension)
        } else {
            IntentUtils.Groups.logoff(app, group.id, myExtension)
        }
    }

    class GroupViewHolder(view: View, adapter: GroupListAdapter) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        /**
         * Views are looked up once, on first use, without locking, since holders are used on the
         * main thread. The init block touches transfer and check1, so those two resolve at
         * construction.
         */
        private val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text1) }
        private val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text2) }
        private val text3: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text3) }
        private val text4: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.text4) }
        private val check1: CheckBox by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.check1) }
        private val progress1: ProgressBar by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.progress1) }
        private val transfer: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.transfer) }

        /**
         * Once the adapter is gone, taps are ignored and bind draws nothing.
         */
        private val weakAdapter = WeakReference(adapter)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            transfer.setOnClickListener(this)
            check1.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val adapter = weakAdapter.get() ?: return
            when (v) {
                // The box has already toggled, so isChecked is the requested state.
                check1 -> adapter.onGroupStateChanging(bindingAdapterPosition, check1.isChecked)
                // Passes the icon rather than the row view, so the click listener can tell a
                // transfer request apart.
                transfer -> adapter.onItemClicked(transfer, bindingAdapterPosition)
                else -> adapter.onItemClicked(itemView, bindingAdapterPosition)
            }
        }

        override fun onLongClick(v: View): Boolean {
            // With no adapter the long press is reported as not consumed.
            return weakAdapter.get()?.onItemLongpressed(itemView, bindingAdapterPosition) ?: false
        }

        internal fun bind(item: GroupViewItem) {
            val adapter = weakAdapter.get() ?: return
            val context = itemView.context
            val viewInfo = item.value
            val group = viewInfo.group

            text1.text = group.name
            // An empty extension leaves the field blank instead of showing empty brackets.
            text3.text = if (group.extension.isNotEmpty()) "(${group.extension})" else ""

            // The logged-on count needs the member list, which only the detailed view has.
            if (adapter.showDetails) {
                val numLoggedOn = viewInfo.members.count { it.isLoggedOn }
                // Example: three members with one logged on fills the string with 1 and 3 in dark
                // gray; with none logged on the text turns red.
                text2.text = context.getString(R.string.group_users_logged_in, numLoggedOn, viewInfo.members.size)
                text2.setTextColor(ContextCompat.getColor(context, if (numLoggedOn == 0) R.color.warning_red else R.color.dark_gray_title))
                text2.visibility = View.VISIBLE
            } else {
                text2.visibility = View.GONE
            }

            // The number of calls on the group's monitored device; with no device the count is 0
            // and the badge is hidden.
            val callCount = group.device?.calls?.getCount() ?: 0
            text4.text = if (callCount > 0) callCount.toString() else ""
            text4.visibility = if (callCount > 0) View.VISIBLE else View.GONE

            // Without the user's member entry the server's explicit state is shown.
            check1.isChecked = viewInfo.currentUserMember?.isLoggedOn ?: group.explicitLoginStateLoggedIn
            // Without the multi-groups feature the box still shows the state but cannot be tapped.
            check1.isEnabled = adapter.enableGroupsMulti
            // The check box and the spinner swap places, so exactly one of them is visible.
            check1.visibility = if (item.isLoading) View.GONE else View.VISIBLE
            progress1.visibility = if (item.isLoading) View.VISIBLE else View.GONE

            transfer.visibility = if (adapter.enableCallTransfer && adapter.haveActiveCalls) View.VISIBLE else View.GONE

            // The background is set only with group modes. An active mode whose state is
            // "unavailable", in any case, gives red; any other state, or no active mode, gives
            // green.
            if (adapter.enableGroupModes) {
                itemView.setBackgroundColor(ContextCompat.getColor(context,
                    if (group.activeGroupMode?.state.equals("unavailable", true)) R.color.groups_background_red else R.color.groups_background_green))
            }
        }
    }
}
