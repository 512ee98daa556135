/*
 * Shows the diversion list in a RecyclerView driven by the `diversions` and `isLoading` LiveData
 * of `DiversionListViewModel`. `onViewCreated` builds the list and adapter, then observes both
 * streams to switch the progress/empty layout between a downloading caption, a no-diversions
 * message and a hidden state. The refresh menu action calls `refresh`, which asks the view model
 * for `_numberOfdiversionsToGet` items. Tapping an item opens the edit screen through
 * `IntentUtils`. The three counters survive recreation through the saved-instance bundle.
 */
package com.ixdatix.Presentity.diversion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.livedata.reObserve

class DiversionListFragment: Fragment()
{
   // private variables
   private lateinit var _adapter: DiversionListAdapter
   private lateinit var _binding: SimpleListBinding
   private val _viewModel: DiversionListViewModel by viewModels()

   private var _downloadedDiversions: Int = 0
   private var _totalDiversions: Int = 0
   /**
    * Batch size that `refresh` passes to `requestDiversions`. It defaults to 10 and is restored
    * with the same fallback.
    */
   private var _numberOfdiversionsToGet: Int = 10

   companion object {
      fun newInstance() =
         DiversionListFragment().apply {
            arguments = Bundle()
         }
   }

   override fun onCreate(savedInstanceState: Bundle?)
   {
      super.onCreate(savedInstanceState)

      // The bundle is null on first creation, so the field defaults stay. The keys must match
      // those written in `onSaveInstanceState`.
      if (savedInstanceState != null)
      {
         _numberOfdiversionsToGet = savedInstanceState.getInt("number_of_diversions_to_get", 10)
         _downloadedDiversions = savedInstanceState.getInt("downloaded_diversions")
         _totalDiversions = savedInstanceState.getInt("total_diversions")
      }

      // Without this, `onCreateOptionsMenu` and the refresh action are never invoked.
      setHasOptionsMenu(true)
   }

   override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View
   {
      // `attachToRoot` is false because the fragment manager attaches the returned root itself.
      _binding = SimpleListBinding.inflate(inflater, container, false)
      return _binding.root
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?)
   {
      super.onViewCreated(view, savedInstanceState)

      _binding.list.layoutManager = LinearLayoutManager(activity)
      _binding.list.setHasFixedSize(true)
      _binding.list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

      _adapter = DiversionListAdapter(
         PresentityApplication.instance(),
         object : DiversionListAdapter.OnItemClickListener {
            override fun onItemClicked(view: View, position: Int, item: SectionListItem) {
               performClick(item)
            }
         })
      _binding.list.adapter = _adapter

      // Observation is tied to `viewLifecycleOwner`, so updates stop when the view is destroyed
      // even if the fragment instance lives on.
      _viewModel.diversions.reObserve(
         viewLifecycleOwner
      )
      {
         // An empty list only swaps the spinner for the no-diversions text once `itemsRetrieved`
         // is true. Otherwise the current indicator is left as it is.
         if (it.isEmpty())
         {
            if (_viewModel.itemsRetrieved)
            {
               _binding.progressbarOrEmptyLayout.progress.visibility = View.INVISIBLE
               _binding.progressbarOrEmptyLayout.emptyList.visibility = View.VISIBLE
               _binding.progressbarOrEmptyLayout.emptyList.text = getString(R.string.no_diversions_registered)
            }
         }
         else
         {
            _binding.progressbarOrEmptyLayout.progress.visibility = View.INVISIBLE
            _binding.progressbarOrEmptyLayout.emptyList.visibility = View.INVISIBLE
         }

         // The adapter receives every emission, including an empty list, so stale rows from an
         // earlier load are cleared.
         _adapter.setData(it)
      }

      _viewModel.isLoading.reObserve(
         viewLifecycleOwner
      )
      {
         // Only `true` is handled here. The spinner is hidden by the diversions observer when data
         // arrives.
         if (it)
         {
            _binding.progressbarOrEmptyLayout.progress.visibility = View.VISIBLE
            // The `emptyList` text view doubles as the caption shown under the spinner while
            // downloading.
            _binding.progressbarOrEmptyLayout.emptyList.visibility = View.VISIBLE
            _binding.progressbarOrEmptyLayout.emptyList.text = getString(R.string.downloading_diversions)
         }
      }
   }

   override fun onSaveInstanceState(outState: Bundle)
   {
      // These keys must match those read back in `onCreate`.
      outState.putInt("number_of_diversions_to_get", _numberOfdiversionsToGet)
      outState.putInt("downloaded_diversions", _downloadedDiversions)
      outState.putInt("total_diversions", _totalDiversions)

      super.onSaveInstanceState(outState)
   }

   fun refresh()
   {
      _viewModel.requestDiversions(_numberOfdiversionsToGet)
   }

   fun performClick(item: SectionListItem?)
   {
      // Null items are ignored. Otherwise `requireActivity` needs the fragment to be attached when
      // the click arrives.
      if (item != null)
      {
         IntentUtils.Diversions.showEdit(requireActivity(), item.info, 1, null, 0)
      }
   }

   override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
   {
      inflater.inflate(R.menu.diversion_list_menu, menu)
      super.onCreateOptionsMenu(menu, inflater)
   }

   override fun onOptionsItemSelected(item: MenuItem): Boolean
   {
      when (item.itemId)
      {
         R.id.refresh_action ->
         {
            refresh()
         }
      }

      // The super result is returned even after a refresh, so this method does not itself report
      // the item as consumed.
      return super.onOptionsItemSelected(item)
   }
}
