package com.ixdatix.Presentity.graphics

/**
 * With the defaults left in place, lookup always misses, because resolution and quality are
 * required.
 */
class CacheSearchParams(val userId: Int, val extension: String, val resolution: String = "", val quality: Int = -1, val hash: String = "")
