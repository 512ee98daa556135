/*
 * Wraps one UnmonitoredGroup as the adapter's item for one row.
 */
package com.ixdatix.Presentity.groups

class AllGroupsGroupViewInfo (val group: UnmonitoredGroup)
