/*
 * Binds one list row, looking its views up lazily on first access without locking, and forwards
 * taps with the row's adapter position to a listener. The listener is held only weakly, so once it
 * has been collected, taps do nothing.
 */
package com.ixdatix.Presentity.diversion

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import java.lang.ref.WeakReference

class HvdCodeViewHolder(view: View, clickListener: ViewHolderClickListener<HvdCodeViewHolder>) :
    RecyclerView.ViewHolder(view), View.OnClickListener {

    //region Layout Components
    private val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById(R.id.icon)
    }
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById(R.id.title)
    }
    val text2: TextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById(R.id.description)
    }
    //endregion

    private val weakClickListener = WeakReference<ViewHolderClickListener<HvdCodeViewHolder>>(clickListener)

    init {
        // Makes the whole row the tap target instead of a single child view.
        view.setOnClickListener(this)
    }

    //region Layout Handlers
    override fun onClick(view: View?) {
        // The position can be RecyclerView.NO_POSITION (-1) when the item is no longer bound, and
        // such clicks are ignored.
        val position = bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        // The listener receives itemView as both its view and its payload arguments.
        weakClickListener.get()?.onItemClicked(this, itemView, position, itemView)
    }
    //endregion
}
