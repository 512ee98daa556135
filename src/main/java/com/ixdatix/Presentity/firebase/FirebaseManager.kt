/*
 * Keeps the Firebase registration token in memory and in a private preferences file named after
 * the class. Construction asks FirebaseInstanceId for the current token and, if non-empty, saves
 * it through the setter, which writes both copies. Reads fall back to the stored copy when the
 * in-memory one is empty.
 */
package com.ixdatix.Presentity.firebase

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.iid.FirebaseInstanceId

class FirebaseManager(private val _context: Context) {
    private var _registrationId: String? = null

    private val firebasePreferences: SharedPreferences
        get() = _context.getSharedPreferences(FirebaseManager::class.java.simpleName, Context.MODE_PRIVATE)

    var firebaseToken: String
        get() = registrationId
        set(value) {
            _registrationId = value
            storeRegistrationId()
        }

    private val registrationId: String
        get() {
            // Null and empty both trigger a reload; if nothing is stored, the result is an empty
            // string.
            if (_registrationId ?: "" == "") {
                val prefs = firebasePreferences
                _registrationId = prefs.getString(KEY_REGISTRATION_ID, "") ?: ""
            }
            return _registrationId ?: ""
        }

    /**
     * Checks only the in-memory value, so a stored token not yet read counts as absent.
     */
    fun hasFirebaseToken(): Boolean = ((_registrationId ?: "").length > 0)

    init {
        val firebaseToken = FirebaseInstanceId.getInstance().token
        if (firebaseToken != null && firebaseToken.isNotEmpty()) {
            this.firebaseToken = firebaseToken
        }
    }

    private fun storeRegistrationId() {
        val prefs = firebasePreferences
        val editor = prefs.edit()
        editor.putString(KEY_REGISTRATION_ID, _registrationId)
        editor.apply()
    }

    companion object {
        private const val KEY_REGISTRATION_ID = "REGISTRATION_ID"
    }
}
