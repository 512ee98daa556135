/*
 * Requests presence information for an address within a group, and reads the reply's fields lazily
 * by fixed index. A reply matches a request when the names agree and both equalsParam1 and
 * equalsParam2 hold.
 */
package com.ixdatix.Presentity.telephony.transaction

class GetGroupPresenceInformation(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {
    companion object {
        const val REQ_NAME = "GetGroupPresenceInformation"
        fun createRequest(address: String, groupId: String): GetGroupPresenceInformation {
            return GetGroupPresenceInformation(REQ_NAME, address, groupId)
        }
    }

    /**
     * Each index is read only on first access. A reply with fewer parameters than an index fails
     * when that property is read, not when the object is built.
     */
    val address by lazy(LazyThreadSafetyMode.NONE) { params[0] }
    /**
     * Whether presence was successfully obtained
     */
    val success by lazy(LazyThreadSafetyMode.NONE) { "success".equals(params[1], true) }

    val errorMessage by lazy(LazyThreadSafetyMode.NONE) { params[2] }

    val groupId by lazy(LazyThreadSafetyMode.NONE) { params[2] }
    val groupName by lazy(LazyThreadSafetyMode.NONE) { params[3] }

    val groupModeId by lazy(LazyThreadSafetyMode.NONE) { params[4] }

    val groupModeSource by lazy(LazyThreadSafetyMode.NONE) { params[7] }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        val isResponse = REQ_NAME.equals(request.name, ignoreCase = true) &&
            equalsParam1(request) &&
            equalsParam2(request)
        return isResponse
    }
}
