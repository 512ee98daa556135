/*
 * Return time with type id 1; value starts as an empty string.
 */
package com.ixdatix.Presentity.diversion

class ReturnTimeContinuos : ReturnTime() {
    override var value = ""
    override val typeId = 1
    private val typeName = "ufn"
}
