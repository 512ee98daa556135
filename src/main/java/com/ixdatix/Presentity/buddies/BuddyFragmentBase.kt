/*
 * Base fragment for buddy screens that share one BuddyViewModel, created with monitorTag, and link
 * it to the host activity. On attach it pauses a GroupActivity's group state controller, hands the
 * view model to a call transfer activity and registers the activity. On detach it resumes the
 * controller and unregisters the activity. Once the view exists, view model events open the call
 * profile dialog, the transfer mode dialog or the dial progress dialog. The two choice dialogs
 * report back through onFragmentResult, which stores the choice and calls handleCall again, the
 * same path initCallToUser starts.
 */
package com.ixdatix.Presentity.buddies

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.viewModels
import com.ixdatix.Presentity.CallTransferActivityBase
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.dialer.calllog.DialProgressHandler
import com.ixdatix.Presentity.dialogs.MessageDialog
import com.ixdatix.Presentity.dialogs.SelectCallProfileDialogHelper
import com.ixdatix.Presentity.dialogs.SelectTransferModeDialogHelper
import com.ixdatix.Presentity.groups.GroupActivity
import com.ixdatix.Presentity.livedata.reObserve

abstract class BuddyFragmentBase (private val logTag: String,
                                  private val monitorTag: String)
    : Fragment(), FragmentResultListener {

    // region Data
    protected val _viewModel : BuddyViewModel by viewModels { BuddiesViewModelFactory(monitorTag) }
    // endregion

    // region android lifecycle
    override fun onAttach(context: Context) {
        // The controller stays paused while this fragment is attached and is resumed in onDetach.
        if( context is GroupActivity){
            context.viewModel.groupStateController?.pause()
        }
        if (context is CallTransferActivityBase) {
            context.setViewModel(_viewModel)
        }

        // This registration is paired with unregisterActivity in onDetach.
        if( context is Activity )
            _viewModel.registerActivity(context)

        super.onAttach(context)
    }

    override fun onDetach() {
        // The host is read once, so the same activity is resumed and unregistered.
        val activity = activity
        if( activity is GroupActivity){
            activity.viewModel.groupStateController?.resume()
        }

        if (activity != null) {
            _viewModel.unregisterActivity(activity)
        }
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each dialog event acts only when contentIfNotHandled yields true. The dialog gets this
        // fragment as its listener, so the choice comes back through onFragmentResult.
        _viewModel.promptForCallProfile.reObserve(viewLifecycleOwner) { eventArgs ->
            if (eventArgs.contentIfNotHandled == true) {
                SelectCallProfileDialogHelper.Companion.showDialog(parentFragmentManager, viewLifecycleOwner, this)
            }
        }
        _viewModel.promptForTransferMode.reObserve(viewLifecycleOwner) { eventArgs ->
            if (eventArgs.contentIfNotHandled == true) {
                SelectTransferModeDialogHelper.Companion.showDialog(parentFragmentManager, viewLifecycleOwner, this)
            }
        }
        // Any non-null content shows the progress dialog. The value itself is not used.
        _viewModel.displayDialPrograss.reObserve(viewLifecycleOwner) { eventArgs ->
            if (eventArgs.contentIfNotHandled != null) {
                DialProgressHandler.displayDialProgressDialog(requireActivity(), requireActivity().supportFragmentManager)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume removes any dial progress dialog still shown.
        DialProgressHandler.ensureDialProgressDialogRemoved(parentFragmentManager)
    }
    // endregion

    // region buddy stuff
    protected fun initCallToUser(user : UserInfo)
    {
        val settings = PresentitySettings.load(activity)

        // With prioritizeMobilenumbers on and a mobile number set, the mobile number is dialed. If
        // the setting is off or the mobile number is empty, the device extension is used, or ""
        // when there is no device.
        var destination : String = user.mobileDialableNumber
        if( !settings.prioritizeMobilenumbers || destination.isEmpty() )
            destination = user.device?.extension ?: ""

        _viewModel.destination = destination
        _viewModel.alternativeDestination = user.device?.dialableNumber ?: ""

        handleCall()
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // Request keys are compared ignoring case. Each accepted result re-enters handleCall so
        // the view model can continue the call.
        if ("com.ixdatix.Presentity.dialogs.SELECT_CALL_TRANSFER_MODE".equals(requestKey, ignoreCase = true)) {
            val transferMode = result.getInt("CALL_TRANSFER_MODE_SELECTED")
            _viewModel.transferMode = transferMode
            handleCall()
        }
        else if ("com.ixdatix.Presentity.dialogs.SELECT_DIALTYPE_DIALOG".equals(requestKey, ignoreCase = true)) {
            val profileid = result.getInt("result.call_profile_id")
            val profile = PresentityApplication.instance().callProfileProvider.getProfileWithId(profileid)
            // An unknown profile id leaves the call profile unchanged, and no call is started.
            if (profile != null) {
                _viewModel.callProfile = profile
                handleCall()
            }
        }
    }

    protected fun handleCall() {
        // Without call permission, only an info dialog is shown.
        if (_viewModel.allowMakeCalls) {
            _viewModel.handleCall()
        } else {
            displayMissingCallPermissionDialog()
        }
    }

    private fun displayMissingCallPermissionDialog() {
        val dlg = MessageDialog.Companion.newInstance(getString(R.string.info), getString(R.string.dialablefield_missing_dial_permission), false)
        dlg.show(requireActivity().supportFragmentManager, "missing_call_permission_dialog")
    }
    // endregion

    // region companion statics
    companion object {
    }
    // endregion
}
