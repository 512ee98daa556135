package com.ixdatix.Presentity.groups

import android.content.Context
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.buddies.VerifyGroupStateChangeCallback

/**
 * Connects a screen's view model to the group login/logout confirmations: while registered, the
 * confirmation broadcasts of the group rows reach the callback through a VerifyLoginReceiver.
 * A receiver can be passed in; otherwise one is created.
 */
class GroupStateChangeController(
    context: Context,
    callback: VerifyGroupStateChangeCallback,
    receiver: VerifyLoginReceiver?
) {
    private val _context: Context = context.applicationContext
    private val _receiver: VerifyLoginReceiver = receiver ?: VerifyLoginReceiver()
    private var _registered = false

    init {
        _receiver.callback = callback
    }

    fun register() {
        if (_registered) return
        val filter = IntentFilter().apply {
            addAction(VerifyLoginReceiver.ACTION_CONFIRM_GROUP_LOGIN)
            addAction(VerifyLoginReceiver.ACTION_CONFIRM_GROUP_LOGOUT)
        }
        LocalBroadcastManager.getInstance(_context).registerReceiver(_receiver, filter)
        _registered = true
    }

    fun unregister() {
        if (!_registered) return
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(_receiver)
        _registered = false
    }

    private var _paused = false

    /**
     * Stops listening while another screen (a buddy fragment on top) handles the confirmations;
     * resume registers again only if this was registered when paused.
     */
    fun pause() {
        if (!_registered) return
        unregister()
        _paused = true
    }

    fun resume() {
        if (!_paused) return
        _paused = false
        register()
    }

    /**
     * Drops the callback, so nothing reaches the view model any more.
     */
    fun onDestroy() {
        unregister()
        _receiver.callback = null
    }
}
