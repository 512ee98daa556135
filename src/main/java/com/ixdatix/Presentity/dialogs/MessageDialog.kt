/*
 * Shows a title and message alert with a single OK button, using arguments set by newInstance. By
 * default, OK notifies any target fragment through onActivityResult with RESULT_OK. When
 * close_parent_on_exit is true it then pops the parent back stack, and otherwise it just
 * dismisses. A listener set through setOnClickListener replaces this handling entirely. The
 * hosting FragmentActivity is held in _fragmentActivity from onAttach until onDetach.
 */
package com.ixdatix.Presentity.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ixdatix.Presentity.R

class MessageDialog : DialogFragment(), DialogInterface.OnClickListener {
    /**
     * This flag is read from the arguments in onCreateDialog and defaults to true.
     */
    private var _closeParentOnExit = false
    private var _clickListener: DialogInterface.OnClickListener? = null
    var _fragmentActivity: FragmentActivity? = null
        private set

    init {
        // Style 0 is DialogFragment.STYLE_NORMAL, and theme 0 keeps the default theme.
        setStyle(0, 0)
    }

    override fun onAttach(context: Context) {
        if (context is FragmentActivity) {
            _fragmentActivity = context
        }
        super.onAttach(context)
    }

    override fun onDetach() {
        _fragmentActivity = null
        super.onDetach()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The default is true when the arguments or the key are missing.
        _closeParentOnExit = arguments?.getBoolean("close_parent_on_exit", true) ?: true
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(arguments?.getString("title") ?: "")
        builder.setMessage(arguments?.getString("message") ?: "")
        builder.setPositiveButton(getString(R.string.general_ok_text), this)
        return builder.create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // A custom listener takes over completely: no target callback, pop or dismiss happens
        // here.
        if (_clickListener != null) {
            _clickListener!!.onClick(dialog, which)
            return
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            var intent = requireActivity().intent
            if (targetFragment != null) {
                // The target gets the request code from setTargetFragment, together with the
                // activity's current intent as data.
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            }
            if (_closeParentOnExit) {
                // Instead of calling dismiss(), this pops the top entry of the parent manager's
                // back stack, and only when that stack holds at least one entry.
                if (parentFragmentManager.backStackEntryCount > 0) {
                    parentFragmentManager.popBackStack()
                }
            } else {
                dismiss()
            }
        } else {
            // Other button ids only dismiss. No other buttons are added by onCreateDialog.
            dismiss()
        }
    }

    /**
     * The listener is held in a plain field and not in the arguments, so it must be set again
     * after the fragment is recreated.
     */
    fun setOnClickListener(listener: DialogInterface.OnClickListener) {
        _clickListener = listener
    }

    companion object {
        /**
         * Null titles and messages are stored as empty strings, so the dialog always has text
         * values to show.
         */
        fun newInstance(title: String?, message: String?, popOffParentOnOk: Boolean = true): MessageDialog {
            val dlg = MessageDialog().apply {
                arguments = Bundle().apply {
                    putString("title", title ?: "")
                    putString("message", message ?: "")
                    putBoolean("close_parent_on_exit", popOffParentOnOk)
                }
            }
            return dlg
        }
    }
}
