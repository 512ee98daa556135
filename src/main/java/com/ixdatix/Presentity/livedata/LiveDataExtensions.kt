package com.ixdatix.Presentity.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Removes every observer the owner has on this LiveData, then observes it again, so an observer
 * is never registered twice for the same owner (e.g. when a fragment view is recreated).
 */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: (T) -> Unit) {
    removeObservers(owner)
    observe(owner, Observer { value -> observer(value) })
}

fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<in T>) {
    removeObservers(owner)
    observe(owner, observer)
}

/**
 * Same as [reObserve] on the LiveData, written as a plain call.
 */
@JvmName("reObserveLiveData")
fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: (T) -> Unit) {
    liveData.reObserve(owner, observer)
}
