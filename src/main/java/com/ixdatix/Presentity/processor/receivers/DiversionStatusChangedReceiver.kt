/*
 * Listens for DIVERSION_STATUS_CHANGED broadcasts and hands one listener a new
 * DiversionStatusChangedEventArgs. It reads no extras from the intent. Unlike the
 * ProcessorActionStatusReceiverBase subclasses, it holds its listener through a plain reference.
 */
package com.ixdatix.Presentity.processor.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixdatix.Presentity.DiversionStatusChangedEventArgs

/**
 * BroadcastReceiver to receive notification of changes to diversion status.
 */
class DiversionStatusChangedReceiver : BroadcastReceiver() {

    companion object {
    }

    interface StatusChangedListener {
        fun onDiversionStateChanged(args: DiversionStatusChangedEventArgs)
    }

    /**
     * Only one listener is held, and each call to setStatusChangedListener replaces the last one.
     * Until one is set, broadcasts are dropped.
     */
    private var _statusChangedListener: StatusChangedListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if ("com.ixdatix.presentity.DIVERSION_STATUS_CHANGED".equals(action, true)) {
            // The args carry nothing from the intent.
            val args = DiversionStatusChangedEventArgs()
            notifyChanged(args)
        }
    }

    private fun notifyChanged(args: DiversionStatusChangedEventArgs) {
        if (_statusChangedListener != null) {
            _statusChangedListener!!.onDiversionStateChanged(args)
        }
    }

    fun setStatusChangedListener(listener: StatusChangedListener) {
        _statusChangedListener = listener
    }
}
