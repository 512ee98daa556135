package com.ixdatix.Presentity.graphics

// maps a server status id; unknown ids map to 2
abstract class ImageStatus {
    companion object {
        /**
         * Ids 0 to 3 pass through unchanged, e.g. 3 gives 3 and 7 gives 2.
         */
        fun fromStatusId(statusId: Int): Int {
            return when (statusId) {
                0 -> 0
                1 -> 1
                2 -> 2
                3 -> 3
                else -> 2
            }
        }
    }
}
