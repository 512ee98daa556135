/*
 * Returns the owner's store. The lazy owner is resolved on the first invocation, not at
 * construction.
 */
package com.ixdatix.Presentity.diversion

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>): () -> ViewModelStore {
    override fun invoke() = ownerDelegate.value.viewModelStore
}
