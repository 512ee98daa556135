/*
 * Shows the quickbutton list in a screen that has the status fragment turned off. It places
 * QuickbuttonsListFragment in the main list container on first creation and relies on restoration
 * after recreation. The home button closes the screen.
 */
package com.ixdatix.Presentity.quickbuttons

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransaction

import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

class QuickbuttonsListActivity : PresentityFragmentActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Disables the status fragment and sets the layout
        setEnableStatusFragment(false)
        setContentView(R.layout.main)

        super.onCreate(savedInstanceState)

        val mainLayout = findViewById<ViewGroup>(R.id.main_layout)
        // Registers this activity as the window-insets listener for the main layout, so the
        // activity has to implement OnApplyWindowInsetsListener.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, this)

        // Applies page transitions
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                // The Up button simply finishes, which returns the user to the screen that
                // launched this one.
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun initFragments(savedInstanceState: Bundle?, transaction: FragmentTransaction) {
        // On recreation the FragmentManager brings the fragment back itself, and adding it again
        // would place a second copy.
        if (savedInstanceState != null) {
            // Fragments were restored automatically
            return
        }
        // The fragment is added under tag TAG_QUICKBUTTON_LIST_FRAGMENT through a transaction
        // started and committed here.
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.mainListView, QuickbuttonsListFragment.newInstance(), "TAG_QUICKBUTTON_LIST_FRAGMENT")
        transaction.commit()
    }

    companion object {
    }
}
