/*
 * List item that reports itself as a header and prints as its header text.
 */
package com.ixdatix.Presentity.diversion

class SectionHeader(internal val header: String) : ListItem() {
    override fun toString(): String {
        return header
    }

    override fun isHeader(): Boolean {
        return true
    }
}
