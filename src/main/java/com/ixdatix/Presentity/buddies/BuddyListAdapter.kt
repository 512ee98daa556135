package com.ixdatix.Presentity.buddies

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.telephony.DeviceStateChangedEventArgs

import java.util.Collections

/** Buddy list adapter for users */
class BuddyListAdapter(
    private var buddyClickListener: OnBuddyClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ViewHolderClickListener<BuddyViewHolder> {

    /** True if call transfer is enabled */
    var enableCallTransfer: Boolean = false
        set(value) {
            // Only a real change triggers a full redraw.
            if (value != field) {
                field = value
                refresh()
            }
        }

    /** Whether we have a currently active call */
    var haveActiveCalls: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                refresh()
            }
        }

    /**
     * Only the footer's connected icon depends on this.
     */
    private var isConnected: Boolean = false

    /** The buddies in this adapter */
    private val _users: MutableList<UserInfo> = ArrayList()

    /** The filter to apply on [_users] */
    private var _filter: String = ""

    /** If true then a filter is being used */
    private var _haveFilter = false

    /** The indexes in the list that match the current [_filter] */
    private val _filteredBuddyIndexes: MutableList<Int> = ArrayList()

    /** The comparator used to sort the buddies */
    private val comparator = UserComparator()

    /**
     * Refresh the buddy list, or only the given buddy if there is one.
     * The notification is posted to the main thread.
     */
    private fun refresh(buddy: UserInfo? = null) {
        // Event callbacks may arrive off the main thread, so the notify calls are posted to it.
        // The index is looked up when the post runs, so a buddy removed in the meantime is
        // skipped.
        Handler(Looper.getMainLooper()).post {
            // Items can be notified instead
            if (buddy != null) {
                val indexOf = _users.indexOf(buddy)
                val position = if (_haveFilter) _filteredBuddyIndexes.indexOf(indexOf) else indexOf
                if (indexOf > -1 && position > -1) {
                    notifyItemChanged(position)
                }
            }
            else {
                notifyDataSetChanged()
            }
        }
    }

    /** Refresh the specific buddy. This can be called from any thread */
    fun refresh(userId: Int) {
        Handler(Looper.getMainLooper()).post {
            // Try and find the buddy by id
            val b: UserInfo? = _users.firstOrNull { it.userId == userId }

            // If we have the buddy then update it, otherwise do nothing
            if (b != null) {
                refresh(b)
            }
        }
    }

    /**
     * Must stay paired with detachEventListeners, so that buddies replaced by setBuddies stop
     * refreshing this adapter.
     */
    private fun attachEventListeners(buddy: UserInfo) {
        buddy.device?.addDeviceStateChangedListener(::onDeviceStateChanged)
        buddy.propertyChanged.add(::onPropertyChanged)
    }

    private fun detachEventListeners(buddy: UserInfo) {
        buddy.device?.removeDeviceStateChangedListener(::onDeviceStateChanged)
        buddy.propertyChanged.remove(::onPropertyChanged)
    }

    fun onDeviceStateChanged(args: DeviceStateChangedEventArgs) {
        refresh()
    }

    fun onPropertyChanged(buddy: Any, name: String, newValue: Any?) {
        // Only registered on buddies in attachEventListeners. A sender of any other type throws
        // ClassCastException.
        refresh(buddy as UserInfo)
    }

    fun setBuddies(buddies: List<UserInfo>) {
        if (_users.any()) {
            // Listeners come off the old buddies before they are dropped.
            for (info in _users) {
                detachEventListeners(info)
            }
            _users.clear()
            _filteredBuddyIndexes.clear()
            _haveFilter = false
        }

        if (buddies.isNotEmpty()) {
            if (buddies.size > 1) {
                // Sorts the caller's list in place, so with two or more buddies it must be
                // mutable. The caller sees the new order.
                Collections.sort(buddies, comparator)
            }

            for (info in buddies) {
                attachEventListeners(info)
            }

            _users.addAll(buddies)

            // The filtered indexes point into the old list, so they are rebuilt.
            dofilterContent()
        }
        notifyDataSetChanged()
    }

    /**
     * Set the filter for the buddy list
     */
    fun setFilter(filter: String) {
        _filter = filter
        // Also redrawn when an empty filter cleared the filter (dofilterContent returns false).
        dofilterContent()
        notifyDataSetChanged()
    }

    /**
     * Filter the list based on [_filter]
     * @return true if the filter was done, otherwise false
     */
    private fun dofilterContent(): Boolean {
        // For example, query "an" over "Anna", "Bob", "Dan" gives indexes [0, 2]. With no matches
        // _haveFilter is false and the whole list is shown again.
        try {
            // If no current query then we don't have a filter
            if (_filter.isEmpty()) {
                _filteredBuddyIndexes.clear()
                _haveFilter = false
                return false
            }
            // If no buddies then don't do the filter
            if (_users.isEmpty()) {
                return false
            }
            // Clear the cached buddy indexes and re-populate it with matching indexes
            _filteredBuddyIndexes.clear()
            // Both sides are lowercased without locale rules, so matching is a case-insensitive
            // substring test.
            val query = _filter.lowercase()
            // Iterate over all the buddies and match the filter
            for (i in _users.indices) {
                if (dofilterContentMatches(_users[i], query)) {
                    _filteredBuddyIndexes.add(i)
                }
            }
            // Flag if we have any
            _haveFilter = _filteredBuddyIndexes.any()
        } catch (e: IndexOutOfBoundsException) {
            Log.e("BuddyListAdapter", Log.getStackTraceString(e))
        }
        return true
    }

    override fun onItemClicked(viewHolder: BuddyViewHolder, target: View, adapterPosition: Int, extraInfo: Any) {
        // Maps the visible position to the index in _users. The listener receives that index, not
        // the row position.
        val index = if (_haveFilter) _filteredBuddyIndexes[adapterPosition] else adapterPosition
        // Click data from the view holder takes priority over the buddy itself.
        val item: Any = if (extraInfo is ViewClickedEventData) extraInfo else _users[index]
        buddyClickListener?.onItemClicked(target, index, item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Get the resource to use for the row
        if (viewType == 0) {
            return BuddyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.buddy_row, parent, false))
        }
        return ListFooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.connectionstatus, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BuddyViewHolder) {
            // Get the index of the buddy to render
            val index = if (_haveFilter) _filteredBuddyIndexes[position] else position

            // Call the view holder to update
            holder.bind(_users[index], this, this)
        }
        else if (holder is ListFooterViewHolder) {
            holder.status.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, if (isConnected) R.drawable.connected else R.drawable.not_connected))
        }
    }

    /**
     * Counts filtered rows only while the filter has matches, plus the connection status footer.
     */
    override fun getItemCount(): Int= (if (_haveFilter) _filteredBuddyIndexes else _users).size + 1

    override fun getItemViewType(position: Int): Int {
        if (position >= itemCount - 1) {
            return 1
        }

        return 0
    }

    /**
     * Get the unique item ID for the item at the given position
     * @param pos The buddy row to get, mapped through the filtered indexes if there are any
     * @return The user id of the buddy
     */
    override fun getItemId(pos: Int): Long {
        // If we're using the filter then get the buddy from the lookup
        return if (_filteredBuddyIndexes.any())
            // Returns the user id, so ids stay the same whether or not a filter is applied.
            _users[_filteredBuddyIndexes[pos]].userId.toLong()
        // If not we'll get the buddy from the list
        else _users[pos].userId.toLong()
    }

    fun setConnected(isConnected: Boolean) {
        // The footer is redrawn only when the state changes.
        if (isConnected != this.isConnected) {
            this.isConnected = isConnected
            notifyDataSetChanged()
        }
    }

    fun clear() {
        // Goes through setBuddies so that every buddy's listeners are detached before the click
        // listener is dropped.
        setBuddies(emptyList())
        buddyClickListener = null
    }

    companion object {
        private fun dofilterContentMatches(buddy: UserInfo, query: String): Boolean =
            buddy.displayname.lowercase().contains(query)
    }
}
