/*
 * Hosts the call history screen. onCreate sets the layout, the call-permission prompt and the
 * action bar, then calls IntentUtils.CallHistory.get once. showMainFragment attaches the list
 * fragment, or reuses it if it already exists. The initialized flag survives recreation through
 * the saved instance state.
 */
package com.ixdatix.Presentity.callhistory

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

class CallHistoryActivity : PresentityFragmentActivityBase() {

    companion object {
        private const val INITIALIZED   = "initialized"
        private const val FRAGMENT_LIST_TAG = "LIST_FRAGMENT"
    }

    /**
     * Becomes true after the first IntentUtils.CallHistory.get call and is restored from the saved
     * state, so rotation does not repeat that call.
     */
    private var _initialized            = false

    override fun onCreate(savedInstanceState: Bundle?) {

        this.setContentView(R.layout.main)

        // The permission prompt and the status-fragment switch are set before super.onCreate is
        // called.
        val requestMessage              = this.getString(R.string.request_call_permission_history)
        this.enableCheckMakeCallPermission(requestMessage)
        this.setEnableStatusFragment(false)

        super.onCreate(savedInstanceState)

        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (savedInstanceState != null)
            _initialized            = savedInstanceState.getBoolean(INITIALIZED, false)

        if (!_initialized) {
            IntentUtils.CallHistory.get(this)
            _initialized            = true
        }

    }

    override fun showMainFragment(manager: FragmentManager, transaction: FragmentTransaction) {
        // After recreation the fragment manager may already hold the tagged fragment, so it is
        // reused instead of adding a second copy.
        var fragment: Fragment?     = manager.findFragmentByTag(FRAGMENT_LIST_TAG)
        if (fragment == null) {
            fragment                = CallHistoryFragment.newInstance()
            transaction.add(R.id.mainListView, fragment, FRAGMENT_LIST_TAG)
        }
        transaction.show(fragment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that onCreate can read it back under the INITIALIZED key.
        outState.putBoolean(INITIALIZED, _initialized)
        super.onSaveInstanceState(outState)
    }

}
