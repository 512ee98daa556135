/*
 * Turns local buddy broadcasts into calls on registered BuddyStateChanged listeners, and shows
 * error toasts for failed adds and removes. onReceive copies the listener list under its lock,
 * then dispatches by action, so listeners may add or remove themselves during a callback without
 * disturbing the loop. A toast appears only when owningActivity is set and the application accepts
 * the message; it is posted to the main thread.
 */
package com.ixdatix.Presentity.buddies

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.extensions.getStringExtra

class BuddyStateReceiver : BroadcastReceiver() {
    companion object

    /**
     * Guarded by its own monitor; add, remove and the snapshot in onReceive all lock it.
     */
    private val listeners = ArrayList<BuddyStateChanged>()

    /**
     * Must be set for any toast to appear; without it, errors reach listeners only.
     */
    var owningActivity: Activity? = null

    fun addListeners(vararg listeners: BuddyStateChanged): Boolean =
        synchronized(this.listeners) {
            this.listeners.addAll(listeners)
    }

    fun addListener(listener: BuddyStateChanged): Boolean
        = synchronized(listeners) { listeners.add(listener) }

    fun removeListener(listener: BuddyStateChanged): Boolean =
        synchronized(listeners) { listeners.remove(listener) }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Intents with a null or empty action are ignored before any listener is touched.
        if (action == null || action.isEmpty())
            return

        val listenersClone = synchronized(listeners) { listeners.toList() }
        when (action) {
            Action.BuddyAllBuddiesDownloaded -> {
                for (l in listenersClone)
                    l.onFinishedLoadingBuddies()
            }

            Action.BuddyDownloadFailed -> {
                val msg = context.getString(R.string.failed_to_download_buddies)
                listenersClone.asSequence().forEach { it.onBuddyDownloadFailed(msg) }
            }

            // An empty buddy list is reported through the failure callback, with its own message.
            Action.BuddyDownloadNoBuddies -> {
                val msg = context.getString(R.string.buddies_no_buddies)
                listenersClone.asSequence().forEach { it.onBuddyDownloadFailed(msg) }
            }

            Action.BuddyDetailsDownloaded -> {
                for (l in listenersClone)
                    l.onFinishedLoadingDetails()
            }

            Action.BUDDY_ADDED -> {
                // The error toast is handled first, then every listener is told; a missing user id
                // extra arrives as 0.
                handleBuddyAdded(intent)
                listenersClone.asSequence().forEach {
                    it.onBuddyAdded(intent.getIntExtra(Extra.USER_DETAILS_EXTRA_USER_ID, 0))
                }
            }

            Action.BUDDY_REMOVED -> {
                handleBuddyRemoved(intent, context)
                listenersClone.asSequence().forEach {
                    it.onBuddyRemoved(intent.getIntExtra(Extra.USER_DETAILS_EXTRA_USER_ID, 0))
                }
            }
            Action.BUDDY_RELOADED -> {
                listenersClone.asSequence().forEach {
                    it.onBuddyRefreshed(intent.getIntExtra(Extra.USER_DETAILS_EXTRA_USER_ID, 0))
                }
            }
            else -> {}
        }
    }

    private fun handleBuddyAdded(intent: Intent) {
        try {
            // An empty default means no error. Exceptions from reading the extra are logged, so
            // listeners are still notified.
            val errorMessage = intent.getStringExtra(Extra.USER_DETAILS_SERCH_ERROR_MESSAGE, "")
            if (errorMessage.isNotEmpty())
                displayMessage(errorMessage)
        } catch (ignored: Exception) {
            Log.e("BuddyStateReceiver", Log.getStackTraceString(ignored))
        }
    }

    private fun handleBuddyRemoved(intent: Intent, context: Context) {
        try {
            val errorMessage = intent.getStringExtra(Extra.USER_DETAILS_SERCH_ERROR_MESSAGE, "")
            if (errorMessage.isNotEmpty()) {
                // The fixed resource text is shown, not the error text carried in the extra.
                val errorMsg = context.getString(R.string.buddy_remove_user_failed)
                displayMessage(errorMsg)
            }
        } catch (ignored: Exception) { }
    }

    private fun displayMessage(message: String) {
        val app = PresentityApplication.instance()
        val activity = owningActivity
        // Returns before posting when no activity is set or shouldNotifyMessage rejects the
        // message.
        if (activity == null || !app.shouldNotifyMessage(message)) return
        Handler(Looper.getMainLooper()).post {
            // Checked again on the main thread, because the activity may have finished between
            // posting and running.
            if (!activity.isFinishing && !activity.isDestroyed) {
                val t = Toast.makeText(activity, message, Toast.LENGTH_LONG)
                t.show()
            }
        }
    }

    /**
     * Each matching broadcast calls the relevant method once on every listener in the snapshot.
     * Download failure and an empty buddy list both arrive through onBuddyDownloadFailed, told
     * apart only by the message.
     */
    interface BuddyStateChanged {
        fun onBuddyDownloadFailed(message: String)
        fun onBuddyAdded(userId: Int)
        fun onBuddyRemoved(userId: Int)
        fun onBuddyRefreshed(userId: Int)
        fun onFinishedLoadingBuddies()
        fun onFinishedLoadingDetails()
    }
}
