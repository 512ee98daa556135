/*
 * Lets the user pick, from the calls held by the activity-scoped PresentityMenuListViewModel, one
 * call to transfer to the currently active call. The row labels are computed once when the dialog
 * is built. The click handler rereads the live call list and rebuilds the same filter, so a tap
 * maps to the call at that index at click time. It throws if created without an activity.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.ixdatix.Presentity.PresentityMenuListViewModel
import com.ixdatix.Presentity.telephony.Call

class SelectCallToTransferDialog : DialogFragment() {
    companion object {
        fun newInstance(): SelectCallToTransferDialog {
            val fragment = SelectCallToTransferDialog()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var _viewModel : PresentityMenuListViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return activity?.let{
            _viewModel = ViewModelProvider(it).get(PresentityMenuListViewModel::class.java)
            val calls = _viewModel.calls.value?.toList()

            // Rows show each call's destination extension; with no calls the list is empty. The
            // active call is the transfer target, so the rows list the other calls in the order of
            // assistingCalls below.
            val activeCallId = calls?.firstOrNull { c -> c.isActive }?.callId
            // Call ids are compared ignoring case. With no active call, no row is excluded.
            val callNames =
                calls?.filter { c -> activeCallId?.equals(c.callId, true) != true }?.map {
                    it.destination.extension
                }
                    ?.toTypedArray()
                ?: emptyArray()

            val builder = AlertDialog.Builder(it)
            builder.setTitle("Select call to transfer")
                .setItems(callNames){
                    _, ix ->
                    val callList = _viewModel.calls.value ?: return@setItems
                    val activeCall = callList.firstOrNull{
                        c -> c.isActive
                    } ?: return@setItems

                    val assistingCalls = callList.filter { c ->
                        activeCall.callId.equals(c.callId, true) == false
                    }

                    if(assistingCalls.any()){
                        assistingCalls.getOrNull(ix)?.transferTo(activeCall)
                    }
                }
            return@let builder.create()
        } ?: throw IllegalStateException("activity cannot be null")
    }
}
