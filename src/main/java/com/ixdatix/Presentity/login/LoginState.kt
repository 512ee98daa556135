package com.ixdatix.Presentity.login

/**
 * Names of the LoginResult.loginState values: 2 logged on, 1 failed.
 */
object LoginState {
    fun toString(loginState: Int): String {
        return when (loginState) {
            2 -> "LoggedOn"
            1 -> "Failed"
            else -> "Unknown"
        }
    }
}
