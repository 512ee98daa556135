/*
 * Shows the quick buttons in a divided vertical list and lets the user open one or start a new
 * one. The view model comes from the host activity, so it outlives this fragment's view.
 * onViewCreated builds the list and adapter first and only then observes the view model's button
 * list and loading flag. Each onStart asks the view model to reload, which raises the loading
 * flag, pushes the new list into the adapter and then hides the progress layout.
 */
package com.ixdatix.Presentity.quickbuttons

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.livedata.reObserve

class QuickbuttonsListFragment : Fragment() {

    /**
     * Keyed by the host activity, so every fragment in that activity shares one instance, along
     * with its receiver and loaded list.
     */
    private lateinit var viewModel: QuickbuttonsListViewModel
    /**
     * Set in onCreateView, so onViewCreated and the visibility helpers may run only after the view
     * is inflated.
     */
    private lateinit var binding: SimpleListBinding

    /**
     * Created once per view in onViewCreated; the list observer replaces its items with each new
     * list.
     */
    private lateinit var _quickbuttonAdapter: QuickbuttonsAdapter

    companion object {
        fun newInstance() = QuickbuttonsListFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Present the back arrow in the action bar:
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without this, onCreateOptionsMenu is not called and the add item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SimpleListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the fragment has no activity, nothing is set up and no observers are attached.
        val activity_ = activity ?: return

        binding.list.layoutManager = LinearLayoutManager(activity_)
        // Tells the RecyclerView that item changes do not change its own size.
        binding.list.setHasFixedSize(true)
        binding.list.addItemDecoration(DividerItemDecoration(activity_, DividerItemDecoration.VERTICAL))

        viewModel = ViewModelProvider(activity_).get(QuickbuttonsListViewModel::class.java)


        // Sends a row tap to performClick; the view and position are ignored.
        val listener = object: QuickbuttonsAdapter.OnItemClickListener {
            override fun onItemClicked(view: View?, pos: Int, item: QuickbuttonInfo) {
                if(item != null) {
                    performClick(item)
                }
            }
        }

        _quickbuttonAdapter = QuickbuttonsAdapter(activity_.application, listener)

        binding!!.list.adapter = _quickbuttonAdapter

        // Observed only once the adapter exists, because a value may be delivered right away.
        viewModel.quickbuttons.reObserve(viewLifecycleOwner) { list -> _quickbuttonAdapter.setMenuItems(list)}
        viewModel.isLoading.reObserve(viewLifecycleOwner) { showAsLoading(it) }
    }

    override fun onStart() {
        super.onStart()
        // This reload adds to the one in the view model's init and the one run on each loaded
        // broadcast.
        viewModel.refresh()
    }

    private fun showAsLoading(loading: Boolean) {
        // Posting runs the change on a later pass of the main thread, not inside the observer
        // callback.
        Handler(Looper.getMainLooper()).post {
            if (loading) {
                setVisibility(binding.progressLayout, View.VISIBLE)
            } else {
                // After the first load the list stays visible, because no branch hides it again.
                // Later loads only show the progress layout.
                setVisibility(binding.progressLayout, View.INVISIBLE)
                setVisibility(binding.list, View.VISIBLE)
            }
        }
    }

    private fun setVisibility(view: View, visibility: Int) {
        view.visibility = visibility
        view.requestLayout()
    }

    fun performClick(button: QuickbuttonInfo) {
        // Opens the quick button screen for this button's id.
        IntentUtils.QuickButtons.show(requireContext(), button.buttonId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.quickbutton_list_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.add) {
            // The add action passes 0 where performClick passes an existing button's id.
            IntentUtils.QuickButtons.show(requireContext(), 0)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
}
