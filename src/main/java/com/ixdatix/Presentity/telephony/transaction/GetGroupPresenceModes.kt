/*
 * Requests the presence modes of a group for an extension. The reply's address, status, error text
 * and group id come lazily from indices 0 to 3, and success is a case-insensitive "success" at
 * index 1.
 */
package com.ixdatix.Presentity.telephony.transaction

class GetGroupPresenceModes(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {
    companion object {
        const val REQ_NAME = "GetGroupPresenceModes"
        fun createRequest(extension: String, groupId: String): GetGroupPresenceModes {
            return GetGroupPresenceModes(REQ_NAME, extension, groupId)
        }
    }

    val address by lazy(LazyThreadSafetyMode.NONE) { params[0] }
    /**
     * Whether presence was successfully obtained
     */
    val success by lazy(LazyThreadSafetyMode.NONE) { "success".equals(params[1], true) }
    val errorMessage by lazy(LazyThreadSafetyMode.NONE) { params[2] }
    val groupId by lazy(LazyThreadSafetyMode.NONE) { params[3] }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        // Only the name and equalsParam1 are checked, so the group id takes no part in matching a
        // reply to its request.
        val isResponse = REQ_NAME.equals(request.name, ignoreCase = true) &&
            equalsParam1(request)

        return isResponse
    }
}
