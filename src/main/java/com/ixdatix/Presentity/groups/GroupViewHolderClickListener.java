/*
 * Callbacks from group view holders, one for a group whose expanded state is changing and one for
 * a clicked item.
 */
package com.ixdatix.Presentity.groups;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface GroupViewHolderClickListener<VH extends RecyclerView.ViewHolder> {
    void onGroupStateChanging(VH viewHolder, boolean expanded, int position);

    void onItemClicked(VH viewHolder, View view, int position, Object item);
}
