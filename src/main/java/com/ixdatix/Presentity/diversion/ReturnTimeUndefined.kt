package com.ixdatix.Presentity.diversion

class ReturnTimeUndefined : ReturnTime() {
    // Always empty; assigned values are ignored
    override var value: String
        get() = ""
        set(_) {}
    /**
     * Declared var, so typeId 0 can be changed after construction.
     */
    override var typeId = 0
    private val typeName = "Undefined"
}
