/*
 * Creates the buddy view model, whatever class is requested, with a bundle that carries the mode
 * tag under "mode".
 */
package com.ixdatix.Presentity.buddies

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.ixdatix.Presentity.PresentityApplication

class BuddiesViewModelFactory(private var modeTag: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The default implementation calls the one-argument create below, so both paths build the
        // same model.
        return super.create(modelClass, extras)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val bundle = Bundle()
        bundle.putString("mode", modeTag)

        return BuddyViewModel(PresentityApplication.instance(), bundle) as T
    }
}
