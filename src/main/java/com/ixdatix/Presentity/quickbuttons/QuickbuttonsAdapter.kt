/*
 * Supplies quickbutton rows to a RecyclerView. Items are stored untyped and cast to
 * QuickbuttonInfo when they are bound or clicked, so any other entry causes a ClassCastException.
 * setMenuItems replaces the whole list. A click travels from the holder to the internal listener,
 * and then to the optional OnItemClickListener along with the item at that position.
 */
package com.ixdatix.Presentity.quickbuttons

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

class QuickbuttonsAdapter(context: Application, clickListener: OnItemClickListener?) : RecyclerView.Adapter<QuickbuttonItemViewHolder>() {
    /**
     * Throws ClassCastException unless the Application passed in is a PresentityApplication.
     */
    private val appContext: PresentityApplication = context as PresentityApplication
    private val clickListener: OnItemClickListener?
    private val items: MutableList<Any?> = ArrayList<Any?>()
    private val appmenuItemViewHolderClickListener = object : ViewHolderClickListener<QuickbuttonItemViewHolder> {
        override fun onItemClicked(holder: QuickbuttonItemViewHolder, view: View, position: Int, extraData: Any) {
            if (clickListener != null) {
                // The position comes from the holder's bindingAdapterPosition at click time, so it
                // indexes the current items.
                clickListener.onItemClicked(view, position, items.get(position) as QuickbuttonInfo)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(view: View?, position: Int, quickbuttonInfo: QuickbuttonInfo)
    }


    init {
        this.clickListener = clickListener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): QuickbuttonItemViewHolder {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        val itemLayoutView: View = LayoutInflater.from(appContext).inflate(R.layout.row_presentity, viewGroup, false)
        val itemViewHolder = QuickbuttonItemViewHolder(itemLayoutView)
        return itemViewHolder
    }

    override fun onBindViewHolder(vHolder: QuickbuttonItemViewHolder, position: Int) {
        vHolder.bind(items.get(position) as QuickbuttonInfo, appmenuItemViewHolderClickListener)
    }

    override fun getItemCount() = items.size

    /**
     * Submits a list of menu items that must be displayed
     */
    public fun setMenuItems(items: Collection<Any?>?) {
        this.items.clear()
        // Null or empty input leaves the list empty. The elements are copied in, so later changes
        // to the caller's collection are not shown until this is called again.
        if (items != null && !items.isEmpty()) this.items.addAll(items)
        // Every row is rebound, with no per-item change animations.
        notifyDataSetChanged()
    }
}
