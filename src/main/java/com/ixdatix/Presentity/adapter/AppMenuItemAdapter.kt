/*
 * Feeds a RecyclerView with one list in which the active calls come first and the menu items
 * follow. Adapter position p is call p while p is below the call count, and menu item p minus that
 * count otherwise. setMenuItems replaces the menu list wholesale. setCalls merges an incoming call
 * list into the stored one by call id, ignoring case, and only does so when call transfer is
 * enabled. Both end with notifyDataSetChanged, and row clicks come back through two listeners that
 * map the position onto the right list before invoking the constructor callbacks.
 */
package com.ixdatix.Presentity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.telephony.Call

class AppMenuItemAdapter(
    private val appContext: PresentityApplication,
    private val menuItemClickListener: (View, Int, AppMenuItem?) -> Unit,
    private val callActionClickListener: (View, Int, Call) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val _items = mutableListOf<AppMenuItem>()
    /**
     * Calls are held at the front of the list, so the call click handler and onBindViewHolder
     * index this list with the raw adapter position.
     */
    private val _calls = mutableListOf<Call>()
    /**
     * One image client is shared by every call row bound in onBindViewHolder.
     */
    private val _imageClient = ImageClient(appContext, ImageClient.getDefaultProfileImageMeta())
    /**
     * This is read from settings on each accepted setCalls and passed to every call row at bind
     * time.
     */
    private var _allowChangeRecordingStatus = false

    /**
     * All menu items are replaced, and an empty collection leaves only the call rows.
     */
    fun setMenuItems(items: Collection<AppMenuItem>) {
        _items.clear()

        if (items.isNotEmpty()) {
            _items.addAll(items)
        }

        notifyDataSetChanged()
    }

    fun setCalls(list: List<Call>?) {
        val calls = list?.clone() ?: emptyList()
        val features = PresentityApplication.instance().features
        // When features are absent or transfer is off, the stored calls and the recording flag
        // stay as they are and no refresh is sent.
        if (features == null || !features.getEnableCallTransfer()) {
            return
        }

        _allowChangeRecordingStatus =
            PresentityApplication.instance().settings.allowChangeCallRecordingStatus

        // The branch depends on which side is non-empty: merge when both are, clear when only the
        // stored side is, and a plain add when only the incoming side is. When both are empty
        // nothing changes, but the refresh below still runs.
        val containsExistingCalls = _calls.any()
        val containsNewCalls = calls.any()
        if (containsExistingCalls && containsNewCalls) {
            addOrUpdateCalls(calls)
        } else if (!containsNewCalls && containsExistingCalls) {
            clearCalls()
        } else if (containsNewCalls && !containsExistingCalls) {
            addCalls(calls)
        }
        notifyDataSetChanged()
    }

    /**
     * Because calls fill the first positions, the index in _calls is also the adapter position,
     * and it is -1 when the call isn't held.
     */
    fun getPosition(call: Call) = _calls.indexOf(call)

    private val appmenuItemViewHolderClickListener = object : ViewHolderClickListener<AppMenuItemViewHolder> {
        override fun onItemClicked(viewHolder: AppMenuItemViewHolder, view: View, position: Int, extraData: Any) {
            try {
                // Adjust matching actual menu item, as _calls may be present at the beginning of the recyclerview
                val callsCount = _calls.size

                val menuItemPosition: AppMenuItem = if (callsCount == 0) {
                    _items[position]
                } else {
                    _items[position - callsCount]
                }
                // The listener gets the raw adapter position, not the menu index, together with
                // the resolved item.
                menuItemClickListener.invoke(view, position, menuItemPosition)
            } catch (ex: IndexOutOfBoundsException) {
                // The clicked position no longer exists in the list
            }
        }
    }

    private val callButtonClickListener = object : ViewHolderClickListener<ActiveCallViewHolder> {
        override fun onItemClicked(viewHolder: ActiveCallViewHolder, view: View, position: Int, extraData: Any) {
            if (_calls.isEmpty()) {
                // No active calls left, ignore the action
                return
            }

            // Calls fill the first rows, so the adapter position is used directly as the call
            // index.
            val activeCall = _calls[position]

            when (view.id) {
                // The recording button toggles recording on the call itself, and every other view
                // in the row goes to the transfer path below.
                R.id.call_recording -> {
                    activeCall.toggleRecording()
                }
                else -> {
                    // Mark this call as the one selected for transfer
                    PresentityApplication.instance().appUserMonitor.callSelectedForTransfer = activeCall
                    callActionClickListener.invoke(view, position, activeCall)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return _items.size + _calls.size
    }

    /**
     * With 2 calls, adapter position 3 maps to menu index 1; with no calls the position is
     * returned unchanged.
     */
    private fun getActualMenuPosition(position: Int): Int {
        val callCount = _calls.size
        if (callCount == 0) {
            return position
        } else {
            return position - callCount
        }
    }


    /**
     * The value 2 marks a call row and 1 a menu row, and onCreateViewHolder gives any value other
     * than 1 the call layout.
     */
    override fun getItemViewType(position: Int): Int {
        val callCount = _calls.size
        if (callCount > 0 && position < callCount) {
            return 2
        } else {
            return 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(appContext).inflate(R.layout.row_presentity, parent, false)
            return AppMenuItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(appContext).inflate(R.layout.call_transfer, parent, false)
            return ActiveCallViewHolder(view)
        }
    }

    /**
     * The holder class decides the branch, and the menu branch returns so that a holder is bound
     * only once.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? AppMenuItemViewHolder)?.let {
            val item = _items[getActualMenuPosition(position)]
            it.bind(item, appmenuItemViewHolderClickListener)
            return
        }

        (viewHolder as? ActiveCallViewHolder)?.let {
            val call = _calls[position]

            it.bind(appContext, _calls, call, _imageClient, callButtonClickListener, _allowChangeRecordingStatus)
        }
    }

    private fun addCalls(calls: List<Call>) {
        calls.forEach { _calls.add(it) }
    }

    /**
     * Example: with stored [A, B] and incoming [B2, C], where B2 has B's id, B2 replaces B at
     * index 1 and C is appended. A matches neither list and is removed, leaving [B2, C].
     */
    private fun addOrUpdateCalls(calls: List<Call>) {
        var existingCalls = mutableListOf<ReplacementCallData>()
        var newCalls = mutableListOf<Call>()

        calls.forEach { call -> // Split into calls already in the list and new calls
            val existingCall = findExistingCall(call)
            existingCall?.let {
                existingCalls.add(it)
            } ?: run { // Add new calls
                newCalls.add(call)
            }
        }

        // Update Calls
        existingCalls.forEach {
            // Positions come from findExistingCall on the list before any additions or removals,
            // so they still point at the matched entries here.
            if (it.position >= 0) {
                _calls[it.position] = it.newCall
            }
        }

        // Add new calls
        addCalls(newCalls)

        // Remove old calls
        val callsToRemove = mutableListOf<Call>()
        // Removals are collected first and applied after the loop, since removing from _calls
        // while iterating it would throw ConcurrentModificationException.
        _calls.forEach { existingCall -> // Keep only calls that are new or were matched by an incoming call
            var skip = false
            // Check whether the new calls contain this call - we don't need to remove it if it does
            newCalls.forEach { newCall ->
                if (newCall.callId.equals(existingCall.callId, true)) {
                    skip = true
                }
            }

            if (!skip) {
                existingCalls.forEach { existing ->
                    val foundReplacement = existing.newCall.callId.equals(existingCall.callId, true)

                    if (foundReplacement) {
                        skip = true
                    }
                }
            }

            if (!skip) {
                callsToRemove.add(existingCall)
            }
        }

        callsToRemove.forEach {
            _calls.remove(it)
        }
    }

    /**
     * Pairs an index in _calls with the incoming call that takes its place.
     */
    private class ReplacementCallData(val position: Int, val newCall: Call)

    /**
     * Returns the index in _calls and the incoming call that replaces the one stored there, or
     * null when no id matches (ignoring case).
     */
    private fun findExistingCall(call: Call): ReplacementCallData? {
        /**
         * Only the first match is used, so a duplicated id in _calls updates just the earliest
         * entry.
         */
        val index = _calls.indexOfFirst { activeCall -> activeCall.callId.equals(call.callId, true) }

        if (index > -1) {
            return ReplacementCallData(index, call)
        }

        return null
    }

    private fun clearCalls() {
        _calls.clear()
    }
}
