package com.ixdatix.Presentity.buddies

import java.util.LinkedHashMap

/**
 * Each default is a fresh empty LinkedHashMap, which keeps insertion order.
 */
class SearchResult(private val index: Int, val buddies: Map<*, *> = LinkedHashMap<Any?, Any?>(), val groups: Map<*, *> = LinkedHashMap<Any?, Any?>())
