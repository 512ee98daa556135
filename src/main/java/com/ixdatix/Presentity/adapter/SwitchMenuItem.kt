/*
 * Builds a list row with a title and a switch, keeping the checked state on the item rather than
 * in the view. getView restores that state, then hooks the switch so that each toggle updates the
 * stored value before calling the optional listener set through setOnCheckedChangeListener. Taps
 * on the row or its title flip the switch and run the same path. setChecked and isChecked change
 * only the stored value, and a shown switch picks it up on its next getView.
 */
package com.ixdatix.Presentity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ixdatix.Presentity.R

class SwitchMenuItem(title: String) : MenuItemRow(R.layout.list_menu_item_switch, 4) {
    private var _isChecked: Boolean = false
    private var _listener: CompoundButton.OnCheckedChangeListener? = null

    init {
        super.title = title
    }

    override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup): View {
        // A fresh row is inflated on every call, and convertView is not reused.
        val itemView = inflater.inflate(menuItemLayout, parent, false)

        val wrapper = ViewWrapper(itemView)

        val switch1 = wrapper.switch
        // The state is applied before the listener is attached, so restoring it does not fire the
        // listener. A toggle is stored on the item first, so a rebuilt row shows the user's choice.
        switch1.isChecked = _isChecked
        switch1.setOnCheckedChangeListener { buttonView, checked ->
            _isChecked = checked
            _listener?.onCheckedChanged(buttonView, checked)
        }

        val title = wrapper.title
        title.text = super.title

        wrapper.registerClickListeners()

        itemView.isEnabled = true
        return itemView
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        _listener = listener
    }

    private inner class MenuItemOnClickListener(private val _target: SwitchCompat) : View.OnClickListener {

        override fun onClick(v: View) {
            // Flipping the switch here fires its change listener, so a tap on the row saves the
            // state and notifies the listener just as a tap on the switch does.
            _target.isChecked = !_target.isChecked
        }
    }

    private inner class ViewWrapper(private val view: View) {
        val title: TextView = view.findViewById(R.id.title)
        val switch: SwitchCompat = view.findViewById(R.id.switch1)

        fun registerClickListeners() {
            val listener = MenuItemOnClickListener(switch)
            view.setOnClickListener(listener)
            title.setOnClickListener(listener)
        }

    }

    fun setChecked(checked: Boolean) {
        _isChecked = checked
    }

    var isChecked: Boolean
        get() = _isChecked
        /**
         * The setter gets a different JVM name because the generated name setChecked(Boolean)
         * would clash with the setChecked method above.
         */
        @JvmName("isCheckedOf") set(value) = setChecked(value)
}
