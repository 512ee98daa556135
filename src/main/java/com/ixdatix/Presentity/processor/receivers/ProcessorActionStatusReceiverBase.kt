/*
 * Base for receivers that report how a processor action turned out. onReceive fills one reused
 * ProcessorActionEventArgsBase from the intent's status, error and triggering-action extras, then
 * passes it to the subclass's handleResponse. The subclass checks the action and calls
 * onResultReceived with its own event args, built by copying the shared ones. The listener is held
 * through a WeakReference, so it is notified only while other code keeps it reachable.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixdatix.Presentity.extensions.getStringExtra
import java.lang.ref.WeakReference

abstract class ProcessorActionStatusReceiverBase : BroadcastReceiver() {

    companion object {
    }

    open class ProcessorActionEventArgsBase {
        var success = false
            /**
             * Only code in the same module can set this; GroupStateChangedReceiver uses that to
             * replace it.
             */
            internal set
        var action: String? = ""
        var errorMessage: String = ""
        var errorCode = 0
        var triggeringAction: String = ""

        constructor()
        /**
         * Copies all five fields, so subclass event args hold the shared instance's values as they
         * stood at this broadcast.
         */
        constructor(args: ProcessorActionEventArgsBase) {
            success = args.success
            action = args.action
            errorMessage = args.errorMessage
            errorCode = args.errorCode
            triggeringAction = args.triggeringAction
        }
    }

    interface ActionResultListener {
        fun onResultReceived(args: ProcessorActionEventArgsBase?)
    }

    private var context: Context? = null
    private var weakListener : WeakReference<ActionResultListener>? = null
    /**
     * This single instance is refilled and handed to handleResponse on every broadcast.
     */
    private val actionEventArgs = ProcessorActionEventArgsBase()

    protected abstract fun handleResponse(
        action: String,
        success: Boolean,
        args: ProcessorActionEventArgsBase,
        intent: Intent
    )

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        // A missing status extra counts as failure.
        val success = intent.getBooleanExtra("com.ixdatix.Presentity.EXTRA_ACTION_STATUS", false)

        actionEventArgs.action = intent.action
        actionEventArgs.success = success
        // The error code and message are read from the intent only when the status is false.
        if (!actionEventArgs.success) {
            actionEventArgs.errorCode = intent.getIntExtra("com.ixdatix.Presentity.EXTRA_ERROR_CODE", 0)
            actionEventArgs.errorMessage = intent.getStringExtra(
                "com.ixdatix.Presentity.EXTRA_ERROR_MESSAGE", ""
            )
        }
        actionEventArgs.triggeringAction = intent.getStringExtra(
            "com.ixdatix.presentity.EXTRA_TRIGGERING_ACTION", ""
        )

        // The intent must carry an action, or the !! throws.
        handleResponse(intent.action!!, success, actionEventArgs, intent)
    }

    protected open fun onResultReceived(args: ProcessorActionEventArgsBase) {
        // If no listener was set, or it has been garbage-collected, the event is dropped.
        if (weakListener != null)
        {
            val listener  = weakListener!!.get()
            listener?.onResultReceived(args)
        }
    }

    fun setListener(listener: ActionResultListener) {
        weakListener = WeakReference(listener)
    }

    fun clearListener() {
        if (weakListener != null) {
            // After clear, get returns null, so no listener is notified until setListener is
            // called again.
            weakListener!!.clear()
        }
    }

}
