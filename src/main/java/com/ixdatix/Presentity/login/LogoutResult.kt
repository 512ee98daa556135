/*
 * Holds a logout outcome, where error code zero counts as success.
 */
package com.ixdatix.Presentity.login

class LogoutResult(val errorCode: Int, val errorMessage: String) {
    val isSuccess: Boolean
        get() = errorCode == 0

    override fun toString() = "ErrorCode: $errorCode : $errorMessage"
}
