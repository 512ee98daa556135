/*
 * Holds the views of one call profile row and forwards taps on the row to a click listener,
 * passing the holder, its item view and its current adapter position. The child views are found
 * lazily on first access with no locking, so they must only be read from one thread.
 */
package com.ixdatix.Presentity.callprofiles

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode

class CallProfileViewHolder(
    view: View,
    clickListener: ViewHolderClickListener<CallProfileViewHolder>
) : RecyclerView.ViewHolder(view), View.OnClickListener {

    /**
     * Held weakly, so the holder does not keep the listener alive; once the reference is cleared,
     * taps do nothing.
     */
    private val weakClickListener: WeakReference<ViewHolderClickListener<CallProfileViewHolder>> = WeakReference(clickListener)

    val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.title) }
    val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.description) }
    val check1: CheckBox by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<CheckBox>(R.id.check1) }
    val progress1: ProgressBar by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ProgressBar>(R.id.progress1) }

    init {
        view.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        val position = bindingAdapterPosition
        // The holder has no adapter position, for example while its row is being removed, so the
        // tap is ignored rather than indexing a stale row.
        if (position == RecyclerView.NO_POSITION) return
        weakClickListener.get()?.onItemClicked(this, itemView, position, itemView)
    }

}
