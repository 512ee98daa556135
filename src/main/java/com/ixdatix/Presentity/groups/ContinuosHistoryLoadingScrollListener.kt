/*
 * Detects when a RecyclerView is scrolled so far that its last item is completely visible, and
 * reports that position once to a registered listener so more history can be loaded. A loading
 * flag blocks further reports until the owner calls setLoading(false) after its load completes.
 * The view must use a LinearLayoutManager, because onScrolled casts to it.
 */
package com.ixdatix.Presentity.groups

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ContinuosHistoryLoadingScrollListener (private val _targetAddress: String) : RecyclerView.OnScrollListener() {
    private var destinationReachedListener: OnScrollDestinationReachedListener? = null

    /**
     * Set by onScrolled when it fires and cleared only through setLoading, so each reach of the
     * end is reported just once per load.
     */
    private var isLoading = false

    fun setLoading(value: Boolean)
    {
        isLoading = value
    }

    fun setDestinationReachedListener(value: OnScrollDestinationReachedListener?)
    {
        destinationReachedListener = value
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val totalItemCount = layoutManager.getItemCount()
        val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

        // Example: 20 items with index 19 fully visible gives 19 >= 19 and fires. An empty list
        // gives -1 (no position) against 0 - 1 = -1, so it also fires, with -1.
        if (!isLoading && lastVisibleItemPosition >= totalItemCount - 1 ) {
            isLoading = true
            destinationReachedListener?.onItemPositionReached(lastVisibleItemPosition)
        }
    }

    fun interface OnScrollDestinationReachedListener {
        fun onItemPositionReached(position: Int)
    }
}
