/*
 * Shows the call-profile dialog once per fragment manager and wires a result listener for its Tag.
 * When no fragment has the tag, it adds a new one that hides the id -1 profile, then returns.
 * Otherwise it re-registers the listener, replacing any earlier one for that key, and shows the
 * dialog only if it is not already added.
 */
package com.ixdatix.Presentity.dialogs

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.LifecycleOwner

abstract class SelectCallProfileDialogHelper private constructor(){
    companion object{
        fun showDialog(manager: FragmentManager, owner: LifecycleOwner, resultListener: FragmentResultListener){
            val dialog = manager
                .findFragmentByTag(SelectCallProfileDialog.Tag) as? SelectCallProfileDialog
                ?: SelectCallProfileDialog.newDialog(true).also {
                    manager.setFragmentResultListener(SelectCallProfileDialog.Tag, owner, resultListener)

                    manager.beginTransaction().add(it, SelectCallProfileDialog.Tag).commit()
                    return
                }
            manager.setFragmentResultListener(SelectCallProfileDialog.Tag, owner, resultListener)
            if (!dialog.isAdded) dialog.show(manager, SelectCallProfileDialog.Tag)
        }
    }
}
