package com.ixdatix.Presentity.scheduling

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

/**
 * The adapter for managing scheduled breaks.
 * @param context : Application context.
 * @param clickListener : Interface that dispatches break item click event.
 */
class ScheduledBreaksAdapter(context: Application, private val clickListener: OnItemClickListener?) :
        RecyclerView.Adapter<ScheduledBreakViewHolder>() {

    /**
     * Tracking touch feedback of a break.
     */
    interface OnItemClickListener {
        /**
         * Called when a break was clicked.
         * @param view: The view that was clicked.
         * @param position: The position of the associated item.
         * @param item: The ScheduledBreak instance in the selected position.
         */
        fun onItemClicked(view: View, position: Int, item: ScheduledBreak)
    }

    /**
     * ViewHolderItemClickListener for feedback on a view being clicked.
     * This keeps ScheduledBreak touch events private.
     */
    private val viewHolderClickListener = object : ViewHolderClickListener<ScheduledBreakViewHolder> {
        override fun onItemClicked(holder: ScheduledBreakViewHolder, view: View, position: Int, extraData: Any) {
            // The position comes from the holder's binding adapter position at click time and
            // indexes this adapter's own list.
            clickListener?.onItemClicked(view, position, items[position] as ScheduledBreak)
        }
    }

    /**
     * Initialize the app context.
     */
    private val appContext = context as PresentityApplication

    /**
     * The breaks' data.
     */
    private val items = mutableListOf<ScheduledBreak>()

    override fun onBindViewHolder(holder: ScheduledBreakViewHolder, position: Int) {
        holder.bind(items[position], viewHolderClickListener)
    }

    /**
     * Sets or changes the collection of breaks to adapt.
     * @param newBreaks: The collection of breaks to set. If null or empty, no data is set.
     */
    fun setBreaks(newBreaks: Collection<ScheduledBreak>?) {
        // The list is cleared first, so a null or empty argument empties the list instead of
        // keeping the old breaks. The breaks are stored by reference, not copied.
        items.clear()

        if(newBreaks != null && !newBreaks.isEmpty()) {
            items.addAll(newBreaks)
        }

        // Refreshes the whole list with no diffing, so every visible row rebinds.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduledBreakViewHolder {
        // Inflates with the application context; attachToRoot is false because RecyclerView
        // attaches the row itself.
        val v = LayoutInflater.from(appContext).inflate(R.layout.scheduled_break_item, parent, false)
        return ScheduledBreakViewHolder(v)
    }

    override fun getItemCount() = items.size
}
