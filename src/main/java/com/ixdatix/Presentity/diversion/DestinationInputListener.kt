/*
 * Puts the text submitted in a one-text input dialog into the destination field and marks the edit
 * fragment modified. Both the binding and the fragment must be non-null when a submit arrives, or
 * the !! operators throw.
 */
package com.ixdatix.Presentity.diversion

import com.ixdatix.Presentity.databinding.DateTimeBinding
import com.ixdatix.Presentity.dialogs.OneTextInputFragmentDialog

class DestinationInputListener(
    private val _binding: DateTimeBinding?,
    private val _fragment: DiversionEditFragment?
) : OneTextInputFragmentDialog.OneTextDialogButtonClickListener {
    override fun onSubmitClicked(text: String) {
        _binding!!.txtDestination.setText(text)
        _fragment!!.setModified(true)
    }

}
