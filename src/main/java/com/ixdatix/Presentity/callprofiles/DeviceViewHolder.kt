/*
 * Holds the title, description and icon views of one device row, and forwards taps on the row to a
 * click listener along with the row's current adapter position.
 */
package com.ixdatix.Presentity.callprofiles

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

import java.lang.ref.WeakReference

import kotlin.LazyThreadSafetyMode

class DeviceViewHolder(view: View, clickListener: ViewHolderClickListener<DeviceViewHolder>) : RecyclerView.ViewHolder(view), View.OnClickListener {

    /**
     * Weak, so the holder does not keep the listener alive; once the listener is collected, taps
     * are ignored.
     */
    private val weakClickListener: WeakReference<ViewHolderClickListener<DeviceViewHolder>>
    /**
     * Each lookup runs on first access without locking, so these views should only be read from
     * one thread.
     */
    val text1: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.title) }
    val text2: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.description) }
    val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }

    init {
        weakClickListener = WeakReference<ViewHolderClickListener<DeviceViewHolder>>(clickListener)
        view.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        val position = bindingAdapterPosition
        // NO_POSITION means the holder has no current item, so the tap is dropped instead of
        // sending an invalid index.
        if (position == RecyclerView.NO_POSITION) return
        // itemView is passed as both the clicked view and the extra data.
        weakClickListener.get()?.onItemClicked(this, itemView, position, itemView)
    }
}
