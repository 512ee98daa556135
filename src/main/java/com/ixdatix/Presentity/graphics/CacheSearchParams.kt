package com.ixdatix.Presentity.graphics

/**
 * With the defaults left in place, lookup always misses, because dimensions and quality are
 * required.
 */
class CacheSearchParams(val userId: Int, val extension: String, val dimensions: String = "", val quality: Int = -1, val imageHash: String = "")
