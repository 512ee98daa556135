/*
 * Hosts the buddy list screen on top of CallTransferActivityBase. It adds or re-shows a tagged
 * BuddyListFragment built from the launching intent's action. It also passes results from request
 * code 0 back to its own caller.
 */
package com.ixdatix.Presentity.buddies

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import com.ixdatix.Presentity.CallTransferActivityBase
import com.ixdatix.Presentity.R

class BuddyActivity : CallTransferActivityBase() {
    /**
     * The screen supplies no ViewModel of its own.
     */
    override fun getViewModel(): ViewModel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout and the call-permission prompt are set before super.onCreate runs.
        setContentView(R.layout.main)
        enableCheckMakeCallPermission(getString(R.string.request_call_permission_buddies))

        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun showMainFragment(manager: FragmentManager, transaction: FragmentTransaction) {
        super.showMainFragment(manager, transaction)

        val action = intent.action

        // The fragment is found by tag so that a recreated activity reuses it instead of adding a
        // second one.
        var currentFragment = manager.findFragmentByTag("BUDDY_LIST_FRAGMENT") as? BuddyListFragment
        if (currentFragment == null) {
            // The launching intent must carry an action, or this throws.
            currentFragment = BuddyListFragment.newInstance(action!!)
            transaction.add(R.id.mainListView, currentFragment, "BUDDY_LIST_FRAGMENT")
        } else {
            transaction.show(currentFragment)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != RESULT_OK)
            return

        // A null data intent or action becomes "", so only the length check below filters.
        val action : String? = data?.getAction() ?: ""

        if (requestCode == 0) {
            if (action != null && action.length > 0) {
                // "choose_data" (any case) forwards the returned intent unchanged, while any other
                // non-empty action returns an empty Intent. An empty action leaves this screen
                // open.
                val intent = if ("choose_data".equals(action, ignoreCase = true)) data else Intent()
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    companion object {


    }
}
