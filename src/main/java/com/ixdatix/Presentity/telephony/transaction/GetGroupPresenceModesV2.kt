package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.groups.GroupMode

//We send this to indicate which group we want the presence modes for
//We receive a GetGroupPresenceModesV2 back as response
class GetGroupPresenceModesV2(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {

    val address: String by lazy(LazyThreadSafetyMode.NONE) { params[0] }

    //This is the response for either the request for this specific member or for the request for the whole group
    val groupIdOrAddress: String by lazy(LazyThreadSafetyMode.NONE) { params[1] }

    val success: Boolean by lazy(LazyThreadSafetyMode.NONE) { "success".equals(params[2],true) }
    val errorMessage: String by lazy(LazyThreadSafetyMode.NONE) { params[3] }

    val groupModes: List<GroupMode> by lazy(LazyThreadSafetyMode.NONE) {
        arrayListOf<GroupMode>().also { list ->
            if(success) {
                for(group in getParameterValue(3).split(RS)) {
                    val fields = group.split(VS)
                    if(fields.size >= 3) { list.add(GroupMode(fields[0], fields[1], fields[2])) }
                }
            }
        }
    }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true)  &&
               equalsParam1(request)
    }

    companion object {
        const val REQ_NAME = "GetGroupPresenceModesV2"

        fun createRequest(extension: String, groupIdOrGroupAddress: String) : GetGroupPresenceModesV2 {
            return GetGroupPresenceModesV2(REQ_NAME, extension, groupIdOrGroupAddress)
        }

        private const val RS = 30.toChar() //Record Separator
        private const val VS = 31.toChar() //Unit Separator
    }
}
