package com.ixdatix.Presentity.data

import android.net.Uri

/**
 * An internet search source from the server's basic data: its title and the address that a
 * looked-up number is appended to.
 */
class SearchProvider(val title: String, val address: Uri)
