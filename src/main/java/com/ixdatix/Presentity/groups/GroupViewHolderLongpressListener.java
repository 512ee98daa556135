/*
 * Callback that receives the view holder, view, position and item when an item is long-pressed,
 * and returns a boolean.
 */
package com.ixdatix.Presentity.groups;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface GroupViewHolderLongpressListener {
    boolean onItemLongpressed(RecyclerView.ViewHolder viewHolder, View view, int position, Object item);
}
