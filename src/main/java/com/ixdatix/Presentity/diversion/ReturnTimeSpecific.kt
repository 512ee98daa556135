/*
 * Return time with type id 3; value starts as an empty string.
 */
package com.ixdatix.Presentity.diversion

class ReturnTimeSpecific : ReturnTime() {
    override var value = ""
    override val typeId = 3
}
