package com.ixdatix.Presentity.core

/**
 * Session ticket handed out by the server on login; sent with every later request instead of the
 * password.
 */
class ApiTicket(val ticket: String?) {
    override fun toString(): String {
        return ticket ?: ""
    }
}
