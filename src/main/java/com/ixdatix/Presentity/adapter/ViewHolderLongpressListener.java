package com.ixdatix.Presentity.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Unlike the click callback, this takes no item data and returns whether the press was consumed.
 */
public interface ViewHolderLongpressListener<VH extends RecyclerView.ViewHolder> {

    /**
     * A row in the list has been pressed longer than the configured time.
     *
     * @param viewHolder the RecyclerView.Holder representing the row
     * @param view       the view of the row, that has been clicked
     * @return true when consumed
     */
    boolean onItemLongpressed(final VH viewHolder, final View view, int adapterPosition);
}
