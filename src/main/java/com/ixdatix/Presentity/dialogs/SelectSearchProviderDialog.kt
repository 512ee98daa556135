/*
 * Shows a list dialog of the application's search providers. Tapping a row stores that provider's
 * title in settings as the selected search source, passes the matching provider to the host if the
 * host implements the listener interface, and removes the fragment. The title array and the
 * provider list share indexes, so one tapped position picks both the stored title and the provider
 * handed on. The listener is set in onAttach and cleared in onDetach.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.data.SearchProvider

class SelectSearchProviderDialog : DialogFragment() {

    private var _titles: Array<String>? = null
    private var _providerSelectedListener: OnProviderSelectedListener? = null
    /**
     * The provider list is read when the fragment object is constructed, so the dialog shows the
     * list as it was at that moment.
     */
    private val _searchProviders = PresentityApplication.instance().searchProviders


    fun interface OnProviderSelectedListener {
        fun onProviderSelected(provider: SearchProvider?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves this null: the choice is still
        // saved, but no one is called back.
        _providerSelectedListener = context as? OnProviderSelectedListener
    }

    override fun onDetach() {
        _providerSelectedListener = null
        super.onDetach()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.select_search_engine)
        val view = layoutInflater.inflate(R.layout.select_callprofile, null, false)
        val lv = view.findViewById<ListView>(R.id.list)

        // Titles are built in provider order, so position 2 in the list is the title of
        // _searchProviders[2].
        _titles = _searchProviders.map { it.title }.toTypedArray()
        lv.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, _titles!!)

        lv.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, pos: Int, _: Long ->
                if (pos > -1) {
                    val selectedSearchSource = _titles!![pos]
                    PresentitySettings.modify { it.selectedSearchSource = selectedSearchSource }
                    _providerSelectedListener?.onProviderSelected(_searchProviders[pos])
                }
                // This runs whether or not the position check passed, so every click closes the
                // dialog.
                parentFragmentManager.beginTransaction().remove(this).commit()
            }

        builder.setView(view)
        val dialog = builder.create()
        dialog.show()
        return dialog
    }

    companion object {
        fun newInstance(): SelectSearchProviderDialog {
            val args = Bundle()
            val fragment = SelectSearchProviderDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
