/*
 * Hosts a DiversionListFragment in R.id.mainListView and wraps it with slide transitions and an up
 * button that finishes the activity. When a result comes back for request code 1 with RESULT_OK,
 * the activity finds the fragment by its tag and asks it to refresh. The layout and
 * enableStatusFragment are both set before super.onCreate runs.
 */
package com.ixdatix.Presentity.diversion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.FragmentTransaction

import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

class DiversionListActivity : PresentityFragmentActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.main)
        enableStatusFragment = false;

        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun initFragments(savedInstanceState: Bundle?, ft: FragmentTransaction) {
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState != null) return

        ft.add(R.id.mainListView, DiversionListFragment.newInstance(), "FutureIcListFragment")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // This tag must match the one used in initFragments, or the lookup returns null and no
            // refresh happens.
            val fragment = supportFragmentManager.findFragmentByTag("FutureIcListFragment")
            val icListFragment = fragment as? DiversionListFragment
            icListFragment?.refresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

    }


}
