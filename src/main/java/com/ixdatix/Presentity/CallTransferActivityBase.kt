/*
 * Shared base for activities that make or transfer a call through a CallTransferViewModelBase.
 * After the main fragment is shown, the subclass supplies the view model and its events are
 * observed. A finished call action closes the activity, while dial-progress, call-profile and
 * transfer-mode requests open the matching dialogs. Those dialogs report back through
 * onFragmentResult, which stores the chosen mode or profile and calls handleCall. handleCall goes
 * ahead only when the view model allows calls and otherwise shows a permission message.
 */
package com.ixdatix.Presentity

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import com.ixdatix.Presentity.buddies.CallTransferViewModelBase
import com.ixdatix.Presentity.dialer.calllog.DialProgressHandler
import com.ixdatix.Presentity.dialogs.MessageDialog
import com.ixdatix.Presentity.dialogs.SelectCallProfileDialogHelper
import com.ixdatix.Presentity.dialogs.SelectTransferModeDialogHelper
import com.ixdatix.Presentity.livedata.reObserve

abstract class CallTransferActivityBase: PresentityFragmentActivityBase(), FragmentResultListener {
    private var _callTransferViewModel: CallTransferViewModelBase? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        val callPermission = getString(R.string.request_call_permission_groups)
        enableCheckMakeCallPermission(callPermission)
        super.onCreate(savedInstanceState)
    }

    override fun showMainFragment(manager: FragmentManager, transaction: FragmentTransaction) {
        super.showMainFragment(manager, transaction)
        // When a subclass returns null, no observers are attached. onFragmentResult then returns
        // early, and handleCall falls through to the missing-permission dialog.
        val viewModel = getViewModel() ?: return
        this.setViewModel(viewModel)
    }

    fun setViewModel(viewModel: ViewModel) {
        // The cast throws ClassCastException if the view model is not a CallTransferViewModelBase.
        _callTransferViewModel = viewModel as CallTransferViewModelBase
        loadViewModel()
    }

    private fun loadViewModel() {
        val viewModel = requireNotNull(_callTransferViewModel)
        viewModel.callActionInitiated.reObserve(this, {
            // Only a true call-action result ends the activity; dial progress below reacts to any
            // non-null content.
            if (it.contentIfNotHandled == true) {
                finish()
            }
        })
        viewModel.displayDialPrograss.reObserve(this, {
            if (it.contentIfNotHandled != null) {
                DialProgressHandler.displayDialProgressDialog(this, supportFragmentManager)
            }
        })
        viewModel.promptForCallProfile.reObserve(this, {
            if (it.contentIfNotHandled == true) {
                SelectCallProfileDialogHelper.showDialog(supportFragmentManager, this, this)
            }
        })

        viewModel.promptForTransferMode.reObserve(this, {
            if (it.contentIfNotHandled == true) {
                SelectTransferModeDialogHelper.showDialog(supportFragmentManager, this, this)
            }
        })
    }

    protected abstract fun getViewModel(): ViewModel?

    protected override fun onStart() {
        super.onStart()
        // The transfer title is set only while the user monitor reports a transfer; otherwise the
        // existing title stays.
        if (PresentityApplication.instance().appUserMonitor.isTransferringCall)
            supportActionBar?.setTitle(getString(R.string.transfer_title))
    }

    protected override fun onResume() {
        super.onResume()
        // Any dial-progress dialog still present is removed when the activity returns to the
        // foreground.
        DialProgressHandler.ensureDialProgressDialogRemoved(supportFragmentManager)
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        val viewModel = _callTransferViewModel ?: return
        // A transfer-mode result stores the chosen mode and goes on with the call at once.
        if("com.ixdatix.Presentity.dialogs.SELECT_CALL_TRANSFER_MODE".equals(requestKey, true)) {
            viewModel.transferMode = result.getInt("CALL_TRANSFER_MODE_SELECTED")
            this.handleCall()
            return
        }
        if ("com.ixdatix.Presentity.dialogs.SELECT_DIALTYPE_DIALOG".equals(requestKey, true)) {
            val callProfileId = result.getInt("result.call_profile_id")
            val callProfileProvider = PresentityApplication.instance().callProfileProvider
            // An id with no matching profile leaves the view model unchanged, and no call is made.
            val callProfile = callProfileProvider.getProfileWithId(callProfileId)
            if (callProfile != null) {
                viewModel.callProfile = callProfile
                this.handleCall()
            }
        }
    }

    fun handleCall() {
        // A null view model counts as not allowed, so it also leads to the missing-permission
        // dialog.
        if (_callTransferViewModel?.allowMakeCalls == true) {
            (_callTransferViewModel)?.handleCall()
        } else {
            displayMissingCallPermissionDialog()
        }
    }

    private fun displayMissingCallPermissionDialog() {
        val dialog = MessageDialog.newInstance(getString(R.string.info), getString(R.string.dialablefield_missing_dial_permission), false)
        val fragmentManager = supportFragmentManager
        dialog.show(fragmentManager, "missing_call_permission_dialog")
    }

    override fun onDestroy() {
        _callTransferViewModel = null
        super.onDestroy()
    }

    companion object {
    }
}
