/*
 * Callback that receives the clicked view, its position and the item when a search result is
 * clicked.
 */
package com.ixdatix.Presentity.search;

import android.view.View;

public interface SearchResultItemClickListener {
    void onItemClicked(View view, int position, Object item);
}
