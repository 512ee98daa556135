/*
 * Feeds a RecyclerView with search results. Each item's viewTypeId picks a buddy row, a group row
 * or a connection-status footer. setSearchResult replaces the backing list, and setConnected flips
 * the footer icon; both redraw the whole list. Buddy and group holders are bound with the adapter
 * itself as their click listener, so their clicks are passed on to the optional
 * SearchResultItemClickListener.
 */
package com.ixdatix.Presentity.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.buddies.ListFooterViewHolder

class SearchListAdapter(private var itemClickListener: SearchResultItemClickListener?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ViewHolderClickListener<RecyclerView.ViewHolder> {

    /**
     * Drives the count, view type, id and binding; the footer is an entry here too, since binding
     * reads it by position.
     */
    private val _searchResults: MutableList<SearchResultViewItem> = mutableListOf()
    private var _isConnected: Boolean = false

    /**
     * Replaces the rows rather than appending to them, so an empty list clears all rows.
     */
    fun setSearchResult(data: List<SearchResultViewItem>) {
        if (_searchResults.any()) {
            _searchResults.clear()
        }
        if (data.isNotEmpty()) {
            _searchResults.addAll(data)
        }
        notifyDataSetChanged()
    }

    // region click listeners
    override fun onItemClicked(
        holder: RecyclerView.ViewHolder,
        view: View,
        position: Int,
        extraData: Any
    ) {
        // If the listener is null, clicks are dropped.
        itemClickListener?.onItemClicked(view, position, extraData)
    }
    // endregion

    // View type 0 is a buddy row, 1 a group row, anything else the connection status footer
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View
        return when (viewType) {
            0 -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_buddy_transfer_view, parent, false)
                SearchBuddyViewHolder(view)
            }
            1 -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.all_groups_group_row, parent, false)
                SearchGroupViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.connectionstatus, parent, false)
                ListFooterViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts below need items with viewTypeId 0 to be BuddySearchResultViewItem and items
        // with viewTypeId 1 to be GroupSearchResultViewItem, or a ClassCastException is thrown.
        val data = _searchResults[position]
        when (holder) {
            is SearchBuddyViewHolder -> {
                holder.bind(data as BuddySearchResultViewItem, this)
            }
            is SearchGroupViewHolder -> {
                holder.bind(data as GroupSearchResultViewItem, this)
            }
            is ListFooterViewHolder -> {
                // The icon is chosen at bind time, so a change in connection state shows only
                // after setConnected triggers a rebind.
                holder.status.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context,
                        if (_isConnected) R.drawable.connected else R.drawable.not_connected
                    )
                )
            }
        }
    }

    fun getItem(position: Int) = _searchResults[position]

    override fun getItemCount() = _searchResults.size

    override fun getItemViewType(position: Int): Int {
        return _searchResults[position].viewTypeId
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the hash code of the item's id, widened to Long.
        return _searchResults[position].id.hashCode().toLong()
    }

    fun setConnected(isConnected: Boolean) {
        // Passing the current value again does nothing, which avoids a needless full redraw.
        if (isConnected != _isConnected) {
            _isConnected = isConnected
            notifyDataSetChanged()
        }
    }
}
