/*
 * Holds one list row with two texts and a switch, and forwards taps on the whole row to a click
 * listener. Each view is looked up the first time it is read. The listener is held weakly, so the
 * holder does not keep it alive, and a tap does nothing once the listener is gone.
 */
package com.ixdatix.Presentity.callprofiles

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import java.lang.ref.WeakReference

class SwitchViewHolder(view: View, clickListener: ViewHolderClickListener<SwitchViewHolder>)
    : RecyclerView.ViewHolder(view)
    , View.OnClickListener {

    /**
     * NONE skips locking, so these fields are meant to be read from one thread only.
     */
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text1) }
    val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text2) }
    val switch1: SwitchCompat by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<SwitchCompat>(R.id.switch1) }

    private val weakClickListener = WeakReference<ViewHolderClickListener<SwitchViewHolder>>(clickListener)

    init {
        // Only the row's root view gets this holder as its click listener.
        view.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // bindingAdapterPosition can be RecyclerView.NO_POSITION while the item is unbound, and
        // such clicks are ignored.
        val position = bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        // itemView is passed as both the clicked view and the context view.
        weakClickListener.get()?.onItemClicked(this, itemView, position, itemView)
    }
}
