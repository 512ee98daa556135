package com.ixdatix.Presentity.extensions

fun <T> Collection<T>.clone(): List<T> {
    // Shallow copy: elements are shared, but later changes to the source list are not reflected.
    return ArrayList(this)
}

/**
 * Same as [clone] on the collection, written as a plain call.
 */
@JvmName("cloneOf")
fun <T> clone(collection: Collection<T>): List<T> = collection.clone()

/**
 * An empty array counts as all false.
 */
fun BooleanArray.isAllFalse(): Boolean {
    for (value in this) {
        if (value)
            return false
    }
    return true
}
