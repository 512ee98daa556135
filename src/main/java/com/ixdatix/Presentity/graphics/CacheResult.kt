/*
 * Pairs a lookup status with its entry; hit means status 1.
 */
package com.ixdatix.Presentity.graphics

class CacheResult(private val status: Byte, val file: CacheFile? = null) {
    val hit: Boolean = 1 == status.toInt()
}
