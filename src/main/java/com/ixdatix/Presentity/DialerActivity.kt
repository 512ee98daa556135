package com.ixdatix.Presentity

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ixdatix.Presentity.extensions.getStringExtra

/*
    ########### To Make this Activity work in a reusable way the following will need to be true
    1) Requires make call permission, WITH a text rational for user.
    2) pass in phoneNumber to call
    3) pass in name
*/
class DialerActivity : PresentityFragmentActivityBase() {
    private var _numberToCall: String = ""
    private var _name: String = ""

    protected override fun onCreate(savedInstanceState: Bundle?) {
        val requestCallPermission = getString(R.string.request_call_permission_dialer)
        // Permission, status fragment and layout are set up before super.onCreate, in the same
        // order as CallTransferActivityBase.
        enableCheckMakeCallPermission(requestCallPermission)
        setEnableStatusFragment(false)
        setContentView(R.layout.main)
        // A missing extra leaves an empty string, never null. Read before super.onCreate, which
        // already shows the dialer when the call permission is granted.
        _numberToCall = intent.getStringExtra("com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL", "")
        _name = intent.getStringExtra("com.ixdatix.Presentity.Dialer.EXTRA_NAME", "")
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun showMainFragment(manager: FragmentManager, transaction: FragmentTransaction) {
        // Reuses the fragment restored by tag, so recreating the activity does not add a second
        // dialer.
        var mainFragment: Fragment? =
            manager.findFragmentByTag("com.ixdatix.Presentity.DIALER_FRAGMENT")
        if (mainFragment == null) {
            // A call being transferred opens the dialer to pick the destination (mode 2).
            val mode = if (PresentityApplication.instance().appUserMonitor.isTransferringCall) 2 else 1
            mainFragment = DialerFragment.newInstance(_numberToCall, mode, _name)
			transaction.add(R.id.mainListView, mainFragment, "com.ixdatix.Presentity.DIALER_FRAGMENT")
        }
        transaction.show(mainFragment)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button finishes this activity instead of navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

	protected override fun onStart() {
		super.onStart()
		IntentUtils.basicDataGet(this)
	}
    companion object {
    }
}
