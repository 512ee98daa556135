/*
 * Shows every known group in a list and turns a tap into a call request. The tapped group's
 * address and an action name go into the activity-scoped AllGroupsListViewModel, and then the
 * hosting AllGroupsActivity is asked to handle the call. Groups and the loading flag come from
 * that view model's LiveData, observed against the view lifecycle. The loading flag switches
 * between a progress area, the list and an empty-list message.
 */
package com.ixdatix.Presentity.groups

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionInflater

import com.ixdatix.Presentity.FragmentKeyListener
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.databinding.AllGroupsBinding
import com.ixdatix.Presentity.livedata.reObserve

class AllGroupsListFragment : Fragment() {

    private lateinit var _adapter: AllGroupsListAdapter
    private var _binding: AllGroupsBinding? = null
    private val _groupListviewModel: AllGroupsListViewModel by activityViewModels()
    private var _action = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_in_right)
        setHasOptionsMenu(true)
        // The host must be an AppCompatActivity, or this cast throws. When the host has an action
        // bar, it gets an up arrow, which onOptionsItemSelected handles.
        val activity = this.activity as AppCompatActivity
        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        _action = activity.intent.action ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = AllGroupsBinding.inflate(inflater, container, false)
        _binding = binding
        return binding.root
    }

    /**
     * Returns null when the host is some other activity. In that case a tap still updates the view
     * model but starts nothing.
     */
    fun getAllGroupsActivity(): AllGroupsActivity? = activity as? AllGroupsActivity


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setOnKeyListener(FragmentKeyListener(
            requireActivity(),
            this
        ))
        // onCreateView sets the binding, and it runs just before this method.
        val binding = _binding!!
        binding.list.layoutManager = LinearLayoutManager(activity)
        binding.list.setHasFixedSize(true)
        binding.list.addItemDecoration(DividerItemDecoration(activity, LinearLayout.VERTICAL))
        val application = requireActivity().application
        val listener: AllGroupsListAdapter.OnGroupClickListener = object : AllGroupsListAdapter.OnGroupClickListener {
            override fun onGroupClicked(view: View, position: Int, item: UnmonitoredGroup) {
                // Both destination fields are reset on every tap, so no value from an earlier tap
                // remains.
                _groupListviewModel.destination = item.address
                _groupListviewModel.alternativeDestination = null
                //If the user pressed the alternative button, then we do whatever
                //the alternative button does (i.e. transfer)
                if(view.id == R.id.transfer)
                    _groupListviewModel.callAction = "transfer";
                else
                    _groupListviewModel.callAction = "make-call";
                        
                getAllGroupsActivity()?.handleCall()
            }
        }
        _adapter = AllGroupsListAdapter(application, listener)
        binding.list.adapter = _adapter
        _groupListviewModel.groups.reObserve(viewLifecycleOwner) { groups: List<UnmonitoredGroup> ->
            _adapter.setData(groups)
        }
        // noGroup is read from the groups value at the moment the flag changes. For example,
        // isLoading false with a null or empty list shows the not-a-member message.
        _groupListviewModel.isLoading.reObserve(viewLifecycleOwner) { isLoading -> showAsLoading(isLoading, _groupListviewModel.groups.value.isNullOrEmpty()) }
    }

    private fun showAsLoading(isLoading: Boolean, noGroup: Boolean = false) {
        val activity = activity ?: return
        // The work is posted to the main looper, so by the time it runs the activity may be
        // finishing or the view may be destroyed. Both are checked before any view is touched.
        Handler(Looper.getMainLooper()).post {
            if (activity.isFinishing) return@post
            val binding = _binding ?: return@post
            // While loading, only progressLayout is shown, and the list keeps whatever visibility
            // it had.
            if (isLoading) {
                setVisibility(binding.progressLayout, View.VISIBLE)
            } else {
                setVisibility(binding.list, View.VISIBLE)
                // With no groups, the progress area stays visible, but its spinner is hidden and
                // the empty-list text is shown in its place.
                if (noGroup) {
                    setVisibility(binding.progressLayout, View.VISIBLE)
                    setVisibility(binding.progressbarOrEmptyLayout.progress, View.GONE)
                    setVisibility(binding.progressbarOrEmptyLayout.emptyList, View.VISIBLE)
                    binding.progressbarOrEmptyLayout.emptyList.text = getString(R.string.not_a_member_of_groups)
                } else {
                    setVisibility(binding.progressLayout, View.GONE)
                    setVisibility(binding.progressbarOrEmptyLayout.emptyList, View.GONE)
                }
            }
        }
    }

    private fun setVisibility(view: View?, visibility: Int) {
        view?.visibility = visibility
        view?.requestLayout()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate closes the whole activity.
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // Cleared here so that runnables later posted by showAsLoading see null and return.
        _binding = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance() = AllGroupsListFragment().apply {
            arguments = Bundle()
        }
    }
}
