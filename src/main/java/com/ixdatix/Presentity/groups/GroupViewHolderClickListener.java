package com.ixdatix.Presentity.groups;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callbacks for group rows: expanding or collapsing, and item clicks.
 */
public interface GroupViewHolderClickListener {
    void onGroupStateChanging(RecyclerView.ViewHolder viewHolder, boolean expanded, int position);

    void onItemClicked(RecyclerView.ViewHolder viewHolder, View view, int position, Object item);
}
