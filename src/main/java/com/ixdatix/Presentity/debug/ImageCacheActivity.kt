/*
 * Hosts one list fragment that shows the on-disk image cache, with the action bar's up button
 * turned on. On create it sets the main layout, then adds the fragment under a fixed tag, or shows
 * the existing fragment if the activity is being recreated, so a recreated activity never holds
 * two copies.
 */
package com.ixdatix.Presentity.debug

import android.os.Bundle
import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

public class ImageCacheActivity : PresentityFragmentActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableStatusFragment = false
        setContentView(R.layout.main)
        super.onCreate(savedInstanceState)

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)

        setTheme(R.style.AppTheme)

        // Check if the fragment is already added (this check is in case the activity is recreated)
        val fragmentManager = supportFragmentManager
        val cfFrag = fragmentManager.findFragmentByTag(CACHE_FRAGMENT)
        val ft = fragmentManager.beginTransaction()

        if (cfFrag == null) {
            val f = ImageCacheListFragment.newInstance()
            // The fragment goes into the mainListView container of R.layout.main under
            // CACHE_FRAGMENT, which is the tag the lookup above searches for when the activity is
            // recreated.
            ft.add(R.id.mainListView, f, CACHE_FRAGMENT)
        } else {
            ft.show(cfFrag)
        }

        ft.commit()
   }

    companion object {
        const val CACHE_FRAGMENT = "CACHE_FRAGMENT"
    }
}
