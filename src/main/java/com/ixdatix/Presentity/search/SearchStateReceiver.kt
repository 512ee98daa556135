/*
 * Receives local completed-search broadcasts, shows any error message the intent carries, and
 * passes the search id on to every registered listener. The listener list is guarded by
 * synchronizing on it. onReceive copies the list under that lock and calls listeners outside it,
 * so a listener can add or remove itself while being notified. Error messages are shown only when
 * owningActivity is set and the application's shouldNotifyMessage allows the text.
 */
package com.ixdatix.Presentity.search

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.extensions.getStringExtra

import java.util.ArrayList

class SearchStateReceiver : BroadcastReceiver() {
    interface SearchStateChangedListener {
        fun onFinishedSearching(searchId: Int)
    }

    private var owningActivity: Activity? = null
    private val listeners: MutableList<SearchStateChangedListener> =
        ArrayList<SearchStateChangedListener>()

    fun addListener(listener: SearchStateChangedListener): Boolean {
        synchronized(listeners) {
            return listeners.add(listener)
        }
    }

    fun removeListener(listener: SearchStateChangedListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(listener)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == null || action.isEmpty()) return
        if ("action.USER_DETAILS_SERCH_RESULT_NOTIFIER_COMPLETED".equals(action, true)) {
            // Falls back to -1 when the broadcast has no search index extra.
            val searchId = intent.getIntExtra("extra.search_index", -1)
            // Any error message is handled before listeners are notified.
            handleSearchCompleted(intent, intent.extras)
            val listenersClone = synchronized(listeners) { listeners.clone() }
            for (listener in listenersClone) {
                listener.onFinishedSearching(searchId)
            }
        }
    }

    private fun handleSearchCompleted(intent: Intent, extras: Bundle?) {
        if (extras != null) {
            val message =
                intent.getStringExtra("extra.USER_DETAILS_SERCH_ERROR_MESSAGE", "")
            // An empty message, including one from a missing extra, shows nothing.
            if (message.isNotEmpty()) displayMessage(message)
        }
    }

    private fun displayMessage(text: String) {
        val application = PresentityApplication.instance()
        val activity = owningActivity
        if (activity == null) return
        if (application.shouldNotifyMessage(text)) {
            // The toast is posted to the main looper, because onReceive's thread is not assumed to
            // be the UI thread.
            val handler = Handler(Looper.getMainLooper())
            handler.post(
                Runnable {
                    // The activity may finish between posting and running, so it is checked again
                    // here.
                    if (activity.isFinishing || activity.isDestroyed) return@Runnable
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
                }
            )
        }
    }
}
