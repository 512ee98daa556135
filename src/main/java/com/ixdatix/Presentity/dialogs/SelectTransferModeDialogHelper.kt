/*
 * Shows the transfer-mode dialog under a single tag, so repeated calls do not stack copies. The
 * result listener is wired only when a new fragment is created.
 */
package com.ixdatix.Presentity.dialogs

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.LifecycleOwner

abstract class SelectTransferModeDialogHelper {
    companion object {
        fun showDialog(manager: FragmentManager, owner: LifecycleOwner, resultListener: FragmentResultListener) {
            val dialog = manager.findFragmentByTag("com.ixdatix.Presentity.dialogs.SELECT_CALL_TRANSFER_MODE") as? SelectTransferModeDialog
            if (dialog == null) {
                val fragment = SelectTransferModeDialog.newInstance()
                fragment.isCancelable = true
                // The listener is registered before the fragment is added. It is tied to the
                // owner's lifecycle and uses the same key the dialog posts to.
                manager.setFragmentResultListener("com.ixdatix.Presentity.dialogs.SELECT_CALL_TRANSFER_MODE", owner, resultListener)
                manager.beginTransaction().add(fragment, "com.ixdatix.Presentity.dialogs.SELECT_CALL_TRANSFER_MODE").commit()
            } else if (!dialog.isAdded) {
                // An existing fragment that is not added is shown again; one that is already added
                // is left alone.
                dialog.show(manager, "com.ixdatix.Presentity.dialogs.SELECT_CALL_TRANSFER_MODE")
            }
        }
    }
}
