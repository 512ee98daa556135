/*
 * Casts whatever the producer returns to ViewModelStoreOwner; any other type throws
 * ClassCastException.
 */
package com.ixdatix.Presentity.diversion

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProducer(private val ownerProducer: () -> Any): () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
