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
 * The adapter for managing schedules of the user
 * @param context : Application context
 * @param clickListener : Interface that dispatches schedule item click event
 */
class SchedulesAdapter(context: Application, private val clickListener: OnItemClickListener?) :
        RecyclerView.Adapter<ScheduleViewHolder>() {

    /**
     * Callers receive the Schedule itself and never handle view holders.
     */
    interface OnItemClickListener {
        /**
         * Called when a schedule was clicked.
         * @param view: The view that was clicked.
         * @param position: The position of the associated item.
         * @param item: The instance of the associated data at the selected position.
         */
        fun onItemClicked(view: View, position: Int, item: Schedule)
    }

    /**
     * ViewHolderItemClickListener for feedback on a view being clicked.
     * This keeps Schedule touch events private
     */
    private val viewHolderClickListener = object : ViewHolderClickListener<ScheduleViewHolder> {
        override fun onItemClicked(holder: ScheduleViewHolder, view: View, position: Int, extraData: Any) {
            // The position is read from the holder at click time and indexes this adapter's own
            // list.
            clickListener?.onItemClicked(view, position, items[position] as Schedule)
        }
    }

    // Initialize the app context
    private val appContext = context as PresentityApplication

    /**
     * The schedules' data.
     */
    private val items = mutableListOf<Schedule>()

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        holder.bind(items[position], viewHolderClickListener)
    }

    /**
     * Sets or changes the collection of data to adapt
     * @param newData : The collection of data to set, If null or empty, no data is set
     */
    fun setData(newData: Collection<Schedule>?) {
        // The list is cleared first, so a null or empty argument empties the list instead of
        // keeping the old schedules. The schedules are stored by reference.
        items.clear()

        if (newData != null && !newData.isEmpty()) {
            items.addAll(newData)
        }

        // Refreshes the whole list with no diffing, so every visible row rebinds.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        // Inflates with the application context; attachToRoot is false because RecyclerView
        // attaches the row itself.
        val v = LayoutInflater.from(appContext).inflate(R.layout.schedule_item, parent, false)
        return ScheduleViewHolder(v)
    }

    override fun getItemCount() = items.size
}
