/*
 * Hosts the list of all groups, on top of CallTransferActivityBase. It sets the layout, turns on
 * the call-permission check, slides in with an animation, and shows an up arrow. It hands the base
 * class its AllGroupsListViewModel. When the base class asks for the main fragment, it shows
 * AllGroupsListFragment, adding it under a fixed tag the first time and reusing the existing
 * instance after that.
 */
package com.ixdatix.Presentity.groups

import android.os.Bundle

import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel

import com.ixdatix.Presentity.CallTransferActivityBase
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R

class AllGroupsActivity : CallTransferActivityBase() {

    //region private properties
    private var _allowMakeCalls = false
    val viewModel by viewModels<AllGroupsListViewModel>()
    //endregion

    //region component lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout and the permission check are set up before super.onCreate, which therefore
        // runs with both already in place.
        setContentView(R.layout.edit_groups)
        enableCheckMakeCallPermission(getString(R.string.request_call_permission_groups))
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        _allowMakeCalls = PresentityApplication.instance().allowMakeCalls
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
    }

    //endregion

    //region CallTransferActivityBase override
    override fun getViewModel(): ViewModel = viewModel

    override fun showMainFragment(fm: FragmentManager, ft: FragmentTransaction) {
        super.showMainFragment(fm, ft)
        val fragmentTag = "AllGroupsListFragment"
        // The tag lookup finds a fragment the FragmentManager restored, so a repeat call or a
        // recreation does not add a second list.
        var fragment: Fragment? = fm.findFragmentByTag(fragmentTag)
        val transaction = fm.beginTransaction()
        if (fragment == null) {
            transaction.apply {
                // The first add is put on the back stack, so Back pops the list fragment before it
                // leaves the activity.
                addToBackStack(fragmentTag)
                add(R.id.mainListView, AllGroupsListFragment.newInstance(), "AllGroupsListFragment")
            }
        } else
            transaction.show(fragment)
        // This commit does not throw after the state has been saved, but a transaction made then
        // can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss()
    }

    //endregion
}
