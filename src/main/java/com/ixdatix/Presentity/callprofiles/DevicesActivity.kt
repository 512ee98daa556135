package com.ixdatix.Presentity.callprofiles

import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.FragmentTransaction

import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

/**
 * Hosts [DevicesFragment], opened from the main menu through IntentUtils.Devices.showDeviceList.
 */
class DevicesActivity : PresentityFragmentActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setEnableStatusFragment(false)
        setContentView(R.layout.main)

        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home/up button just closes this activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Adds the list into the transaction the base class commits; after a restore the fragment
     * manager has already brought it back.
     */
    override fun initFragments(savedInstanceState: Bundle?, fragmentTransaction: FragmentTransaction) {
        if (savedInstanceState != null) return
        fragmentTransaction.add(R.id.mainListView, DevicesFragment.newInstance(), "TAG_DEVICES_FRAGMENT")
    }
}
