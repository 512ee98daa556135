/*
 * Supplies CreationExtras for a ViewModel lookup. An explicit producer wins. Otherwise the lazily
 * resolved owner's default extras are used if the owner has a default factory, else
 * CreationExtras.Empty. The owner is resolved only when no producer is given.
 */
package com.ixdatix.Presentity.diversion

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
): () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: ownerDelegate.value.let { owner ->
            (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
        }
}
