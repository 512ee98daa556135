/*
 * Loads the active menu list off the main thread and publishes it as LiveData, adding one entry
 * for each quickbutton held by the application. asyncLoadMenuItems starts an AsyncTask. Its
 * doInBackground reads the provider and builds the merged list, and onPostExecute hands that list
 * back through setMenuItems, which posts it to observers. Each call builds a fresh list that
 * replaces the previous value.
 */
package com.ixdatix.Presentity

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.ixdatix.Presentity.adapter.AppMenuItem
import com.ixdatix.Presentity.provider.PresentityProvider

class PresentityMenuLiveData(private val viewModel: PresentityMenuListViewModel): LiveData<List<AppMenuItem>>() {


    fun asyncLoadMenuItems() {
        viewModel._isLoading.postValue(false)
        AsyncLoadMenuItems(this).execute()
    }

    private fun setMenuItems(menuitems: List<AppMenuItem>) {
        postValue(menuitems)
    }

    companion object {

        private class AsyncLoadMenuItems(private val owner: PresentityMenuLiveData)
            : AsyncTask<Void, Void, List<AppMenuItem>>() {

            override fun doInBackground(vararg params: Void?): List<AppMenuItem> {
                val resolver = PresentityApplication.instance().contentResolver
                // Guards the quickbutton entries so they are added at most once. If no item has a
                // priority above 2, they are never added. For items with priorities 1, 2, 3, 5 the
                // result is 1, 2, the quickbutton entries, then 3, 5.
                var quickbuttonsAdded = false
                val myMenuItems = PresentityProvider.getActiveMenuItems(resolver, 0)

                val additemsquickbuttons = mutableListOf<AppMenuItem>()
                for (menuItem in myMenuItems) {
                    // Insert the quickbutton items once, right before the first item with a priority above 2
                    if (menuItem.priority > 2 && !quickbuttonsAdded) {
                        val quickMenuItems = createMenuItemsForQuickbuttons()
                        if (quickMenuItems.any()) {
                            additemsquickbuttons.addAll(quickMenuItems)
                        }
                        // Set even when there are no quickbuttons, so later high-priority items do
                        // not repeat the lookup.
                        quickbuttonsAdded = true
                    }

                    // Add the menu item as usual
                    additemsquickbuttons.add(menuItem)
                }
                return additemsquickbuttons
            }

            fun createMenuItemsForQuickbuttons(): List<AppMenuItem> {
                val menuitems = mutableListOf<AppMenuItem>()
                val quickbuttons = PresentityApplication.instance().quickbuttons
                for (qb in quickbuttons) {
                    val appscheme = qb.name
                    val buttonId = qb.buttonId
                    val hex = buttonId.toString()
                    val extraCapabilities = qb.description
                    val am = AppMenuItem(appscheme, 1, hex, extraCapabilities, 2)
                    menuitems.add(am)
                }
                return menuitems
            }
            override fun onPostExecute(menuItems: List<AppMenuItem>) {
                owner.setMenuItems(menuItems)
            }
        }
    }

}
