/*
 * Asks the IPSC which members belong to one group and whether each is logged on, then parses the
 * reply. createRequest sends the address, group ID and group name as parameters 0 to 2. The reply
 * keeps those positions and adds the member list at 3, the status at 4 and an error text at 5.
 * Each property is parsed once, on first read, without synchronization.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.PresentityApplication

/*
    This transaction is sent by Presentity to IPSC to get the list of members for the
    given group address. We ask the IPSC for login status.
 */
class GetLoggedOnUsersForGroup(transaction: String, vararg params: String)
    : RequestResponseTransaction(transaction, *params) {

    val address: String by lazy(LazyThreadSafetyMode.NONE) { params[0] }
    val groupId: String by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(1) }
    val groupName: String by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(2) }
    /**
     * Parsed once, on first read; an empty parameter 3 gives an empty list.
     */
    val members: List<GroupDataRecord> by lazy(LazyThreadSafetyMode.NONE) { getGroupMemberInfo(getParameterValue(3)) }
    val success: Boolean by lazy(LazyThreadSafetyMode.NONE) { "success".equals(getParameterValue(4), true) }
    val errorMessage: String by lazy(LazyThreadSafetyMode.NONE) { getParameterValue(5) }

    /**
     * Example: "101|true:102|false:" gives two records, 101 logged on and 102 not, each carrying
     * the voicemail extension from the current settings.
     */
    private fun getGroupMemberInfo(responseStr: String) : List<GroupDataRecord> {
        val list = arrayListOf<GroupDataRecord>()

        if(responseStr.length > 0) {
            // Any exception, such as a record with no '|' field, ends parsing, and the records
            // added before it are returned.
            try {
                val settings = PresentityApplication.instance().settings

                /* The response consists of groups of records separated by ':'
                    Each record within a group consists of fields separated by '|'
                */
                for (group in responseStr.split(':').dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    // Skips empty entries between two ':' separators; trailing empty entries were
                    // already dropped by dropLastWhile.
                    if (group.isEmpty()) { continue}
                    val fieldList = group.split("|")

                    if(fieldList.isNotEmpty()) {
                        val voicemailExtension = settings.voicemailExtension
                        list.add(GroupDataRecord(
                                extension = fieldList[0],
                                isLoggedOn = "true".equals(fieldList[1], true),
                                voicemailExtension = voicemailExtension))
                    }
                }
            } catch (ex: Exception) {}
        }
        return list
    }

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true)  &&
                equalsParam1(request)
    }

    companion object {
        const val REQ_NAME = "GetLoggedOnUsersInGroup"

        class GroupDataRecord(val extension: String,
                              val isLoggedOn: Boolean,
                              val voicemailExtension: String)

        fun createRequest(address: String, groupId: String, groupName: String) : GetLoggedOnUsersForGroup {
            return GetLoggedOnUsersForGroup(REQ_NAME, address, groupId, groupName)
        }
    }
}
