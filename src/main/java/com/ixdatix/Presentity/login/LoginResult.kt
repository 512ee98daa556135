/*
 * Holds the outcome of a login attempt: a state code, an optional error message and code, a flag
 * for a required password change, and settings and a username not yet saved. Success means state
 * 2. toString joins the error code, LoginState's text for the state and the message.
 */
package com.ixdatix.Presentity.login

import com.ixdatix.Presentity.data.AppSettings
import java.net.UnknownHostException

class LoginResult {
    var loginState: Int
    var errorMessage: String? = null
    var errorCode: Int = 0
    var mustChangePassword = false

    constructor(loginState: Int) {
        this.loginState = loginState
    }

    constructor(loginState: Int, msg: String?) {
        this.loginState = loginState
        this.errorMessage = msg
    }

    val success: Boolean
        get() = this.loginState == 2
    var unsavedSettings: AppSettings? = null
    var unsavedUsername: String = ""
    fun setErrorMessageUsingException(ex: Exception?) {
        // An unknown host gives "<unknown host>", any other exception its message, which may be
        // null, and a null exception an empty string.
        this.errorMessage = if (ex is UnknownHostException) {
            "<unknown host>"
        } else if (ex != null) {
            ex.message
        } else {
            ""
        }
    }

    override fun toString(): String {
        return "Error Code [" + this.errorCode + "] " + LoginState.toString(this.loginState) + " : " + this.errorMessage
    }

    companion object
}
