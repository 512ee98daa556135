/*
 * Lists call profiles from the application's provider in a dialog. When one is tapped, it
 * publishes that profile's uniqueId as a fragment result under Tag and removes itself. The
 * arguments carry one flag that, when set, hides the profile whose id is -1. The host activity is
 * kept from onAttach to onDetach for the builder and the layout inflater, so onCreateDialog needs
 * the fragment to be attached.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.setFragmentResult
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.telephony.dialing.CallProfile
import com.ixdatix.Presentity.telephony.dialing.CallProfileProvider

class SelectCallProfileDialog : DialogFragment() {
    companion object {
        const val Tag = "com.ixdatix.Presentity.dialogs.SELECT_DIALTYPE_DIALOG"
        private const val EXTRA_HIDE_PROFILE_SELECTION = "extra.hide_select_on_call"

        fun newDialog(hideProfileSelectOnCall: Boolean) : SelectCallProfileDialog{
            return SelectCallProfileDialog().also {
                it.arguments = Bundle().apply {
                    putBoolean(EXTRA_HIDE_PROFILE_SELECTION, hideProfileSelectOnCall)
                }
            }
        }
    }

    private var _activity: FragmentActivity? = null
    private var _hideSelectOnCall = false
    private var _callProfiles : List<CallProfile>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        _activity = context as FragmentActivity
    }

    override fun onDetach() {
        _activity = null
        super.onDetach()
    }

    /**
     * A missing arguments bundle leaves the flag false, so every profile is listed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = true
        _hideSelectOnCall = arguments?.let{
            it.getBoolean(EXTRA_HIDE_PROFILE_SELECTION)
        } ?: false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(_activity)
        builder.setTitle(R.string.call_as)

        val lf = _activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = lf.inflate(R.layout.select_callprofile, null, false)!!
        val listView = view.findViewById<ListView>(R.id.list)

        // Sorted by toString, which is also the text the ArrayAdapter shows for each row. The rows
        // therefore appear in that order, and list positions map straight into this list.
        _callProfiles = PresentityApplication.instance().callProfileProvider.getFilteredProfiles(object : CallProfileProvider.CallProfileFilter{
            override fun isEnabled(type: CallProfile): Boolean {
                return _hideSelectOnCall == false ||  type.id != -1
            }
        }).sortedBy { it.toString() }

        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, _callProfiles!!)

        listView.setOnItemClickListener{
            _,_, position, _ ->
            val callProfiles = ( _callProfiles ?: return@setOnItemClickListener).toList()

            try{
                // Listeners registered for Tag, such as the one the helper installs, read the id
                // under result.call_profile_id.
                setFragmentResult(Tag, Bundle().apply {
                    putInt("result.call_profile_id", callProfiles[position].uniqueId)
                })
            }catch (ex: java.lang.IndexOutOfBoundsException){
                Log.e("SelectCallProfileDialog", Log.getStackTraceString(ex))
            }
            parentFragmentManager.beginTransaction().remove(this).commit()
        }

        builder.setView(view)
        return builder.create().also {
            it.show()
        }
    }
}
