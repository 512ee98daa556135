package com.ixdatix.Presentity.quickbuttons

import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.FragmentTransaction

import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

/**
 * Hosts QuickbuttonEditFragment. IntentUtils.QuickButtons.show(context, buttonId) starts it with the
 * button id in "extra_id"; 0 opens the fragment in add mode. The fragment finishes this activity
 * once the update or removal succeeded.
 */
class QuickbuttonEditActivity : PresentityFragmentActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Disables the status fragment and sets the layout
        setEnableStatusFragment(false)
        setContentView(R.layout.main)

        super.onCreate(savedInstanceState)

        // Applies page transitions
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun initFragments(savedInstanceState: Bundle?, fragmentTransaction: FragmentTransaction) {
        // Fragments were restored automatically
        if (savedInstanceState != null) return

        val buttonId = intent.getIntExtra("extra_id", 0)
        fragmentTransaction.add(R.id.mainListView, QuickbuttonEditFragment.newInstance(buttonId), "TAG_QUICKBUTTON_EDIT_FRAGMENT")
    }
}
