/*
 * Runs a buddy search screen. On creation it sets the layout, a call-permission prompt, the slide
 * transition and its view model. When asked for the main fragment, it places a list fragment built
 * from the intent's query and initiating-action extras. It also acts as the listener for a
 * confirm-choice dialog: a positive answer starts a group logon or logoff using the group id and
 * user extension from the dialog's metadata.
 */
package com.ixdatix.Presentity.buddies

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixdatix.Presentity.CallTransferActivityBase
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.extensions.getStringExtra

class BuddySearchActivity : CallTransferActivityBase(), ConfirmChoiceDialogFragment.OnChoiceConfirmed {
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.main)
        val msg = getString(R.string.request_call_permission_buddies)
        this.enableCheckMakeCallPermission(msg)
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        // getViewModel returns this field, so it returns null until this line has run.
        this.buddySearchViewModel = ViewModelProvider(this).get(BuddySearchViewModel::class.java)
        setTitle(R.string.search)
    }

    override fun getViewModel(): ViewModel? {
        return this.buddySearchViewModel
    }

    override fun showMainFragment(manager: FragmentManager, transaction: FragmentTransaction) {
        super.showMainFragment(manager, transaction)
        var mListFragment = supportFragmentManager.findFragmentByTag(LIST_FRAGMENT_TAG)
        val queryString = intent.getStringExtra("query")
        // The "query" extra is required, because the !! throws if it is absent; a missing
        // initiating-action extra falls back to an empty string.
        val clientListFragment = BuddySearchListFragment.newInstance(
            queryString!!,
            intent.getStringExtra("com.ixdatix.Presentity.EXTRA_INITIATING_ACTION", "")
        )
        // The transaction always goes on the back stack. A fragment already tagged CSLF is
        // replaced, so there is never a second one.
        transaction.addToBackStack(LIST_FRAGMENT_TAG)
        if (mListFragment == null) {
            transaction.add(R.id.mainListView, clientListFragment, LIST_FRAGMENT_TAG)
        } else {
            transaction.replace(R.id.mainListView, clientListFragment, LIST_FRAGMENT_TAG)
        }
    }

    override fun choiceConfirmed(
        id: Int,
        action: String,
        args: ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs
    ) {
        // Action tags match case-insensitively, and only the positive button acts. With no
        // metadata, login only shows the progress indicator and logout does nothing.
        if (action.equals("TAG_CONFIRM_LOGIN", ignoreCase = true)) {
            if (id == DialogInterface.BUTTON_POSITIVE) {
                setSupportProgressBarIndeterminateVisibility(true)
                val metadata = args.metaData
                if (metadata != null) {
                    IntentUtils.Groups.logon(
                        applicationContext, metadata.getString("group_id"),
                        metadata.getString("user_extension")
                    )
                }
            }
        } else if (action.equals("TAG_CONFIRM_LOGOUT", ignoreCase = true)) {
            if (id == DialogInterface.BUTTON_POSITIVE) {
                val metadata = args.metaData
                if (metadata != null) {
                    val groupId = metadata.getString("group_id")
                    val userExt = metadata.getString("user_extension")
                    IntentUtils.Groups.logoff(applicationContext, groupId, userExt)
                }
            }
        }
    }

    companion object {
        private const val LIST_FRAGMENT_TAG = "CSLF"
    }

    private var buddySearchViewModel: BuddySearchViewModel? = null
}
