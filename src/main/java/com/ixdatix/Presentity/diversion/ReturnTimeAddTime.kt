/*
 * Return time with type id 2 whose value is whole minutes, e.g. 150 seconds gives "2".
 */
package com.ixdatix.Presentity.diversion

class ReturnTimeAddTime() : ReturnTime() {
    override var value = ""
    override val typeId = 2
    private val typeName = "addtime"

    constructor(code: HvdCodeInfo) : this() {
        value = (code.defaultReturnTimeInSeconds / 60).toString()
    }
}
