/*
 * Shows the diversion codes held by HvdCodeListViewModel in a vertical RecyclerView, toggles a
 * progress layout from its isLoading flag, and on a row tap starts a diversion add flow for result
 * using extras read from the hosting activity's intent. The binding exists only between
 * onCreateView and onDestroyView, and every view access either uses it inside that window or
 * checks it for null. Loading changes are posted to the main looper and may run after the view is
 * gone. The options menu's home item finishes the whole activity.
 */
package com.ixdatix.Presentity.diversion

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityFragment
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.livedata.reObserve

/**
 * Diversion Code Fragment
 */
class HvdCodeListFragment : PresentityFragment() {
    /**
     * Non-null only from onCreateView until onDestroyView, so the !! uses here assume a live view.
     */
    private var _binding: SimpleListBinding? = null
    /**
     * Assigned in onViewCreated before the observers that call setData are registered, so those
     * callbacks never see it uninitialized.
     */
    private lateinit var _adapter: HvdCodeListAdapter
    /**
     * Scoped to this fragment, so the loaded list and loading flag outlive view recreation.
     */
    private val _viewModel: HvdCodeListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = SimpleListBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    //region View setup
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var activity: Activity = requireActivity()
        _binding!!.list.let { rv ->
            // Add list decoration
            rv.layoutManager = LinearLayoutManager(activity)
            rv.setHasFixedSize(true)
            rv.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        }

        val clickListener: HvdCodeListAdapter.OnItemClickListener =
            object : HvdCodeListAdapter.OnItemClickListener {
                override fun onItemClicked(
                    view: View,
                    position: Int,
                    item: HvdCodeInfo
                ) {
                    handleItemClicked(item)
                }
            }
        // Built before the observers below so their first delivery can already fill it.
        _adapter = HvdCodeListAdapter(activity.application, clickListener)
        reObserve(_viewModel.hvdCodes, viewLifecycleOwner) {
            _adapter.setData(it)
        }
        reObserve(_viewModel.isLoading, viewLifecycleOwner) {
            showAsLoading(it)
        }
        _binding!!.list.adapter = _adapter
    }
    //endregion

    //region Item click handling
    fun handleItemClicked(hvdCode: HvdCodeInfo) {
        val activity: Activity = requireActivity()

        // The user id falls back to 0 when the intent lacks that extra, and the extension gets an
        // empty-string default.
        IntentUtils.Diversions.addForResult(
            activity,
            hvdCode.hvdCodeId,
            1,
            activity.intent.getStringExtra("extra.user_extension", ""),
            activity.intent.getIntExtra("extra.user_id", 0)
        )
    }
    //endregion

    //region Helpers
    private fun showAsLoading(isLoading: Boolean) {
        // Posting defers the change to a later main-thread pass, so the view may already be
        // destroyed when it runs.
        Handler(Looper.getMainLooper()).post {
            // Skips the update when onDestroyView has already cleared the binding.
            val binding = _binding ?: return@post
            if (isLoading) {
                setVisibility(binding.progressLayout, View.VISIBLE)
            } else {
                // INVISIBLE keeps the progress layout's space in the layout, and the list is only
                // made visible here, once loading has ended.
                setVisibility(binding.progressLayout, View.INVISIBLE)
                setVisibility(binding.list, View.VISIBLE)
            }
        }
    }
    //endregion

    //region Menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.diversion_code_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up navigation closes the hosting activity rather than popping a back stack, and
                // other items fall through to super.
                requireActivity().finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    //endregion //Menu

    //region Destructor
    override fun onDestroyView() {
        // Dropping the binding stops the fragment from holding the destroyed view hierarchy while
        // it stays alive.
        _binding = null
        super.onDestroyView()
    }
    //endregion
}
