/*
 * Shows the current call-diversion status as a line of text plus an optional mobile or fixed
 * divert icon. When there is nothing to show, the whole fragment is hidden through its parent
 * fragment manager. onStart fills the view from the values held by the application, and later
 * updates come from the StatusViewModel state observed in onViewCreated. Both paths go through
 * setFragmentVisible, which needs the binding created in onCreateView.
 */
package com.ixdatix.Presentity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.ixdatix.Presentity.databinding.DivertStateBinding
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.livedata.reObserve

class StatusFragment : Fragment() {


    companion object {

        fun newInstance(): StatusFragment {
            val fragment = StatusFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        // Returns the divert icon when exactly one of mobile/fixed is diverted, otherwise 0
        private fun getFlagsDrawable(flags: Int ) : Int {
            var resId = 0

            val mobileDivert = DiversionInfo.isMobileDiverted(flags)
            val fixedDivert =  DiversionInfo.isFixedDiverted(flags)

            // When both are diverted or neither is, the result is 0 and no icon is shown.
            if (mobileDivert xor fixedDivert) {
                resId = when {
                    fixedDivert -> R.drawable.divert_icon_fixed_white
                    mobileDivert -> R.drawable.divert_icon_mobile_white
                    else -> 0
                }
            }
            return resId
        }

    }
    private lateinit var binding : DivertStateBinding
    private val _viewModel : StatusViewModel by viewModels()



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = DivertStateBinding.inflate(inflater, container, false)
        val view = binding.root

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _viewModel._statusFragmentState.reObserve(viewLifecycleOwner) { fragmentState ->
            setFragmentVisible(fragmentState.text, fragmentState.flags)
        }
    }

    override fun onStart() {
        super.onStart()
        val app = PresentityApplication.instance()
        setFragmentVisible(app.currentDiversionText, app.currentDiversionFlags)
    }

    private fun setFragmentVisible(text: String?, flags: Int) {
        // Returns without touching the views when the fragment has no context.
        val ctx = context ?: return
        binding.statustext.text = text ?: ""

        // Text counts whenever it is non-empty, even when it repeats the text shown before this
        // call.
        val txtVisible = !text.isNullOrEmpty()
        // Only positive flags count. Empty text with flags 0 hides the fragment, while any
        // positive flags keep it shown even if getFlagsDrawable returns 0 and the icon stays
        // hidden.
        val flagsVisible = flags > 0

        val visible = txtVisible || flagsVisible
        val drawableId = getFlagsDrawable(flags)
        val iconVisible = drawableId != 0
        if (iconVisible) {
            binding.deviceIcon.setImageDrawable(AppCompatResources.getDrawable(ctx, drawableId))
        }
        // GONE rather than INVISIBLE, so the hidden icon takes no layout space.
        binding.deviceIcon.visibility = if (iconVisible) View.VISIBLE else View.GONE

        if (visible != isVisible) {
            val fgm = parentFragmentManager
            if (visible != isVisible) {
                // commitAllowingStateLoss lets the show or hide be committed even after the host
                // has saved its state, in which case the change can be lost on restore.
                fgm.beginTransaction().apply {
                    if (visible) show(this@StatusFragment) else hide(this@StatusFragment)
                }.commitAllowingStateLoss()
            }
        }
    }
}
