/*
 * Turns two local broadcast actions into listener calls, matching action names without regard to
 * case. A profiles-loaded action calls onLoaded. A state-changed action calls
 * onActiveProfileChanged, but only when it has a non-empty device class id and a profile id that
 * the provider can resolve.
 */
package com.ixdatix.Presentity.callprofiles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixdatix.Presentity.PresentityApplication
import java.lang.ref.WeakReference

/**
 * [BroadcastReceiver] implementation to receive call profile state changes. It will then notify
 * the registered listener.
 */
class DeviceProfileChangeReceiver(statusListener: CallProfileStatusChangedListener) : BroadcastReceiver() {

    /**
     * Weak reference, so a registered receiver does not keep its listener alive; once it is
     * cleared, broadcasts are dropped.
     */
    private val listener = WeakReference<CallProfileStatusChangedListener?>(statusListener)

    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        if ("action.call_profiles_loaded".equals(action, true)) {
            listener.get()?.onLoaded()
        } else if ("action.call_profile_state_changed".equals(action, true)) {
            val deviceClassId = intent.getStringExtra("extra.device_class_id")
            // A missing or empty class id ends handling before the profile is looked up.
            if (deviceClassId == null || deviceClassId.isEmpty()) {
                return
            }

            val app = PresentityApplication.instance()
            // The profile id extra is looked up; if nothing matches, no listener is called.
            val callProfileId = intent.getStringExtra("extra.profile_id")?.let { app.callProfileProvider.getProfileWithProfileId(it) }
            if (callProfileId != null) {
                // callProfileId holds the resolved profile, and its numeric id is passed on.
                // Example: a profile id extra of "abc" that resolves to a profile with id 4
                // delivers 4.
                listener.get()?.onActiveProfileChanged(intent.getStringExtra("extra.device_class_id")!!, callProfileId.id)
            }
        }
    }

    interface CallProfileStatusChangedListener {
        fun onLoaded()

        fun onActiveProfileChanged(deviceClassId: String, activeProfileId: Int)
    }

}
