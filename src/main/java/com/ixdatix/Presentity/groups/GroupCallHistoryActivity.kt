/*
 * Shows a group's call history as three swipeable tabs, one GroupCallHistoryFragment per call log
 * filter type 0, 1 and 2. onCreate reads the group address and name from the intent, installs the
 * pager adapter and links the tab titles to the pager. The adapter reads the activity's address
 * when it builds each page. showMainFragment is left empty because the pager supplies all content.
 */
package com.ixdatix.Presentity.groups

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class GroupCallHistoryActivity : PresentityFragmentActivityBase(){
    /**
     * Restored from and written to the saved state under "initialized", and set true on the first
     * creation.
     */
    private var _initialized: Boolean = false
    private var _targetAddress: String = ""
    private var _groupName: String = ""

    private lateinit var _pager : ViewPager2
    private lateinit var _pagerAdapter: FragmentStateAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {
        this.setContentView(R.layout.tabbed_viewpager)

        enableCheckMakeCallPermission(getString(R.string.request_call_permission_history))
        setEnableStatusFragment(false)

        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        // The intent must carry extras or this line throws. A missing key yields an empty address
        // or name.
        _targetAddress = intent.extras!!.getString("extra.target_address", "")
        _groupName = intent.extras!!.getString("extra.target_name", "")
        title = _groupName

        _pager = findViewById(R.id.pager)
        _pagerAdapter = CallHistoryPagerAdapter(this)
        _pager.adapter = _pagerAdapter

        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        // Tab titles come by position from the string array, which therefore needs at least three
        // entries. Any other position gets an empty title.
        TabLayoutMediator(tabLayout, _pager) { tab, position ->
            val historyFilterOptions = this@GroupCallHistoryActivity.resources.getStringArray(R.array.action_show_call_history_type)

            tab.text = when (position) {
                0 -> historyFilterOptions[0]
                1 -> historyFilterOptions[1]
                2 -> historyFilterOptions[2]
                else -> {
                    ""
                }
            }
        }.attach()

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (savedInstanceState != null) {
            _initialized = savedInstanceState.getBoolean("initialized", false)
        }

        if (!_initialized) {
            _initialized = true
        }
    }

    /**
     * Stores the flag before the base class saves its own state, so onCreate can restore it after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("initialized", _initialized)
        super.onSaveInstanceState(outState)
    }

    override fun showMainFragment(manager: FragmentManager, transaction: FragmentTransaction) {
        // nothing to show here, the pager shows the group history
    }

    /**
     * Always three pages, all for the same target address. The page index doubles as the filter
     * type, so tab i shows history filtered with type i.
     */
    class CallHistoryPagerAdapter(private val activity: GroupCallHistoryActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int {
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            // the second argument is the call log filter type of the page
            return when (position) {
                0 -> GroupCallHistoryFragment.newInstance(
                    activity._targetAddress,
                    0
                )
                1 -> GroupCallHistoryFragment.newInstance(
                    activity._targetAddress,
                    1
                )
                2 -> GroupCallHistoryFragment.newInstance(
                    activity._targetAddress,
                    2
                )
                else -> {
                    // Fallback for positions outside 0 to 2, which getItemCount never produces; it
                    // uses filter type 0.
                    GroupCallHistoryFragment.newInstance(
                        activity._targetAddress,
                        0
                    )
                }
            }
        }
    }

    companion object
    {
    }
}
