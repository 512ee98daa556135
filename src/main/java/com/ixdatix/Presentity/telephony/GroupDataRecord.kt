/*
 * Parses one pipe-delimited group member record into id, name, logged-in flag and extension, and
 * uses an empty string or false for any field that is missing.
 */
package com.ixdatix.Presentity.telephony

class GroupDataRecord(groupData: String) {
    val id: String
    val name: String
    val isLoggedIn: Boolean
    val extension: String

    init {
        // Pipe-delimited fields: id|name|loggedIn ("yes")|extension
        val dataItemsArray = groupData.split('|').dropLastWhile { it.isEmpty() }.toTypedArray()

        // Trailing empty fields are already dropped, so "7|Sales||" gives two items, with
        // isLoggedIn false and extension empty, and an empty input gives no items.
        id = if (dataItemsArray.size >= 1) dataItemsArray[0] else ""

        name = if (dataItemsArray.size >= 2) dataItemsArray[1] else ""

        isLoggedIn =
            if (dataItemsArray.size >= 3) dataItemsArray[2].equals("yes", ignoreCase = true) else false

        extension = if (dataItemsArray.size >= 4) dataItemsArray[3] else ""
    }
}
