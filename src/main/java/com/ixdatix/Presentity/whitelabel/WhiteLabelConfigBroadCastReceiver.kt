/*
 * Forwards a configuration delivered by a "CONFIG_UPDATED" broadcast to a listener, held through a
 * weak reference so the receiver does not keep the listener alive.
 */
package com.ixdatix.Presentity.whitelabel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

class WhiteLabelConfigBroadCastReceiver(listener: ConfigReceivedListener) :
    BroadcastReceiver() {

    companion object {
    }
    private val _listener: WeakReference<ConfigReceivedListener> = WeakReference<ConfigReceivedListener>(listener)

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action!!
        // The action match ignores case. If the listener has been collected or the intent has no
        // "CONFIG" extra, the broadcast is dropped silently.
        if ("CONFIG_UPDATED".equals(action, true)) {
            _listener.get()?.let { listener ->
                intent.getParcelableExtra<WhiteLabelConfig>("CONFIG")?.let {
                    listener.onConfigReceived(it)
                }
            }
        }
    }
    interface ConfigReceivedListener {
        fun onConfigReceived(config: WhiteLabelConfig)
    }
}
