/*
 * A base fragment whose helper sets a view's visibility and then requests a new layout pass.
 */
package com.ixdatix.Presentity

import android.view.View
import androidx.fragment.app.Fragment

open class PresentityFragment : Fragment() {
    protected fun setVisibility(view: View, visibility: Int) {
        view.visibility = visibility
        view.requestLayout()
    }
}
