/*
 * Reads a string extra, returning defaultValue when it is absent or null.
 */
package com.ixdatix.Presentity.extensions

import android.content.Intent

fun Intent.getStringExtra(name: String, defaultValue: String): String {
    return if (this.hasExtra(name)) {
        this.getStringExtra(name) ?: defaultValue
    } else
        defaultValue
}
