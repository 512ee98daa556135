package com.ixdatix.Presentity.groups

/**
 * Passed with a click on a group row; action names what was tapped (for example "transfer").
 */
class GroupViewClickedEventData(val action: String)
