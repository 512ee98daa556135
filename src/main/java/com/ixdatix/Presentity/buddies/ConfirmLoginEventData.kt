/*
 * Carries the group, the user extension and the message for confirming a login.
 */
package com.ixdatix.Presentity.buddies

class ConfirmLoginEventData(
    val groupId: String,
    val userExtension: String,
    val message: String
)
