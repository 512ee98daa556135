/*
 * Wraps a DynamicField as view type 2, with isEnabled taken from the field's isActionable().
 */
package com.ixdatix.Presentity.buddies

import com.ixdatix.Presentity.data.DynamicField

class BuddyDynamicfieldView(field: DynamicField) : BuddyDetailsView(field) {
    private val isEnabled = (item as DynamicField).isActionable()

    override fun getViewTypeId(): Int =
        2
}
