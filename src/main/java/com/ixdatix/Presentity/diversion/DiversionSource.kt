package com.ixdatix.Presentity.diversion

/**
 * Where a diversion was set: 0 operator, 1 web, 2 schedual, 3 phone, 5 outlook, 6 desktop,
 * 7 mobile. The diversion adapters pick their icon family by this id.
 */
object DiversionSource {
    /**
     * Keeps the known source ids; any other id becomes 1 (web), the same source the parsers use
     * for a missing id.
     */
    fun sanitizedId(sourceId: Int): Int {
        return when (sourceId) {
            0, 1, 2, 3, 5, 6, 7 -> sourceId
            else -> 1
        }
    }
}
