/*
 * Holds a list row with two icons and three text views, each looked up on first access, and
 * forwards row clicks to a listener together with the row's adapter position.
 */
package com.ixdatix.Presentity.diversion

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

import java.lang.ref.WeakReference

class SectionItemViewHolder(view: View, clickListener: ViewHolderClickListener<SectionItemViewHolder>) :
    RecyclerView.ViewHolder(view), View.OnClickListener {

    val icon1: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text1) }
    val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text2) }
    val text3: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text3) }
    val icon2: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon2) }
    /**
     * Kept weakly, so the holder does not keep the listener alive; once it is collected, clicks
     * are dropped.
     */
    private val weakClickListener = WeakReference(clickListener)

    init {
        view.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // bindingAdapterPosition can be NO_POSITION (-1) if the item was removed before the click;
        // such clicks are ignored.
        val position = bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        // The row view is passed as both the clicked view and the item view.
        weakClickListener.get()?.onItemClicked(this, itemView, position, itemView)
    }
}
