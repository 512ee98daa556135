/*
 * Makes the fragment's view focusable and focused so it can receive key events, then finishes the
 * activity when the Back key arrives. The activity is held weakly. If it has already been
 * collected, the key goes unhandled and false is returned.
 */
package com.ixdatix.Presentity

import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

class FragmentKeyListener(activity: FragmentActivity, fragment:Fragment): View.OnKeyListener {
    private val weakActivity: WeakReference<FragmentActivity>

    init{
        weakActivity = WeakReference(activity)
        // A fragment with no view yet is left unfocused.
        var v = fragment.view
        if (v != null) {
            v.isFocusableInTouchMode = true
            v.requestFocus()
        }
    }
    override fun onKey(v: View, keyCode: Int, event: KeyEvent ): Boolean  {
        if( KeyEvent.KEYCODE_BACK == keyCode ) {
            val activity = weakActivity.get()
            if(activity != null) {
                activity.finish()
                return true
            }
        }
        return false
    }
}
