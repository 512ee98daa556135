/*
 * Builds the About dialog as a list of rows taken from the white-label configuration: its
 * description fields, a blank separator row, then the optional privacy and support fields. Each
 * row is a string map shown through a SimpleAdapter. Tapping a row reads its type and value and
 * starts an e-mail, web page or dialer intent. The close button re-shows the fragment tagged
 * LOGIN_DIALOG if it is a LoginDialog, then dismisses this dialog.
 */
package com.ixdatix.Presentity.login

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.fragment.app.DialogFragment
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.debug.RunConfiguration
import com.ixdatix.Presentity.whitelabel.WhiteLabelDescriptionField
import java.util.Locale

class AboutDialog : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        var title: CharSequence = getText(R.string.about)
        // For white-label builds the title becomes the about text followed by a space and the app
        // name.
        if (RunConfiguration.isWhiteLabelApp) title = "$title ${getString(R.string.app_name)}"
        builder.setTitle(title)
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.about, null, false)
        val lv = view.findViewById<ListView>(R.id.descriptions)
        builder.setView(view)
        val settings = PresentityApplication.instance()
        val config = settings.whiteLabelConfig
        // Without a white-label configuration the list gets no adapter and stays empty, so only
        // the close button does anything.
        if (config != null) {
            val list = ArrayList<Map<String, String>>()
            for (field in config.descriptions) {
                // A field that fails to convert is skipped so the remaining rows still show.
                try {
                    list.add(rowFromField(field))
                } catch (ignored: Exception) {
                }
            }
            // Separator between the descriptions and the privacy and support rows; its "empty-row"
            // type makes the adapter below disable it.
            list.add(emptyRow)
            try {
                val privacyField = config.privacyField
                if (privacyField != null) list.add(rowFromField(privacyField))
            } catch (ignored: Exception) {
            }
            try {
                val supportField = config.supportField
                if (supportField != null) list.add(rowFromField(supportField))
            } catch (ignored: Exception) {
            }
            // Only "title" and "action" are displayed, in text1 and text2; "type" and "value" stay
            // in the map for the click handler.
            val from = arrayOf("title", "action")
            val to = intArrayOf(R.id.text1, R.id.text2)
            lv.adapter = object : SimpleAdapter(activity, list, R.layout.about_row, from, to) {
                override fun isEnabled(position: Int): Boolean {
                    // Rows whose type is "empty-row", compared without case, cannot be clicked.
                    return !"empty-row".equals(list[position]["type"], ignoreCase = true)
                }

                // Returning false makes the list consult isEnabled for each row.
                override fun areAllItemsEnabled(): Boolean {
                    return false
                }
            }
            lv.onItemClickListener = _descriptionsOnItemSelectedListener
        }
        builder.setPositiveButton(R.string.general_close_text, _onClickListener)
        return builder.create()
    }

    private val _onClickListener = DialogInterface.OnClickListener { dialog: DialogInterface?, whichButton: Int ->
        val manager = requireActivity().supportFragmentManager
        // If no fragment with this tag exists, or it is not a LoginDialog, nothing is re-shown and
        // the dialog is only dismissed.
        val frag = manager.findFragmentByTag("LOGIN_DIALOG")
        if (frag is LoginDialog) frag.show()
        getDialog()?.dismiss()
    }

    private val _descriptionsOnItemSelectedListener
            : AdapterView.OnItemClickListener =
        AdapterView.OnItemClickListener { parent: AdapterView<*>, _: View, pos: Int, _: Long ->
            val vals = parent.getItemAtPosition(pos) as Map<*, *>
            val title = vals["title"] as String?
            val action = vals["value"] as String?
            val type = vals["type"] as String?
            val lType = type?.toIntOrNull() ?: -1
            this.execute(title ?: "", action ?: "", lType)
        }

    // Type 1 sends an e-mail, 2 opens a web page, 3 opens the dialer
    private fun execute(title: String, action: String, lType: Int) {
        try {
            if (lType > 0) {
                val lowerCase = action.lowercase(Locale.ROOT)
                val activity = activity
                // A dialog that is no longer attached to an activity does nothing.
                if (activity != null) {
                    // Types above 3 match no branch and are ignored.
                    when (lType) {
                        1 -> IntentUtils.showSendEmailTo(activity, lowerCase)
                        2 -> IntentUtils.showWebPage(activity, lowerCase)
                        3 -> IntentUtils.Calls.showAndroidDialer(activity, lowerCase)
                    }
                }
            }
        } catch (e: Exception) {
            // A failure to start the intent is logged with the row title instead of crashing the
            // dialog.
            Log.w("AboutDialog", "Could not start action for row: $title", e)
        }
    }

    companion object {
        /**
         * A new map is created on each access.
         */
        private val emptyRow: Map<String, String>
            get() = createRow("", "", "empty-row", "")

        /**
         * The field's numeric type is stored as text and parsed back to a number on click.
         */
        private fun rowFromField(f: WhiteLabelDescriptionField): Map<String, String> {
            return createRow(f.title, f.action, f.type.toString(), f.value)
        }

        private fun createRow(title: String, action: String, type: String, value: String): Map<String, String> {
            val item: MutableMap<String, String> = HashMap()
            item["title"] = title
            item["action"] = action
            item["type"] = type
            item["value"] = value
            return item
        }

        /**
         * The arguments bundle is empty.
         */
        fun newInstance(): AboutDialog {
            val dialog = AboutDialog()
            val args = Bundle()
            dialog.arguments = args
            return dialog
        }
    }
}
