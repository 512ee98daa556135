/*
 * Hosts the search screen. It sets the layout, the call-permission message, the slide-in
 * animation, the title and the Up button. When the base class asks for the main fragment, it adds
 * one search list fragment to the main list container. The query extra and the intent action from
 * the launching intent are passed to that fragment.
 */
package com.ixdatix.Presentity.search

import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import com.ixdatix.Presentity.CallTransferActivityBase
import com.ixdatix.Presentity.R

class SearchActivity : CallTransferActivityBase() {

    internal val viewModel: SearchViewModel by viewModels()

    override fun getViewModel(): ViewModel? = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout and the permission message are set before super.onCreate, so both are in
        // place while the base class's onCreate runs.
        setContentView(R.layout.main)

        val msg = getString(R.string.request_call_permission_groups)
        enableCheckMakeCallPermission(msg)

        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        this.setTitle(R.string.search)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun showMainFragment(
        manager: FragmentManager,
        transaction: FragmentTransaction
    ) {
        super.showMainFragment(manager, transaction)

        // A missing query extra becomes an empty string below. A missing intent action makes
        // requireNotNull throw IllegalArgumentException.
        val query = intent.getStringExtra("query")
        val searchListFragmentTag = "CSLF"
        // Looking up the tag keeps a single fragment instance: if one already exists, it is only
        // shown, not added a second time.
        val searchListFragment =
            manager.findFragmentByTag(searchListFragmentTag)

        val transaction = manager.beginTransaction()

        if (searchListFragment == null) {
            // The add is recorded on the back stack under the same tag, so Back can undo it.
            transaction.addToBackStack(searchListFragmentTag)
            transaction.add(
                R.id.mainListView,
                SearchListFragment.newInstance(query ?: "", requireNotNull(intent.action)),
                searchListFragmentTag
            )
        } else {
            transaction.show(searchListFragment)
        }

        // commitAllowingStateLoss commits even after the activity has saved its state, accepting
        // that this change may be lost when the state is restored.
        transaction.commitAllowingStateLoss()
    }
}
