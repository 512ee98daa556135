/*
 * Returns the fragment given at construction, wrapped as a producer function.
 */
package com.ixdatix.Presentity.diversion

import androidx.fragment.app.Fragment

class ViewModelsFragmentProducer(private val thisViewModels: Fragment): () -> Fragment {
    override fun invoke(): Fragment = thisViewModels
}
