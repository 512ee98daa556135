/*
 * A destination entry whose display text is a fixed title.
 */
package com.ixdatix.Presentity

class DestinationTypeStaticFieldView(private val title: String): DestinationTypeView {
    override fun toString(): String {
        return title
    }
}
