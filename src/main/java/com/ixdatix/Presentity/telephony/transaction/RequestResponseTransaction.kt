/*
 * Base for transactions that decide for themselves whether an incoming transaction answers a given
 * request.
 */
package com.ixdatix.Presentity.telephony.transaction

abstract class RequestResponseTransaction(name: String, vararg params: String): Transaction(name, *params) {

    abstract fun isResponseToRequest(request: RequestResponseTransaction): Boolean
}
