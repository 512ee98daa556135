/*
 * Relays the quickbuttons-loaded broadcast to a listener that is held only weakly, so the receiver
 * does not keep the listener alive. Once the listener has been collected or clearListener has run,
 * broadcasts are ignored.
 */
package com.ixdatix.Presentity.quickbuttons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.lang.ref.WeakReference

class QuickbuttonStateChangeReceiver(listener: StatusChangeListener) : BroadcastReceiver() {

    private val _listener: WeakReference<StatusChangeListener?> = WeakReference<StatusChangeListener?>(listener)

    override fun onReceive(context: Context?, intent: Intent) {
        // The action is compared case-insensitively, and an intent with a null action does not
        // match.
        if (ACTION_QUICKBUTTONS_LOADED.equals(intent.action, ignoreCase = true)) {
            // Notifies any listener
            val listener: StatusChangeListener? = _listener.get()
            if (listener != null) {
                listener.onLoaded()
            }
        }
    }

    /**
     * Clears weak reference to any assigned listener
     */
     fun clearListener() {
        _listener.clear()
    }

    // Listener notified when the quickbuttons have been loaded
    interface StatusChangeListener {
        fun onLoaded()
    }

    companion object {
        /**
         * Senders must use this action string for onReceive to react.
         */
        const val ACTION_QUICKBUTTONS_LOADED: String = "action.quickbuttons_loaded"

    }
}
