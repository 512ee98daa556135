/*
 * Shows the diversion code list by adding an HvdCodeListFragment into the main layout, and gives
 * the action bar an up arrow that closes the screen. The screen also closes when a result for
 * request code 1 comes back as RESULT_OK.
 */
package com.ixdatix.Presentity.diversion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.FragmentTransaction
import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

class HvdCodeActivity : PresentityFragmentActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.main)
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        // The !! throws if the theme provides no support action bar, so this screen needs a theme
        // with one.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun initFragments(savedInstanceState: Bundle?, fragmentTransaction: FragmentTransaction) {
        // After recreation the fragment manager restores the tagged fragment itself, so adding it
        // again would stack a second list.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.mainListView, HvdCodeListFragment(), "diversion_list_fragment")
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else
            return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1 with RESULT_OK ends this screen. Every result is still passed to
        // super, so fragments still receive their own results.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

    }
}
