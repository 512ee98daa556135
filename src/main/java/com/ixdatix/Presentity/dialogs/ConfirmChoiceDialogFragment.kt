/*
 * Shows a non-cancelable confirmation dialog with yes and no buttons and an optional neutral
 * button. newInstance passes the action key, title, message and optional metadata bundle in the
 * fragment arguments. On any button press, onClick sends the pressed button id and the action
 * string to an OnChoiceConfirmed listener, if one is found, and then publishes a fragment result
 * under the action key. This lets callers use either the interface or a fragment-result listener.
 * The metadata bundle can also override the yes and no labels through its "positive_title" and
 * "negative_title" entries.
 */
package com.ixdatix.Presentity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.ixdatix.Presentity.R

class ConfirmChoiceDialogFragment : DialogFragment(), DialogInterface.OnClickListener {
    interface OnChoiceConfirmed {
        /**
         * button is the `which` value passed through from onClick, such as
         * DialogInterface.BUTTON_POSITIVE. action is the string that was given to newInstance.
         */
        fun choiceConfirmed(button: Int, action: String, eventArgs: SelectionConfirmedEventArgs)
    }

    /**
     * Being an inner class, each instance keeps a reference to the fragment that created it. Only
     * code in this module can set metaData.
     */
    inner class SelectionConfirmedEventArgs {
        var metaData: Bundle? = null
            internal set
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = requireArguments().getString("title")
        val message = requireArguments().getString("message")
        val addNeutral = requireArguments().getBoolean("enable_neutral", false)
        val meta = requireArguments().getBundle("meta_id")
        // The string resource is used when there is no metadata bundle or when the bundle lacks
        // the key, so the label is never null.
        val yesText =
            meta?.getString("positive_title", getString(R.string.general_yes_text)) ?: getString(R.string.general_yes_text)
        val noText = meta?.getString("negative_title", getString(R.string.general_no_text)) ?: getString(R.string.general_no_text)
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with no parent, and AlertDialog hosts it through setView below.
        val v = inflater.inflate(R.layout.message_dialog, null, false)
        (v.findViewById<View>(R.id.text1) as TextView).text = message
        val builder = AlertDialog.Builder(requireActivity())
        builder.apply {
            setView(v)
            setTitle(title)
            setPositiveButton(yesText, this@ConfirmChoiceDialogFragment)
            setNegativeButton(noText, this@ConfirmChoiceDialogFragment)
            // The neutral label is a fixed literal, not a string resource. It appears only when
            // enable_neutral was set to true.
            if (addNeutral) setNeutralButton("Ja och fråga inte igen!", this@ConfirmChoiceDialogFragment)
        }
        val dlg = builder.create()
        // Back presses and outside touches cannot close the dialog, so it is only left through a
        // button, which runs onClick.
        isCancelable = false
        dlg.setCanceledOnTouchOutside(false)
        return dlg
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        try {
            val args = requireArguments()
            val action = args.getString("action")
            val fragment = targetFragment
            // The target fragment takes priority, and the hosting activity is used when no
            // target implementing the interface is set. If neither implements the interface, only
            // the fragment result is sent.
            val target = fragment as? OnChoiceConfirmed
                ?: activity as? OnChoiceConfirmed
            // The metadata is copied into the event only when newInstance was given a non-null
            // bundle.
            val eventArgs = SelectionConfirmedEventArgs()
            if (args.containsKey("meta_id")) {
                eventArgs.metaData = args.getBundle("meta_id")
            }
            // action!! throws if the argument is missing, and the catch below handles it. The
            // listener runs before the fragment result, so an exception in the listener means no
            // result is published.
            target?.choiceConfirmed(which, action!!, eventArgs)
            // The result bundle carries only the `which` value under EXTRA_RESULT_BUTTON_CLICKED.
            val result = bundleOf(Pair("EXTRA_RESULT_BUTTON_CLICKED", which))
            setFragmentResult(action!!, result)
        } catch (ex: Exception) {
            Log.e("ConfirmChoiceDialog", Log.getStackTraceString(ex))
        }
    }

    companion object {
        fun newInstance(
            action: String,
            title: String,
            message: String,
            meta: Bundle?,
            enableNeutral: Boolean = false
        ): ConfirmChoiceDialogFragment {
            val dlg = ConfirmChoiceDialogFragment()
            val args = Bundle()
            args.putString("action", action)
            args.putString("title", title)
            args.putString("message", message)
            args.putBoolean("enable_neutral", enableNeutral)
            // meta is stored only when non-null. Without it, onClick's containsKey check fails and
            // the default labels are used.
            meta?.also {
                args.putBundle("meta_id", meta)
            }
            dlg.arguments = args
            return dlg
        }
    }
}
