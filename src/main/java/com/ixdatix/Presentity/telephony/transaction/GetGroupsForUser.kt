package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.telephony.GroupDataRecord

/*
    This transaction is sent by Presentity to IPSC to get the list of
    group addresses for the given address

    We expect communication to be synchronous with the IPSC, therefore we send this object
    and expect a "GetGroupsForUser" object back on wait (or fail)
 */
class GetGroupsForUser(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {

    val address: String by lazy(LazyThreadSafetyMode.NONE) { params[0] }
    val success: Boolean by lazy(LazyThreadSafetyMode.NONE) { "success".equals(getParameterValue(1),true) }
    val errorMessage: String by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(2) }

    /*
        This holds a list of GroupDataRecord objects, one per ':' separated
        entry of the response

        If there was an error from IPSC the list will be empty
     */
    val groups: List<GroupDataRecord> by lazy(LazyThreadSafetyMode.NONE) {
        val list = arrayListOf<GroupDataRecord>()

        if(success) {
            val responseStr = getParameterValue(2)
            for(group in responseStr.split(':').dropLastWhile { it.isEmpty() }.toTypedArray()) {
                list.add(GroupDataRecord(group))
            }
        }
        list
    }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true)  &&
                equalsParam1(request)
    }

    companion object {
        const val REQ_NAME = "GetGroupsForUser"

        fun createRequest(extension: String) : GetGroupsForUser {
            return GetGroupsForUser(REQ_NAME, extension)
        }
    }
}
