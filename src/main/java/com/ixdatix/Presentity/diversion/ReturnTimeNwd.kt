/*
 * Return time with type id 4; value starts as an empty string.
 */
package com.ixdatix.Presentity.diversion

class ReturnTimeNwd : ReturnTime() {
    override var value = ""
    override val typeId = 4
    private val typeName = "nwd"
}
