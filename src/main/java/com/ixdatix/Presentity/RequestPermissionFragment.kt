/*
 * Shows a permission-rationale dialog and sends the user's answer back to the hosting activity
 * when it is one of the types it recognises. newInstance stores the message and the
 * close-on-cancel flag in the arguments, and onCreateDialog reads them back by the same keys. OK
 * reports a positive decision. Cancel either finishes the activity or reports a negative decision.
 */
package com.ixdatix.Presentity

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixdatix.Presentity.buddies.BuddyActivity
import com.ixdatix.Presentity.callhistory.CallHistoryActivity

class RequestPermissionFragment : DialogFragment() {

    companion object {
        fun newInstance(message: String, closeActivityOnExit: Boolean): RequestPermissionFragment  {
            val fragment = RequestPermissionFragment()
            Bundle().apply {
                // An empty message is not stored, and onCreateDialog then falls back to an empty
                // string anyway.
                if (message.isNotEmpty())
                    putString("extra_message", message)
                putBoolean("extra.close_activity_on_exit", closeActivityOnExit)
            }.also { bundle->
                fragment.arguments = bundle
            }
            return fragment



        }
    }

    private fun handlePermissionDecision(shouldCheckPermission: Boolean) {
        // Does nothing when the fragment is no longer attached. The decision flag only changes the
        // outcome for BuddyActivity and PresentityActivity; CallHistoryActivity and DialerActivity
        // always request the permission again.
        activity?.let {story ->
            when (story) {
                is CallHistoryActivity -> {
                    story.checkRequestCallPhonePermission(true)
                    return
                }
                is DialerActivity -> {
                    story.checkRequestCallPhonePermission(true)
                    return
                }
                is BuddyActivity -> {
                    if (shouldCheckPermission) story.checkRequestCallPhonePermission(true) else story.setCallPhonePermissionDenied()
                    return
                }
                is PresentityActivity-> {
                    // The fragment's tag is passed through, and a null tag becomes an empty
                    // string.
                    story.processPermissionRationalResponse(tag ?: "", shouldCheckPermission)
                    return
                }
                else -> return
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("")
        val extra = arguments?.getString("extra_message", "") ?: ""
        builder.setMessage(extra)

        builder.setPositiveButton(R.string.config_ok) { _, _ ->
            handlePermissionDecision(true)
            dismiss()
        }

        builder.setNegativeButton(R.string.config_cancel) { _, _ ->
            dismiss()
            // The dialog is dismissed first. When the close flag is set, the activity is finished
            // and no decision is reported.
            if (arguments?.getBoolean("extra.close_activity_on_exit") == true) {
                activity?.finish()
            } else {
                handlePermissionDecision(false)
            }
        }

        return builder.create()
    }
}
