/*
 * Hosts the diversion edit fragment and chooses how to build it from the launching intent. The
 * three paths are full parcelled diversion data, editing an existing diversion by id, or adding a
 * new one for a code id.
 */
package com.ixdatix.Presentity.diversion

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R

class DiversionEditActivity : PresentityFragmentActivityBase() {

    private var _diversionId: Int = 0
    private var _hvdCodeId: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set and the status fragment disabled before the base onCreate runs.
        this.setContentView(R.layout.main)
        setEnableStatusFragment(false)
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
    }


    override fun initFragments(savedInstanceState: Bundle?, ft: FragmentTransaction) {
        val intent = intent
        val action = intent.action

        // The parcelable extra wins over the action. ACTION_EDIT is then compared without regard
        // to case. Anything else is treated as adding.
        val fragment = if (intent.hasExtra("extra.diversion_data")) {
            val data = intent.getParcelableExtra<DiversionInfo>("extra.diversion_data")
            DiversionEditFragment.newInstance(data!!)
        } else if (Intent.ACTION_EDIT.equals(action, ignoreCase = true)) {//Editing
            _diversionId = intent.getIntExtra("extra.diversion_id", 0)
            // Editing passes the diversion id with mode 2; adding passes the code id with mode 1.
            // A missing id extra falls back to 0.
            DiversionEditFragment.newInstance(0, _diversionId, 2)
        } else {//Adding
            _hvdCodeId = intent.getIntExtra("extra_diversion_code_id", 0)
            DiversionEditFragment.newInstance(_hvdCodeId, 0, 1)
        }

        // The fragment is built on every call but added only on a fresh start. After recreation,
        // the fragment manager restores the one already there.
        if (savedInstanceState == null) {
            ft.add(R.id.mainListView, fragment, "DiversionEditFragment")
        }
    }
}
