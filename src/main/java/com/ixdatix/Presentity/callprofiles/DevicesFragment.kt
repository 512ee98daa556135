/*
 * Shows the user's devices as a vertical list and opens a profile dialog for whichever device is
 * tapped. onCreateView inflates the binding, then onViewCreated builds the adapter with a click
 * listener and connects it to a MyDevicesViewModel. The view model's device list feeds the
 * adapter, and its loading events switch between the progress layout and the list. The binding is
 * nulled in onDestroyView, so work posted to the main thread checks it before touching views.
 */
package com.ixdatix.Presentity.callprofiles

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.databinding.SimpleListBinding
import com.ixdatix.Presentity.livedata.reObserve

class DevicesFragment : Fragment() {

    private var _binding: SimpleListBinding? = null

    private var adapter: DevicesAdapter? = null

    private var viewModel: MyDevicesViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks the host to route options-menu callbacks to this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        _binding = SimpleListBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        activity.title = getString(R.string.main_menu_my_devices)

        val listener = object : DevicesAdapter.Companion.OnDeviceClickListener {
            override fun onDeviceClicked(
                ctxView: View, position: Int, mappedDevice: Device
            ) {
                // Every tap creates a new dialog for the tapped device and shows it in the
                // activity's fragment manager under a fixed tag.
                val dialog = SetDeviceProfileDialog.newInstance(mappedDevice)
                dialog.show(requireActivity().supportFragmentManager, "ActiveCallProfileDialog")
            }
        }
        val adapter = DevicesAdapter(activity, listener)

        this.adapter = adapter

        _binding!!.list.layoutManager = LinearLayoutManager(activity)
        _binding!!.list.setHasFixedSize(true)
        _binding!!.list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        _binding!!.list.adapter = adapter

        // The view model is scoped to this fragment, so it outlives view recreation, while both
        // observers use viewLifecycleOwner so they stop with the view.
        with(ViewModelProvider(this)[MyDevicesViewModel::class.java]) {
            viewModel = this

            reObserve(callProfiles, viewLifecycleOwner) {
                adapter.setDevices(activity, it)
            }

            reObserve(isLoading(), viewLifecycleOwner) {
                // When contentIfNotHandled yields null, the callback returns without changing any
                // view.
                val newIsLoading = it.contentIfNotHandled as Boolean? ?: return@reObserve
                showAsLoading(newIsLoading)
            }
        }
    }

    /** Sets visibility according to passed value
     *
     * @param show `true` to show controls as being in loading state
     */
    private fun showAsLoading(show: Boolean) {
        // The change is posted to the main looper, so it can run after onDestroyView has cleared
        // the binding; the null check covers that case.
        Handler(Looper.getMainLooper()).post {
            if (_binding == null) return@post
            if (show) {
                // Showing loading only reveals the progress layout and leaves the list's
                // visibility as it was.
                setVisibility(_binding!!.progressLayout, View.VISIBLE)
            } else {
                setVisibility(_binding!!.list, View.VISIBLE)
                // INVISIBLE rather than GONE keeps the progress layout's space in the layout.
                setVisibility(_binding!!.progressLayout, View.INVISIBLE)
            }
        }
    }

    private fun setVisibility(view: View, visibility: Int) {
        view.visibility = visibility
        // A layout pass is requested so the parent measures again after the visibility change.
        view.requestLayout()
    }

    override fun onDestroyView() {
        // The binding is cleared before super so later posted updates see null and skip their
        // work.
        _binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Creates the fragment with an empty argument bundle.
         */
        fun newInstance(): DevicesFragment =
            DevicesFragment().apply {
                arguments = Bundle()
            }
    }
}
