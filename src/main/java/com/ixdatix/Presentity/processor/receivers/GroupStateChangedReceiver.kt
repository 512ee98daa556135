/*
 * Turns logon-state and group-mode broadcasts into callbacks on a list of
 * GroupStateChangedListener objects. The base receiver calls handleResponse with its shared args,
 * and handleResponse picks which dispatch method runs. Each dispatch copies the list under lock
 * and calls the listeners outside it. This way a listener can add or remove listeners during a
 * callback without changing the current pass.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.Intent
import com.ixdatix.Presentity.extensions.clone

class GroupStateChangedReceiver : ProcessorActionStatusReceiverBase() {

    companion object {
    }

    inner class GroupModeChangedEventArgs

    inner class GroupLogonStateChangedEventArgs(
        args: ProcessorActionEventArgsBase,
        val userExtension: String,
        val groupId: String
    ) :
        ProcessorActionEventArgsBase(args) {
        /**
         * An empty extension, which is also what a missing extra gives, makes this false.
         */
        val hasUserExtension: Boolean
            get() = userExtension.any()
    }

    interface GroupStateChangedListener {
        fun onGroupModeChanged(args: GroupModeChangedEventArgs)
        fun onGroupStateRefreshed(args: GroupLogonStateChangedEventArgs)
    }

    /**
     * The lock guards every read and change of listeners.
     */
    private val lock = Any()
    private val listeners: MutableList<GroupStateChangedListener> = ArrayList()

    override fun handleResponse(
        action: String, success: Boolean,
        args: ProcessorActionEventArgsBase, intent: Intent
    ) {
        if ("action.logon_state_changed".equals(action, true)) {
            val groupId = intent.getStringExtra("extra.group_id") ?: ""
            // A missing state extra gives -1.
            val state = intent.getIntExtra("extra.group_state", -1)

            val userExtension = intent.getStringExtra("extra.user_extension") ?: ""
            val eventArgs = GroupLogonStateChangedEventArgs(args, userExtension, groupId)

            // This overrides the success flag copied from the base args: only state 2 counts as
            // failure, so -1 and every other value count as success.
            eventArgs.success = (state != 2)

            // State 3 goes through onGroupLoginStateChanged and every other state through
            // onGroupStateRefreshed. Both call listener.onGroupStateRefreshed, so listeners get
            // the same callback either way.
            when (state) {
                3 -> onGroupLoginStateChanged(eventArgs)
                else -> onGroupStateRefreshed(eventArgs)
            }
        } else if ("action.group_mode_changed".equals(action, true)) {
            val eventArgs = GroupModeChangedEventArgs()
            onGroupModeChanged(eventArgs)
        }
    }

    private fun onGroupModeChanged(args: GroupModeChangedEventArgs) {
        // The clone is typed nullable; a null result returns here without notifying anyone.
        val listenersClone: List<GroupStateChangedListener>? = synchronized(lock) { listeners.clone() }
        for (listener in listenersClone ?: return) {
            listener.onGroupModeChanged(args)
        }
    }

    private fun onGroupStateRefreshed(args: GroupLogonStateChangedEventArgs) {
        var listenersClone: List<GroupStateChangedListener>?
        synchronized(lock) {
            listenersClone = listeners.clone()
        }

        if (listenersClone != null) {
            for (listener in listenersClone!!) {
                listener.onGroupStateRefreshed(args)
            }
        }
    }

    private fun onGroupLoginStateChanged(args: GroupLogonStateChangedEventArgs) {
        var listenersClone: List<GroupStateChangedListener>?
        synchronized(lock) {
            listenersClone = listeners.clone()
        }

        if (listenersClone != null) {
            for (listener in listenersClone!!) {
                listener.onGroupStateRefreshed(args)
            }
        }
    }

    fun addListener(listener: GroupStateChangedListener) {
        synchronized(lock) {
            // A listener already in the list, by equals, is not added again, so it is notified
            // once per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeListener(listener: GroupStateChangedListener) {
        synchronized(lock) { listeners.remove(listener) }
    }
}
