/*
 * Non-header list item wrapping one diversion info entry.
 */
package com.ixdatix.Presentity.diversion

class SectionListItem(internal val info: DiversionInfo) : ListItem() {
    override fun isHeader(): Boolean {
        return false
    }

}
