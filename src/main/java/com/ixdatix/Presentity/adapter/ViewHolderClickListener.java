package com.ixdatix.Presentity.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The clicked row's holder, view, position and data are passed; nothing is returned.
 */
public interface ViewHolderClickListener<VH extends RecyclerView.ViewHolder> {

    /**
     * A row in the list has been clicked.
     *
     * @param viewHolder the RecyclerView.Holder representing the row
     * @param view       the view of the row, that has been clicked
     * @param itemData   any additional data that's passed to the view on initialization.
     */
    void onItemClicked(final VH viewHolder, final View view, final int position, final Object itemData);
}
