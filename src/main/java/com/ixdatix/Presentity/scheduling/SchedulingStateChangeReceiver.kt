package com.ixdatix.Presentity.scheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.lang.ref.WeakReference

/**
 * Receiver dispatching schedule load and save broadcasts to a listener.
 *
 * @param listener : The callback receiver context implementing an interface.
 */
class SchedulingStateChangeReceiver(listener: StatusChangeListener) : BroadcastReceiver() {
    /**
     * The callback interface for dispatching different broadcasts.
     */
    interface StatusChangeListener {

        /**
         * Called when schedule loads.
         * @param success: True, if schedules has loaded successfully, otherwise False.
         */
        fun onSchedulesLoaded(success: Boolean)

        /**
         * Called when schedule saves.
         * @param success: True, if schedules has saved successfully, otherwise False.
         */
        fun onSchedulesSaved(success: Boolean)
    }

    /**
     * The actions and extra keys of the scheduling broadcasts.
     */
    companion object {
        /**
         * The action for load status intent.
         */
        const val LOAD_STATUS = "action.schedules_loaded"

        /**
         * The action for save status intent.
         */
        const val SAVE_STATUS = "action.schedules_saved"

        /**
         * The key for success extra data.
         */
        const val SUCCESS = "extra_status_success"
    }

    /**
     * The callback instance, dispatching broadcast changes.
     */
    private val _callback: WeakReference<StatusChangeListener> = WeakReference(listener)

    /**
     * A missing SUCCESS extra reads as false, i.e. as a failure. Actions are compared ignoring
     * case, and any other action is ignored.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        val success = intent.getBooleanExtra(SUCCESS, false)

        when {
            LOAD_STATUS.equals(action, true) -> {
                // The listener is held weakly, so this receiver does not keep it alive; once it is
                // collected, broadcasts are dropped silently.
                _callback.get()?.onSchedulesLoaded(success)
            }
            SAVE_STATUS.equals(action, true) -> {
                _callback.get()?.onSchedulesSaved(success)
            }
        }
    }

    /**
     * Clean the callback instance.
     */
    fun clear() {
        // After this, broadcasts are dropped silently; this does not unregister the receiver.
        _callback.clear()
    }
}
