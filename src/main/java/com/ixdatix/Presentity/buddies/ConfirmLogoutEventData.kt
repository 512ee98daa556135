/*
 * Carries the group, the user and their names, plus the message for confirming a logout.
 */
package com.ixdatix.Presentity.buddies

class ConfirmLogoutEventData(
    val groupId: String,
    val groupname: String,
    val userExtension: String,
    val username: String,
    val message: String
)
