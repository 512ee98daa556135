/*
 * Shows the group list and turns the view model's login and logout requests into confirmation
 * dialogs, then sends the matching logon or logoff intent when the user confirms. showMainFragment
 * adds or re-shows the list fragment and registers both observers. The display methods pack the
 * group and extension into the dialog's metadata bundle and point the dialog at the member list,
 * or else the group list. choiceConfirmed reads that bundle back by the dialog's action tag, so
 * the bundle keys and tags in the two places must match.
 */
package com.ixdatix.Presentity.groups

import android.content.DialogInterface
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import com.ixdatix.Presentity.CallTransferActivityBase
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.livedata.reObserve

class GroupActivity : CallTransferActivityBase(),
    ConfirmChoiceDialogFragment.OnChoiceConfirmed {
    /**
     * Activity-scoped view model whose login and logout events drive the dialogs, and which
     * getViewModel returns to the base class.
     */
    internal val viewModel: GroupListViewModel by viewModels()

    private var _allowMakeCalls = false

    /**
     * Layout, status-fragment and call-permission settings are applied before super.onCreate, so
     * they are already in place while the base onCreate runs.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        this.setContentView(R.layout.edit_groups)

        setEnableStatusFragment(false)
        enableCheckMakeCallPermission(getString(R.string.request_call_permission_groups))

        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        _allowMakeCalls = PresentityApplication.instance().allowMakeCalls

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun getViewModel(): ViewModel {
        return viewModel
    }


    override fun showMainFragment(fragmentManager: FragmentManager, fragmentTransaction: FragmentTransaction) {
        super.showMainFragment(fragmentManager, fragmentTransaction)

        // the group list shows with and without multi groups (its check boxes follow enableGroupsMulti)
        run {
            // show the fragment with the groups
            var groupListFragment = fragmentManager.findFragmentByTag("GroupListFragment")
            // The existing fragment is looked up by tag so that a recreated activity shows the
            // restored list instead of adding a second copy.
            val fragmentTransition = fragmentManager.beginTransaction()
            if(groupListFragment == null)
            {
                fragmentTransition.addToBackStack("GroupListFragment")
                fragmentTransition.add(R.id.mainListView, GroupListFragment.newInstance(), "GroupListFragment")
            }
            else
            {
                fragmentTransition.show(groupListFragment)
            }
            // Commits even when the activity state is already saved, accepting that the
            // transaction may then be lost on restore.
            fragmentTransition.commitAllowingStateLoss()
        }

        // observer for login confirmation in case a dialog needs to be shown
        reObserve(viewModel.displayLoginConfirmation, this) { loginEvent ->
            val loginArgs = loginEvent.contentIfNotHandled
            // Null means this event was already consumed, so re-observing after recreation does
            // not show the same dialog twice.
            if(loginArgs != null) {
                displayConfirmLoginDialog(loginArgs.groupId, loginArgs.userExtension, loginArgs.message)
            }
        }
        // observer for logout confirmation in case a dialog needs to be shown
        reObserve(viewModel.displayLogoutConfirmation, this) { logoutEvent ->
            val logoutArgs = logoutEvent.contentIfNotHandled
            if(logoutArgs != null) {
                displayConfirmLogoutDialog(logoutArgs.groupId,
                    logoutArgs.groupname,
                    logoutArgs.userExtension,
                    logoutArgs.username,
                    logoutArgs.message)
            }
        }
    }

    /**
     * Group id and extension go into the metadata bundle that choiceConfirmed reads back under the
     * same keys. The request code is the numeric group id, for example "12" gives 12, and a
     * non-numeric id such as "abc" gives 0.
     */
    private fun displayConfirmLoginDialog(groupId: String, userExtension: String, message: String?)
    {
        val bundle = Bundle()
        bundle.putString("group_id", groupId)
        bundle.putString("user_extension", userExtension)
        // A null message becomes an empty string, so the dialog still opens with only the title.
        val confirmDialog = ConfirmChoiceDialogFragment.newInstance("TAG_CONFIRM_LOGIN", getString(R.string.general_confirm), message ?: "", bundle)
        // as for logout, the list that asked gets the answer, so a "no" shows its check box again
        (supportFragmentManager.findFragmentByTag("GroupListMembers") ?: supportFragmentManager.findFragmentByTag("GroupListFragment"))
            ?.let { confirmDialog.setTargetFragment(it, groupId.toIntOrNull() ?: 0) }
        confirmDialog.show(supportFragmentManager, "TAG_CONFIRM_LOGIN")
    }

    /**
     * Stores the group and user names besides the id and extension, but choiceConfirmed reads only
     * "group_id" and "user_extension" for logoff.
     */
    private fun displayConfirmLogoutDialog(groupId: String, groupName: String, userExtension: String, userName: String, message: String?)
    {
        val bundle = Bundle()
        bundle.putString("group_id", groupId)
        bundle.putString("group_name", groupName)
        bundle.putString("user_extension", userExtension)
        bundle.putString("user_name", userName)

        val fragmentManager = supportFragmentManager
        val confirmDialog = ConfirmChoiceDialogFragment.newInstance("TAG_CONFIRM_LOGOUT", getString(R.string.general_confirm), message ?: "", bundle)
        // The member list is preferred when present. If neither list fragment exists, the dialog
        // is shown without a target fragment.
        var memberListFragment = fragmentManager.findFragmentByTag("GroupListMembers")
        if(memberListFragment != null)
        {
            confirmDialog.setTargetFragment(memberListFragment, groupId.toIntOrNull() ?: 0)
        }
        else {
            val groupListFragment = fragmentManager.findFragmentByTag("GroupListFragment")
            if (groupListFragment != null)
                confirmDialog.setTargetFragment(groupListFragment, groupId.toIntOrNull() ?: 0)
        }
        confirmDialog.show(fragmentManager, "TAG_CONFIRM_LOGOUT")
    }

    /**
     * Dispatches on the action tag given to newInstance. Only the positive button sends an intent,
     * so any other button sends nothing from here.
     */
    override fun choiceConfirmed(
        which: Int,
        action: String,
        args: ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs,
    ) {
        if("TAG_CONFIRM_LOGIN" == action)
        {
            if (DialogInterface.BUTTON_POSITIVE == which)
            {
                val metaData = args.metaData
                // Without metadata there is no group or extension to send, so nothing is started.
                if(metaData != null)
                    IntentUtils.Groups.logon(applicationContext, metaData.getString("group_id"), metaData.getString("user_extension"))
            }
        }
        else if("TAG_CONFIRM_LOGOUT" == action)
        {
            if (DialogInterface.BUTTON_POSITIVE == which)
            {
                val metaData = args.metaData
                if(metaData != null)
                    IntentUtils.Groups.logoff(applicationContext, metaData.getString("group_id"), metaData.getString("user_extension"))
            }
        }
    }

    companion object
    {
    }
}
