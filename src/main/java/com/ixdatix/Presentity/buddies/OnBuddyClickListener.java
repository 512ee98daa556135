/*
 * Callback for a click on a view, passing its position and data.
 */
package com.ixdatix.Presentity.buddies;

import android.view.View;

public interface OnBuddyClickListener {
    void onItemClicked(View view, int position, Object data);
}
